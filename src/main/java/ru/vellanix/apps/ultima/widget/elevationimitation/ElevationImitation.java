/*
 * Imitates a shadow below API 21: there it sets a top or bottom shadow drawable as its background,
 * chosen by the imitationPosition attribute, and draws normally. From API 21 it draws nothing and
 * sets itself GONE if it was visible. All constructors funnel into init.
 */
package ru.vellanix.apps.ultima.widget.elevationimitation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.vellanix.apps.ultima.R;

public final class ElevationImitation extends View {

    /**
     * Fixed in init from the API level; draw checks it on each frame.
     */
    private boolean mWillDraw;
    @Position
    private int mPosition;


    public ElevationImitation(Context context) {
        super(context);

        init(context, null, 0, 0);
    }

    public ElevationImitation(Context context, @Nullable AttributeSet attributeSet) {
        // Each constructor hands its attributes and style to the View too, so standard view
        // attributes such as id and padding apply; init reads the position.
        super(context, attributeSet);

        init(context, attributeSet, 0, 0);
    }

    public ElevationImitation(Context context, @Nullable AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        init(context, attributeSet, defStyleAttr, 0);
    }

    @TargetApi(21)
    public ElevationImitation(Context context, @Nullable AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);

        init(context, attributeSet, defStyleAttr, defStyleRes);
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        if(Build.VERSION.SDK_INT >= 21) {
            mWillDraw = false;
            // Only a VISIBLE view is switched to GONE; an INVISIBLE one keeps its state.
            if(getVisibility() == VISIBLE)
                setVisibility(GONE);
        } else {
            mWillDraw = true;
            // Without an AttributeSet, mPosition keeps its field default 0, which is POSITION_TOP,
            // so a view built in code gets the top shadow.
            if(attributeSet != null) {
                TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ElevationImitation, defStyleAttr, defStyleRes);
                // An absent attribute falls back to POSITION_BOTTOM; any value other than 1 later
                // selects the top shadow.
                mPosition = typedArray.getInt(R.styleable.ElevationImitation_imitationPosition, POSITION_BOTTOM);
                typedArray.recycle();
            }
            setBackgroundResource(mPosition == POSITION_BOTTOM ? R.drawable.toolbar_bottom_shadow_compat : R.drawable.toolbar_top_shadow_compat);
        }

    }

    @SuppressLint("MissingSuperCall") @Override
    public void draw(Canvas canvas) {
        // Skipping super.draw also skips the background, which is where the shadow drawable lives.
        if(mWillDraw)
            super.draw(canvas);
    }

    @interface Position {}

    public static final int POSITION_TOP = 0;
    public static final int POSITION_BOTTOM = 1;

}
