/*
 * Assigns the PlaceholderView's five view fields by looking up each id under a source view, and
 * clears them again in unbind. Each findRequiredViewAsType lookup throws if the id is missing or
 * the view has another type, so the layout must contain all five.
 */
package ru.vellanix.apps.ultima.utils;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.vellanix.apps.ultima.R;

public final class PlaceholderView_ViewBinding implements Unbinder {
  private PlaceholderView target;

  @UiThread
  public PlaceholderView_ViewBinding(PlaceholderView target) {
    // Uses the target itself as the root in which the ids are looked up.
    this(target, target);
  }

  @UiThread
  public PlaceholderView_ViewBinding(PlaceholderView target, View source) {
    this.target = target;

    target.mImageView = Utils.findRequiredViewAsType(source, R.id.placeholder_image_view, "field 'mImageView'", ImageView.class);
    target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.placeholder_title, "field 'mTitleTextView'", TextView.class);
    target.mSubtitleImageView = Utils.findRequiredViewAsType(source, R.id.placeholder_subtitle, "field 'mSubtitleImageView'", TextView.class);
    target.mButton = Utils.findRequiredViewAsType(source, R.id.placeholder_button, "field 'mButton'", Button.class);
    target.mDebugTextView = Utils.findRequiredViewAsType(source, R.id.placeholder_debug_message, "field 'mDebugTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    PlaceholderView target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageView = null;
    target.mTitleTextView = null;
    target.mSubtitleImageView = null;
    target.mButton = null;
    target.mDebugTextView = null;
  }
}
