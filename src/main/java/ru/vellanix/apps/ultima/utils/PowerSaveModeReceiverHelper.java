/*
 * Registers a broadcast receiver for power-save mode changes and reports the current mode to a
 * Callback. mRegistered keeps register and unregister calls balanced, so repeated calls have no
 * extra effect. Below Lollipop no receiver exists, and both calls do nothing.
 */
package ru.vellanix.apps.ultima.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.NonNull;

public final class PowerSaveModeReceiverHelper {

    private Callback mCallback;
    private final BroadcastReceiver mReceiver;
    private final IntentFilter mIntentFilter;

    private boolean mRegistered;

    public PowerSaveModeReceiverHelper(Callback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mIntentFilter = new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(intent.getAction())) {
                        // mCallback is read when the broadcast arrives, so assigning it after the
                        // receiver is created still works.
                        mCallback.onPowerSaveModeChanged(Compat.isPowerSaveMode(context));
                    }
                }
            };
        } else {
            mIntentFilter = null;
            mReceiver = null;
        }
        mCallback = callback;
    }

    public void registerReceiver(@NonNull Context context) {
        if (!mRegistered
                && mReceiver != null
                && mIntentFilter != null) {
            // The flag is set before registering. unregister calls unregisterReceiver only when
            // this flag is true, so a receiver that was never registered is never unregistered.
            mRegistered = true;
            context.registerReceiver(mReceiver, mIntentFilter);
        }
    }

    public void unregisterReceiver(@NonNull Context context) {
        if (mRegistered) {
            mRegistered = false;
            context.unregisterReceiver(mReceiver);
        }
    }

    public interface Callback {
        void onPowerSaveModeChanged(boolean enabled);
    }

}
