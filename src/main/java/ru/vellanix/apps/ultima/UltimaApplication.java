/*
 * Sets up analytics, Fresco and the one PurchaseController when the process starts, and exposes
 * that controller statically to the rest of the app.
 */
package ru.vellanix.apps.ultima;

import android.app.Application;

import androidx.annotation.NonNull;

import com.facebook.drawee.backends.pipeline.Fresco;

import ru.vellanix.apps.ultima.analytics.YandexMetricaInstaller;
import ru.vellanix.apps.ultima.screen.subscription.ui.PurchaseController;

public class UltimaApplication extends Application {

    private static PurchaseController sPurchaseController;

    @Override
    public void onCreate() {
        super.onCreate();
        YandexMetricaInstaller.install(this);
        Fresco.initialize(this);
        sPurchaseController = new PurchaseController(this);
    }

    @NonNull
    public static PurchaseController getPurchaseController() {
        // The field is set in onCreate, so callers must run after Application.onCreate.
        return sPurchaseController;
    }
}
