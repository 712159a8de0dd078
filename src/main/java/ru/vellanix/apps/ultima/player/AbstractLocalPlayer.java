/*
 * Base for local players that bundles the platform plumbing playback needs: audio focus through a
 * shared AudioFocusHelper, CPU and Wi-Fi locks through a LockHelper, and two broadcast receivers
 * for headphone unplug and loss of connectivity. Subclasses call the protected final helpers to
 * take and release these resources around playback, and they receive events through the three
 * abstract hooks. Focus changes arrive through an Rx subscription opened on the first
 * requestAudioFocus and closed by clearAudioFocus. The registered flags make each receiver's
 * register and unregister calls idempotent.
 */
package ru.vellanix.apps.ultima.player;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

import io.reactivex.disposables.Disposable;

import ru.vellanix.apps.ultima.utils.SafeLog;

public abstract class AbstractLocalPlayer {

    /**
     * Volume factors applied by subclasses: 0.3 while focus only allows ducking, and 1.0 as the
     * ceiling.
     */
    protected static final float VOLUME_DUCK = 0.3f;
    protected static final float VOLUME_NORMAL = 1.0f;

    private final Context mContext;
    private final LockHelper mLockHelper;
    private final AudioFocusHelper mAudioFocusHelper;
    private Disposable mFocusDisposable;

    private final IntentFilter mNetworkStateChangeIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    private boolean mNetworkStateChangeReceiverRegistered;

    /**
     * Reacts only to connectivity loss: when there is no active network, or it is not connected,
     * onNetworkDisconnect runs, and regained connectivity is ignored.
     */
    private final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    final NetworkInfo ni = cm.getActiveNetworkInfo();
                    final boolean connected = ni != null && ni.isConnected();
                    if (!connected) {
                        onNetworkDisconnect();
                    }
                }
            }
        }
    };

    private final IntentFilter mAudioNoisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    private boolean mAudioNoisyReceiverRegistered;

    private final BroadcastReceiver mAudioNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                onAudioBecomingNoisy();
            }
        }
    };

    @SuppressLint("WifiManagerPotentialLeak")
    protected AbstractLocalPlayer(@NonNull final Context context, @NonNull final String logTag, @NonNull final AudioFocusHelper focusHelper) {
        mContext = context;

        mAudioFocusHelper = focusHelper;

        mLockHelper = new LockHelper(context, logTag);
    }

    @NonNull
    protected final Context getContext() {
        return mContext;
    }

    /**
     * Focus is requested with this player as the caller, and the change subscription is opened
     * only once; later calls reuse it, so onAudioFocusChanged is not invoked twice for the same
     * change.
     */
    protected final void requestAudioFocus() {
        mAudioFocusHelper.requestAudioFocus(this);
        if (mFocusDisposable == null) {
            mFocusDisposable = mAudioFocusHelper
                    .audioFocusChanges()
                    .subscribe(this::onAudioFocusChanged, SafeLog::log);
        }
    }

    protected final void clearAudioFocus() {
        // The state is read before clearing because the subscription is closed only when focus was
        // held; if focus was already lost (NO_FOCUS), the subscription stays open, so a later
        // regain still reaches onAudioFocusChanged.
        final int audioFocus = mAudioFocusHelper.getAudioFocusState();
        mAudioFocusHelper.clearAudioFocus(this);

        if (mFocusDisposable != null && audioFocus != AudioFocusHelper.AUDIO_FOCUS_NO_FOCUS) {
            mFocusDisposable.dispose();
            mFocusDisposable = null;
        }
    }

    protected final int getAudioFocusState() {
        return mAudioFocusHelper.getAudioFocusState();
    }

    protected abstract void onAudioFocusChanged(final int mode);

    protected final void acquireCpuWakeLock() {
        mLockHelper.acquireCpuWakeLock();
    }

    protected final void releaseCpuWakeLock() {
        mLockHelper.releaseCpuWakeLock();
    }

    protected final void acquireWifiLock() {
        mLockHelper.acquireWifiLock();
    }

    protected final void releaseWifiLock() {
        mLockHelper.releaseWifiLock();
    }

    protected final void registerAudioNoisyReceiver() {
        // The flag prevents a second registration of the same receiver, and unregister relies on
        // it too, since Context.unregisterReceiver throws for a receiver that is not registered.
        if (!mAudioNoisyReceiverRegistered) {
            mContext.registerReceiver(mAudioNoisyReceiver, mAudioNoisyIntentFilter);
            mAudioNoisyReceiverRegistered = true;
        }
    }

    protected final void unregisterAudioNoisyReceiver() {
        if (mAudioNoisyReceiverRegistered) {
            mContext.unregisterReceiver(mAudioNoisyReceiver);
            mAudioNoisyReceiverRegistered = false;
        }
    }

    protected final void registerNetworkStateReceiver() {
        if (!mNetworkStateChangeReceiverRegistered) {
            mContext.registerReceiver(mNetworkStateReceiver, mNetworkStateChangeIntentFilter);
            mNetworkStateChangeReceiverRegistered = true;
        }
    }

    protected final void unregisterNetworkStateReceiver() {
        if (mNetworkStateChangeReceiverRegistered) {
            mContext.unregisterReceiver(mNetworkStateReceiver);
            mNetworkStateChangeReceiverRegistered = false;
        }
    }

    protected abstract void onAudioBecomingNoisy();

    protected abstract void onNetworkDisconnect();
}
