/*
 * Runs the subscription purchase screen under Robolectric with no Play Store billing. In that
 * state the screen shows a dialog, keeps prices hidden and finishes when the dialog is dismissed;
 * the document buttons open their PDFs; restore reports nothing to restore; the subscribe buttons
 * start nothing; and close finishes. Prices are checked by calling the private updatePrices
 * through reflection with SkuDetails built from JSON, since billing lists none here. Toast texts
 * and price labels are checked in Russian, as the screen shows them.
 */
package ru.vellanix.apps.ultima.screen.subscription.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.anjlab.android.iab.v3.SkuDetails;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.host.Loopers;

@RunWith(RobolectricTestRunner.class)
public class PurchaseSubscriptionActivityTest {

    @Test
    public void withoutPlayStoreBillingPaymentsAreNotSupportedAndPricesStayHidden() throws Exception {
        final ActivityController<PurchaseSubscriptionActivity> controller = Robolectric.buildActivity(PurchaseSubscriptionActivity.class).setup();
        // The dialog is looked for only after the looper has run 1.1 seconds.
        Loopers.runFor(1_100);

        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, controller.get().findViewById(R.id.monthlyPriceContainer).getVisibility());
        // Dismissing the dialog with its negative button makes the screen finish.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Loopers.runFor(100);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void theButtonsOpenTheDocumentsSubscribeAndRestoreFindNothingAndCloseFinishes() throws Exception {
        final PurchaseSubscriptionActivity activity = Robolectric.buildActivity(PurchaseSubscriptionActivity.class).setup().get();

        activity.findViewById(R.id.buttonPrivacy).performClick();
        assertEquals("http://vendor.example/files/privacy_policy.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
        Loopers.runFor(500);
        activity.findViewById(R.id.buttonAgreement).performClick();
        final Intent agreement = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, agreement.getAction());
        assertEquals("http://vendor.example/files/subscription_agreement.pdf", agreement.getDataString());
        Loopers.runFor(500);

        activity.findViewById(R.id.buttonRestore).performClick();
        assertEquals("Восстановление покупок...", ShadowToast.getTextOfLatestToast());
        // The restore result toast is checked after the looper has run 3.1 seconds.
        Loopers.runFor(3_100);
        assertEquals("Нет покупок для восстановления.", ShadowToast.getTextOfLatestToast());

        // Without billing the library's subscribe flows start nothing.
        activity.findViewById(R.id.monthlyStartButton).performClick();
        activity.findViewById(R.id.yearlyStartButton).performClick();
        Loopers.runFor(500);
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.closeIcon).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pricesShowWithPerMonthPriceDiscountAndTrialDays() throws Exception {
        final PurchaseSubscriptionActivity activity = Robolectric.buildActivity(PurchaseSubscriptionActivity.class).setup().get();

        // Micros are millionths, so 39_990_000 is 39.99. Divided over 12 months that is 3.3325,
        // shown as "3". Against 12 × 4.99 = 59.88 a year it saves about 33%. Trials P1D and P3D
        // become 1 and 3 days, with the matching Russian word forms.
        updatePrices(activity, sku("subscription_monthly", "$4.99", 4_990_000, "P1D"), sku("subscription_yearly", "$39.99", 39_990_000, "P3D"));

        assertEquals("4.99", text(activity, R.id.monthlyPriceTextView));
        assertEquals("$", text(activity, R.id.monthlyCurrencySymbol));
        assertEquals("ПОПРОБОВАТЬ 1 ДЕНЬ БЕСПЛАТНО", text(activity, R.id.monthlyTryForFreeTextView));
        assertEquals("$39.99/год", text(activity, R.id.yearlyPricePerYearTextView));
        assertEquals("3", text(activity, R.id.yearlyPricePerMonthTextView));
        assertEquals("-33%", text(activity, R.id.yearlyPercentTextView));
        assertEquals("ПОПРОБОВАТЬ 3 ДНЯ БЕСПЛАТНО", text(activity, R.id.yearlyTryForFreeTextView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.yearlyPriceContainer).getVisibility());

        // A weekly trial P1W is shown as 7 days. Passing null for yearly still updates the monthly
        // prices.
        updatePrices(activity, sku("subscription_monthly", "$4.99", 4_990_000, "P1W"), null);
        assertEquals("ПОПРОБОВАТЬ 7 ДНЕЙ БЕСПЛАТНО", text(activity, R.id.monthlyTryForFreeTextView));
    }

    /** What the activity does with the prices that billing lists. */
    private static void updatePrices(PurchaseSubscriptionActivity activity, SkuDetails monthly, SkuDetails yearly) {
        // Calls the private method by name with explicit parameter types, which lets null be
        // passed for a SkuDetails argument.
        ReflectionHelpers.callInstanceMethod(activity, "updatePrices",
                ClassParameter.from(SkuDetails.class, monthly), ClassParameter.from(SkuDetails.class, yearly));
    }

    /**
     * Builds SkuDetails from the JSON fields that Play billing returns. The periods are ISO 8601
     * durations: the subscription period is fixed at P1M and the trial comes from the caller.
     */
    private static SkuDetails sku(String id, String price, long micros, String trial) throws Exception {
        return new SkuDetails(new JSONObject()
                .put("productId", id).put("title", id).put("description", id).put("type", "subs")
                .put("price", price).put("price_amount_micros", micros).put("price_currency_code", "USD")
                .put("subscriptionPeriod", "P1M").put("freeTrialPeriod", trial));
    }

    private static String text(PurchaseSubscriptionActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
