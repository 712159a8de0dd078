/*
 * Checks two custom widgets. MultiInsetConstraintLayout hands back system-window insets that no
 * child takes, here with a child using plain layout params. ElevationImitation keeps standard view
 * attributes such as padding from the attribute set it is built with.
 */
package ru.vellanix.apps.ultima.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.vellanix.apps.ultima.widget.elevationimitation.ElevationImitation;
import ru.vellanix.apps.ultima.widget.multiinset.MultiInsetConstraintLayout;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void theInsetLayoutAppliesInsetsThatNoChildTakesWithAChildOfPlainParams() {
        final MultiInsetConstraintLayout layout = new MultiInsetConstraintLayout(mContext);
        layout.addView(new View(mContext), new ViewGroup.LayoutParams(10, 10));
        final WindowInsets insets = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build();

        // The child's plain layout params take no insets, so the bottom inset of 48 comes back
        // unconsumed.
        assertEquals(48, layout.onApplyWindowInsets(insets).getSystemWindowInsetBottom());
    }

    @Test
    public void theElevationImitationKeepsTheViewAttributesOfItsLayout() {
        final AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(android.R.attr.paddingTop, "7px").build();

        // A paddingTop of 7px in the attributes gives 7 pixels of top padding, so the widget
        // passes its attributes on to the view.
        assertEquals(7, new ElevationImitation(mContext, attributes).getPaddingTop());
    }
}
