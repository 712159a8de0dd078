/*
 * Answers whether paid features are unlocked by checking, in turn, an emulator override flag, a
 * resource switch and the purchase records held by an in-app billing processor. The constructor
 * starts billing initialization. onBillingInitialized later sets isBillingInitialized; before that
 * callback, isPROVersionEnabled returns false on a real device where the paid tier is offered. A
 * subscription counts when the processor reports it and isSubscriptionActive accepts its
 * transaction details, while a one-time product counts as soon as it is purchased. The emulator
 * flag is static, so a value set from another screen applies to every instance.
 */
package ru.vellanix.apps.ultima.screen.subscription.ui;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.concurrent.TimeUnit;

import ru.vellanix.apps.ultima.R;

public class PurchaseController implements BillingProcessor.IBillingHandler {
    
    Context context;
    BillingProcessor billingProcessor;
    
    public PurchaseController(Context context) {
        
        this.context = context;
        // The handler passed is this object, so billing callbacks such as onBillingInitialized
        // arrive here.
        billingProcessor = new BillingProcessor(context, context.getString(R.string.LICENSE_KEY), this);
        billingProcessor.initialize();
        
    }
    
    /**
     * Static so that a restore on the subscription screen can unlock the paid tier for every
     * controller in the process; it is read only when the device model matches the emulator
     * string.
     */
    private static boolean proVersionIsEnabledOnEmulator = false;
    
    public static boolean isProVersionIsEnabledOnEmulator() {
        return proVersionIsEnabledOnEmulator;
    }
    
    public static void setProVersionIsEnabledOnEmulator(boolean proVersionIsEnabledOnEmulator) {
        PurchaseController.proVersionIsEnabledOnEmulator = proVersionIsEnabledOnEmulator;
    }
    
    public boolean isPROVersionEnabled() {
        
        boolean isEmulator = Build.MODEL.equals("Android SDK built for x86");
        
        if (isEmulator && isProVersionIsEnabledOnEmulator()) {
            return true;
        }
        
        // When the resource switch says no paid tier is offered, everything counts as unlocked, so
        // this check comes before any billing lookup.
        if (!context.getResources().getBoolean(R.bool.PROVERSION_AVAILABLE)) {
            return true;
        }
        
        // Billing queries wait for the onBillingInitialized callback; until it has run, false is
        // returned instead of consulting the processor.
        if (isBillingInitialized) {
    
            TransactionDetails subscriptionMonthlyTransactionDetails = billingProcessor.getSubscriptionTransactionDetails(context.getString(R.string.SUBSCRIPTION_MONTHLY_ID));
            TransactionDetails subscriptionYearlyTransactionDetails = billingProcessor.getSubscriptionTransactionDetails(context.getString(R.string.SUBSCRIPTION_YEARLY_ID));
    
            // These windows apply only to subscriptions that are not auto-renewing: 31 days for
            // monthly and 365 for yearly, measured from the purchase time.
            long subscriptinoMonthlyPeriod = TimeUnit.DAYS.toMillis(31);
            long subscriptinoYearlyPeriod = TimeUnit.DAYS.toMillis(365);
    
            boolean subscribedToMonthly = billingProcessor.isSubscribed(context.getString(R.string.SUBSCRIPTION_MONTHLY_ID)) && isSubscriptionActive(subscriptionMonthlyTransactionDetails, subscriptinoMonthlyPeriod);
            boolean subscribedToYearly = billingProcessor.isSubscribed(context.getString(R.string.SUBSCRIPTION_YEARLY_ID)) && isSubscriptionActive(subscriptionYearlyTransactionDetails, subscriptinoYearlyPeriod);
            boolean proVersionPurchased = billingProcessor.isPurchased(context.getString(R.string.PROVERSION_PURCHASE_ID));
            boolean result = subscribedToMonthly || subscribedToYearly || proVersionPurchased;
            
            return result;
            
        } else {
            return false;
        }
        
    }
    
    /**
     * Written only by onBillingInitialized and read by isPROVersionEnabled; nothing here resets
     * it.
     */
    boolean isBillingInitialized = false;

    private boolean isSubscriptionActive(TransactionDetails transactionDetails, long period) {
    
        if (transactionDetails == null) {
            return false;
        }
        
        PurchaseState purchaseState = transactionDetails.purchaseInfo.purchaseData.purchaseState;
        
        // Canceled, expired and refunded states rule the subscription out at once; any other state
        // falls through to the time check.
        if (purchaseState == PurchaseState.Canceled) {
            return false;
        } else if (purchaseState == PurchaseState.SubscriptionExpired) {
            return false;
        } else if (purchaseState == PurchaseState.Refunded) {
            return false;
        } else {
            
            long now = System.currentTimeMillis();
            long purchaseTime = transactionDetails.purchaseInfo.purchaseData.purchaseTime.getTime();
            long diff = now - purchaseTime;
            
            boolean autoRenewing = transactionDetails.purchaseInfo.purchaseData.autoRenewing;
            
            // Auto-renewing subscriptions pass at any age; otherwise the purchase must be no older
            // than the period, e.g. a monthly purchase 20 days ago passes (20 <= 31) while one 40
            // days ago fails.
            return (autoRenewing || diff <= period);
        }
        
    }
    
    @Override
    public void onBillingInitialized() {
        isBillingInitialized = true;
    }
    
    /**
     * The remaining callbacks are empty; purchase state is read on demand in isPROVersionEnabled
     * instead.
     */
    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
    }
    
    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
    }
    
    @Override
    public void onPurchaseHistoryRestored() {
    }
    
}
