/*
 * Wraps one Wi-Fi lock and one partial CPU wake lock, both built from the same context and tag, so
 * a caller can keep the radio and the CPU awake separately. Each acquire and release first checks
 * isHeld, so repeated calls add no extra hold and a release without an earlier acquire does
 * nothing.
 */
package ru.vellanix.apps.ultima.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import androidx.annotation.NonNull;

final class LockHelper {

    private static final String WIFI_LOCK_TAG = "UltimaWifiLock_";
    private static final String CPU_LOCK_TAG  = "UltimaCpuLock_";

    private final WifiManager.WifiLock mWifiLock;
    private final PowerManager.WakeLock mCpuLock;

    /**
     * Throws NullPointerException when either system service is unavailable; each lock's name
     * joins its prefix with the given tag.
     */
    @SuppressLint("WifiManagerPotentialLeak")
    LockHelper(@NonNull Context context, @NonNull String tag) {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            throw new NullPointerException();
        }
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK_TAG + tag);
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            throw new NullPointerException();
        }
        mCpuLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CPU_LOCK_TAG + tag);
    }

    /**
     * The wake lock has no timeout, so it stays held until releaseCpuWakeLock is called.
     */
    @SuppressLint("WakelockTimeout")
    void acquireCpuWakeLock() {
        if (!mCpuLock.isHeld()) {
            mCpuLock.acquire();
        }
    }

    void releaseCpuWakeLock() {
        if (mCpuLock.isHeld()) {
            mCpuLock.release();
        }
    }

    void acquireWifiLock() {
        if (!mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
    }

    void releaseWifiLock() {
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

}
