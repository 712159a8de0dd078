/*
 * Shows the monthly and yearly subscription offers, fills in their prices and free-trial lengths
 * once the billing processor is ready, and starts purchase or restore flows from button taps.
 * onCreate hides the price areas and starts billing. A second later it warns and closes the screen
 * if billing or the needed purchase features are unavailable on a real device.
 * onBillingInitialized fetches listing details off the main thread and hands them to updatePrices
 * on the UI thread. Purchase results pass through onActivityResult to the processor, which calls
 * onProductPurchased, where the subscription is reported to the app events logger. Restore reloads
 * owned purchases and, after a fixed delay, asks the application's shared PurchaseController
 * whether the paid tier is now unlocked.
 */
package ru.vellanix.apps.ultima.screen.subscription.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.text.NumberFormat;
import java.util.Currency;

import org.joda.time.Period;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.UltimaApplication;

public class PurchaseSubscriptionActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {
    
    @BindView(R.id.monthlyCurrencySymbol) TextView monthlyCurrencySymbol;
    @BindView(R.id.monthlyPriceTextView) TextView monthlyPrice;
    @BindView(R.id.monthlyTryForFreeTextView) TextView monthlyTryForFree;
    @BindView(R.id.yearlyCurrencySymbol) TextView yearlyCurrencySymbol;
    @BindView(R.id.yearlyPricePerMonthTextView) TextView yearlyPricePerMonth;
    @BindView(R.id.yearlyPricePerYearTextView) TextView yearlyPricePerYear;
    @BindView(R.id.yearlyPercentTextView) TextView yearlyPercent;
    @BindView(R.id.yearlyTryForFreeTextView) TextView yearlyTryForFree;
    @BindView(R.id.monthlySpinner) View monthlySpinner;
    @BindView(R.id.monthlyPriceContainer) View monthlyPriceContainer;
    @BindView(R.id.yearlySpinner) View yearlySpinner;
    @BindView(R.id.yearlyPriceContainer) View yearlyPriceContainer;
    @BindView(R.id.titleTextView) TextView title;
    private BillingProcessor billingProcessor;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_subscription);
        ButterKnife.bind(this);

        // Prices and trial labels stay hidden until updatePrices fills them; INVISIBLE keeps the
        // trial labels' layout space, while GONE collapses the price containers.
        monthlyTryForFree.setVisibility(View.INVISIBLE);
        monthlyPriceContainer.setVisibility(View.GONE);
        yearlyTryForFree.setVisibility(View.INVISIBLE);
        yearlyPriceContainer.setVisibility(View.GONE);
        yearlyPricePerYear.setVisibility(View.GONE);
        
        billingProcessor = new BillingProcessor(this, getString(R.string.LICENSE_KEY), this);
        billingProcessor.initialize();
        
        // The one-second delay gives initialization time to finish before isInitialized is
        // checked; if it has not finished by then, the warning is shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showBillingNotAvailableAlertIfNeeded();
            }
        }, 1000);
    }
    
    private void showBillingNotAvailableAlertIfNeeded() {
        
        boolean isEmulator = Build.MODEL.equals("Android SDK built for x86");
        
        // No warning on the emulator, matching the emulator path used by restore.
        if (isEmulator) {
            return;
        }
        
        // All three conditions must hold; if any fails, a cancelable dialog is shown whose close
        // button also finishes the activity.
        if (!(billingProcessor.isInitialized() && billingProcessor.isOneTimePurchaseSupported() && billingProcessor.isSubscriptionUpdateSupported())) {
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            PurchaseSubscriptionActivity activity = this;
            builder.setTitle("Платежи не поддерживаются")
                   .setMessage("На вашем устройстве не поддерживаются платежи для приложений. Вам необходимо обновить сервисы Google и выполнить вход в аккаунт Google.")
                   .setCancelable(true)
                   .setNegativeButton("Закрыть", (dialog, id) -> {
                       dialog.cancel();
                       activity.finish();
                   });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The processor gets the first chance at results from its purchase flow; only results it
        // does not handle go to the default implementation.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Both subscribe buttons launch the store flow for a product id kept in string resources; the
     * outcome comes back through onActivityResult.
     */
    @OnClick(R.id.monthlyStartButton) void subscribeMonthly() {
        billingProcessor.subscribe(this, getString(R.string.SUBSCRIPTION_MONTHLY_ID));
    }
    
    @OnClick(R.id.yearlyStartButton) void subscribeYearly() {
        billingProcessor.subscribe(this, getString(R.string.SUBSCRIPTION_YEARLY_ID));
    }
    
    @OnClick(R.id.closeIcon) void dismiss() {
        finish();
    }
    
    @OnClick(R.id.buttonPrivacy) void privacyPolicy() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://vendor.example/files/privacy_policy.pdf"));
        startActivity(i);
    }
    
    @OnClick(R.id.buttonAgreement) void userAgreement() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://vendor.example/files/subscription_agreement.pdf"));
        startActivity(i);
    }
    
    @OnClick(R.id.buttonRestore) void restorePurchases() {
    
        Toast.makeText(this, "Восстановление покупок...", Toast.LENGTH_LONG).show();
        
        boolean isEmulator = Build.MODEL.equals("Android SDK built for x86");
        
        // Both calls refresh the processor's view of owned items; the check below waits a fixed
        // three seconds rather than a completion callback, so a refresh still running then is not
        // seen by it.
        billingProcessor.loadOwnedPurchasesFromGoogle();
        billingProcessor.listOwnedSubscriptions();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
    
                // On the emulator the static flag in PurchaseController is set, so later
                // isPROVersionEnabled calls in this process report the paid tier as unlocked, and
                // the screen closes.
                if (isEmulator) {
                    PurchaseController.setProVersionIsEnabledOnEmulator(true);
                    Toast.makeText(PurchaseSubscriptionActivity.this, "Покупки восстановлены: эмулятор", Toast.LENGTH_LONG).show();
                    finish();
                } else if (UltimaApplication.getPurchaseController().isPROVersionEnabled()) {
                    Toast.makeText(PurchaseSubscriptionActivity.this, "Покупки восстановлены!", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(PurchaseSubscriptionActivity.this, "Нет покупок для восстановления.", Toast.LENGTH_LONG).show();
                }
            }
        }, 3000);
        
    }
    
    /*
    
      Billing Handler
     
     */
    
    @Override
    public void onBillingInitialized() {
        // getSubscriptionListingDetails runs on AsyncTask's background executor and the results
        // are posted back with runOnUiThread, since views may only be touched on the UI thread.
        billingProcessor.loadOwnedPurchasesFromGoogle();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
        
                SkuDetails monthly = billingProcessor.getSubscriptionListingDetails(getString(R.string.SUBSCRIPTION_MONTHLY_ID));
                SkuDetails yearly = billingProcessor.getSubscriptionListingDetails(getString(R.string.SUBSCRIPTION_YEARLY_ID));
        
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updatePrices(monthly, yearly);
                    }
                });
        
            }
        });
        
    }
    
    /**
     * Either details object may be null, and then its block is skipped, but the spinners are
     * hidden and the price areas shown afterwards in every case.
     */
    private void updatePrices(SkuDetails monthly, SkuDetails yearly) {
        
        // Up to two fraction digits and none forced, in the default locale: 199.0 prints as 199,
        // and 99.5 keeps its fraction with the locale's separator.
        NumberFormat format = NumberFormat.getInstance();
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(2);
        
        if (monthly != null) {
            Log.d("BILLING", ""+monthly.priceValue);
            monthlyPrice.setText(format.format(monthly.priceValue));
            String monthlyCurrencySymbolString = Currency.getInstance(monthly.currency).getSymbol();
            monthlyCurrencySymbol.setText(monthlyCurrencySymbolString);
            
            // The trial length is an ISO-8601 period string; toStandardDays turns, for example,
            // P7D or P1W into 7 days.
            Period period = Period.parse(monthly.subscriptionFreeTrialPeriod);
            monthlyTryForFree.setText("ПОПРОБОВАТЬ " + formatDaysNumber(period.toStandardDays().getDays()).toUpperCase() + " БЕСПЛАТНО");
        }
        if (yearly != null) {
            yearlyPricePerYear.setText(yearly.priceText + "/год");
            // The per-month price is rounded to a whole number before formatting, e.g. a yearly
            // price of 1190 gives 1190/12 = 99.17, shown as 99.
            yearlyPricePerMonth.setText( format.format(Math.round(yearly.priceValue/12.0)) );
            // The discount can only be computed against a known monthly price
            if (monthly != null) {
                // Discount is the share saved against paying monthly for a year: with monthly 199
                // and yearly 1190, 1 - 99.17/199 = 0.5017, and the int cast truncates it to -50%.
                Double percent = 1.0 - (yearly.priceValue/12.0)/monthly.priceValue;
                yearlyPercent.setText("-"+(int)(percent*100) + "%");
            }
            String yearlyCurrencySymbolString = Currency.getInstance(yearly.currency).getSymbol();
            yearlyCurrencySymbol.setText(yearlyCurrencySymbolString);
            
            Period period = Period.parse(yearly.subscriptionFreeTrialPeriod);
            yearlyTryForFree.setText("ПОПРОБОВАТЬ " + formatDaysNumber(period.toStandardDays().getDays()).toUpperCase() + " БЕСПЛАТНО");
        }
    
        monthlyTryForFree.setVisibility(View.VISIBLE);
        monthlyPriceContainer.setVisibility(View.VISIBLE);
        monthlySpinner.setVisibility(View.GONE);
        yearlySpinner.setVisibility(View.GONE);
        yearlyTryForFree.setVisibility(View.VISIBLE);
        yearlyPriceContainer.setVisibility(View.VISIBLE);
        yearlyPricePerYear.setVisibility(View.VISIBLE);
        
    }
    
    /**
     * Picks the Russian noun form by count: 1 takes the singular, 2 to 4 the few form, and
     * everything else, including 0, the many form.
     */
    private String formatDaysNumber(long days) {
        if (days == 1) {
            return "1 день";
        } else if (days > 1 && days < 5) {
            return days + " дня";
        } else {
            return days + " дней";
        }
    }

    @Override
    public void onProductPurchased(@NonNull String s, @Nullable TransactionDetails transactionDetails) {
    
        Log.d("BILLING", "onProductPurchased " + s);
        
        // Price and currency come from the subscription listing; when no listing is found for the
        // id, nothing is logged.
        SkuDetails skuDetails = billingProcessor.getSubscriptionListingDetails(s);
        
        if (skuDetails == null) {
            return;
        }
        
        // The order id from the transaction and the listing's currency and price are passed on to
        // the analytics event.
        logSubscribeEvent(transactionDetails.purchaseInfo.purchaseData.orderId, skuDetails.currency, skuDetails.priceValue);
        
    }
    
    @Override
    public void onPurchaseHistoryRestored() {
        Log.d("BILLING", "onPurchaseHistoryRestored");
    }
    
    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
        Log.d("BILLING", "onBillingError, code="+errorCode);
    }
    
    
    /*
    
      Fb Purchase Analytics
     
     */
    
    public void logSubscribeEvent(String orderId, String currency, double price){
        
        // A new logger is created for each event; the price is the event's value, and order id and
        // currency go in as standard subscribe-event parameters.
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        
        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_ORDER_ID,  orderId);
        parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        
        logger.logEvent(AppEventsConstants.EVENT_NAME_SUBSCRIBE, price, parameters);

    }

}
