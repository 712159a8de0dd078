/*
 * Binds the player fragment's views by id and wires three click targets to its handlers; unbind
 * undoes both. The constructor looks up each required view in the inflated source, casts it to the
 * field's type and assigns it to the fragment. The play, action and go-pro views also get
 * debouncing click listeners. Those views are kept in fields here so unbind can detach their
 * listeners.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.widget.multiinset.MultiInsetConstraintLayout;

public final class PlayerFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a second call to unbind finds it null and throws.
   */
  private PlayerFragment target;

  private View mPlayButtonView;

  private View mActionButtonView;

  private View mGoProButtonView;

  @UiThread
  public PlayerFragment_ViewBinding(final PlayerFragment target, View source) {
    this.target = target;

    View view;
    // Required lookups: a missing id or a wrong view type fails, with the quoted field description
    // in the error message.
    target.constraintLayout = Utils.findRequiredViewAsType(source, R.id.constraintLayout, "field 'constraintLayout'", MultiInsetConstraintLayout.class);
    view = Utils.findRequiredView(source, R.id.play_button, "field 'mPlayButton' and method 'onPlayButtonClick'");
    target.mPlayButton = Utils.castView(view, R.id.play_button, "field 'mPlayButton'", FloatingActionButton.class);
    mPlayButtonView = view;
    // A debouncing listener ignores clicks that arrive in quick succession before forwarding to
    // the fragment's handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPlayButtonClick();
      }
    });
    target.mPlaylistRecyclerView = Utils.findRequiredViewAsType(source, R.id.playlist_recycler_view, "field 'mPlaylistRecyclerView'", RecyclerView.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", SimpleDraweeView.class);
    target.mBottomGradient = Utils.findRequiredViewAsType(source, R.id.bottom_gradient, "field 'mBottomGradient'", AppCompatImageView.class);
    target.mTopGradient = Utils.findRequiredViewAsType(source, R.id.top_gradient, "field 'mTopGradient'", AppCompatImageView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.pro_features_slider, "field 'viewPager'", ViewPager.class);
    target.proFeaturesLayout = Utils.findRequiredView(source, R.id.pro_features_layout, "field 'proFeaturesLayout'");
    target.proFeaturesBlurredView = Utils.findRequiredView(source, R.id.pro_features_blurredView, "field 'proFeaturesBlurredView'");
    view = Utils.findRequiredView(source, R.id.action_button, "field 'actionButton' and method 'onActionButtonClick'");
    target.actionButton = Utils.castView(view, R.id.action_button, "field 'actionButton'", TextView.class);
    mActionButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionButtonClick();
      }
    });
    // The go-pro view has no field in the fragment; it is looked up only to attach the click
    // handler.
    view = Utils.findRequiredView(source, R.id.gopro_button, "method 'onGoProButtonClick'");
    mGoProButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGoProButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    PlayerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any repeated unbind fail at the check above.
    this.target = null;

    target.constraintLayout = null;
    target.mPlayButton = null;
    target.mPlaylistRecyclerView = null;
    target.mImage = null;
    target.mBottomGradient = null;
    target.mTopGradient = null;
    target.mToolbar = null;
    target.viewPager = null;
    target.proFeaturesLayout = null;
    target.proFeaturesBlurredView = null;
    target.actionButton = null;

    // Listeners are removed from the kept views so they no longer call into the fragment after
    // unbinding.
    mPlayButtonView.setOnClickListener(null);
    mPlayButtonView = null;
    mActionButtonView.setOnClickListener(null);
    mActionButtonView = null;
    mGoProButtonView.setOnClickListener(null);
    mGoProButtonView = null;
  }
}
