/*
 * Connects a PurchaseSubscriptionActivity's view fields and click handlers to the views of its
 * layout, and later undoes that connection. The constructor looks up each view by id under a root
 * view. It assigns text and container views straight into the activity's fields, and keeps the six
 * clickable views in its own fields so that unbind can detach their listeners. Each click is
 * forwarded to one no-argument activity method through a Butter Knife debouncing listener. unbind
 * may run once after construction; a second call throws.
 */
package ru.vellanix.apps.ultima.screen.subscription.ui;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.vellanix.apps.ultima.R;

public class PurchaseSubscriptionActivity_ViewBinding implements Unbinder {
  /**
   * The bound activity; unbind sets it to null, and that null is how a repeated unbind is
   * detected.
   */
  private PurchaseSubscriptionActivity target;

  /**
   * Clickable views are held here rather than in the activity because only unbind needs them, to
   * clear their listeners.
   */
  private View monthlyStartButton;

  private View yearlyStartButton;

  private View closeIcon;

  private View buttonPrivacy;

  private View buttonAgreement;

  private View buttonRestore;

  @UiThread
  public PurchaseSubscriptionActivity_ViewBinding(PurchaseSubscriptionActivity target) {
    // Binds against the window's decor view, so the activity's content must already be set when
    // this runs, and ids are searched across the whole window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PurchaseSubscriptionActivity_ViewBinding(final PurchaseSubscriptionActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails at bind time if the id is absent or the view is not a TextView,
    // and the quoted text names the field in that error.
    target.title = Utils.findRequiredViewAsType(source, R.id.titleTextView, "field 'title'", TextView.class);
    target.monthlyPrice = Utils.findRequiredViewAsType(source, R.id.monthlyPriceTextView, "field 'monthlyPrice'", TextView.class);
    target.monthlyCurrencySymbol = Utils.findRequiredViewAsType(source, R.id.monthlyCurrencySymbol, "field 'monthlyCurrencySymbol'", TextView.class);
    target.monthlyTryForFree = Utils.findRequiredViewAsType(source, R.id.monthlyTryForFreeTextView, "field 'monthlyTryForFree'", TextView.class);
    // Spinners and containers are taken as plain View, so no type check applies to them.
    target.monthlySpinner = Utils.findRequiredView(source, R.id.monthlySpinner, "field 'monthlySpinner'");
    target.monthlyPriceContainer = Utils.findRequiredView(source, R.id.monthlyPriceContainer, "field 'monthlyPriceContainer'");
    target.yearlyCurrencySymbol = Utils.findRequiredViewAsType(source, R.id.yearlyCurrencySymbol, "field 'yearlyCurrencySymbol'", TextView.class);
    target.yearlyPricePerMonth = Utils.findRequiredViewAsType(source, R.id.yearlyPricePerMonthTextView, "field 'yearlyPricePerMonth'", TextView.class);
    target.yearlyPricePerYear = Utils.findRequiredViewAsType(source, R.id.yearlyPricePerYearTextView, "field 'yearlyPricePerYear'", TextView.class);
    target.yearlyPercent = Utils.findRequiredViewAsType(source, R.id.yearlyPercentTextView, "field 'yearlyPercent'", TextView.class);
    target.yearlyTryForFree = Utils.findRequiredViewAsType(source, R.id.yearlyTryForFreeTextView, "field 'yearlyTryForFree'", TextView.class);
    target.yearlyPriceContainer = Utils.findRequiredView(source, R.id.yearlyPriceContainer, "field 'yearlyPriceContainer'");
    target.yearlySpinner = Utils.findRequiredView(source, R.id.yearlySpinner, "field 'yearlySpinner'");
    // The description names the handler method instead of a field, since this view is bound only
    // for its clicks.
    view = Utils.findRequiredView(source, R.id.monthlyStartButton, "method 'subscribeMonthly'");
    monthlyStartButton = view;
    // The debouncing listener keeps rapid repeated taps from starting the same subscription flow
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The clicked view is not passed on; the activity method takes no arguments.
        target.subscribeMonthly();
      }
    });
    view = Utils.findRequiredView(source, R.id.yearlyStartButton, "method 'subscribeYearly'");
    yearlyStartButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.subscribeYearly();
      }
    });
    view = Utils.findRequiredView(source, R.id.closeIcon, "method 'dismiss'");
    closeIcon = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.dismiss();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonPrivacy, "method 'privacyPolicy'");
    buttonPrivacy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.privacyPolicy();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonAgreement, "method 'userAgreement'");
    buttonAgreement = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.userAgreement();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonRestore, "method 'restorePurchases'");
    buttonRestore = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.restorePurchases();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PurchaseSubscriptionActivity target = this.target;
    // A null target means unbind already ran, so a second call fails instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are released so that any later call hits the check above.
    this.target = null;

    // Nulling the activity's fields drops its references to the views so the view tree can be
    // released.
    target.title = null;
    target.monthlyPrice = null;
    target.monthlyCurrencySymbol = null;
    target.monthlyTryForFree = null;
    target.monthlySpinner = null;
    target.monthlyPriceContainer = null;
    target.yearlyCurrencySymbol = null;
    target.yearlyPricePerMonth = null;
    target.yearlyPricePerYear = null;
    target.yearlyPercent = null;
    target.yearlyTryForFree = null;
    target.yearlyPriceContainer = null;
    target.yearlySpinner = null;

    // Each anonymous listener holds the activity, so removing it keeps a view that outlives the
    // activity from keeping the activity reachable.
    monthlyStartButton.setOnClickListener(null);
    monthlyStartButton = null;
    yearlyStartButton.setOnClickListener(null);
    yearlyStartButton = null;
    closeIcon.setOnClickListener(null);
    closeIcon = null;
    buttonPrivacy.setOnClickListener(null);
    buttonPrivacy = null;
    buttonAgreement.setOnClickListener(null);
    buttonAgreement = null;
    buttonRestore.setOnClickListener(null);
    buttonRestore = null;
  }
}
