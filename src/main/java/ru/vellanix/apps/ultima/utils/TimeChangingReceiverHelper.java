/*
 * Registers one broadcast receiver for system time and time-zone changes and calls
 * Callback.onTimeChanged for either, without checking which action arrived. mRegistered keeps
 * register and unregister balanced, so repeated calls have no extra effect, and unregister before
 * register does nothing.
 */
package ru.vellanix.apps.ultima.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

public final class TimeChangingReceiverHelper {

    private final BroadcastReceiver mReceiver;
    private final IntentFilter mIntentFilter = new IntentFilter();
    private final Callback mCallback;

    private boolean mRegistered;

    public TimeChangingReceiverHelper(Callback callback) {
        mIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        mIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // mCallback is read when a broadcast arrives, by which time the constructor has
                // assigned it.
                mCallback.onTimeChanged();
            }
        };
        mCallback = callback;
    }

    public void registerReceiver(@NonNull Context context) {
        if (!mRegistered) {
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
        void onTimeChanged();
    }

}
