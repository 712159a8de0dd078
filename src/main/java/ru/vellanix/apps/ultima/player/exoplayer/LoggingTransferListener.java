/*
 * Wraps an optional TransferListener and passes each ExoPlayer transfer callback on to it when one
 * was given. It also writes a debug log line with the requested URI when a transfer starts. With a
 * null delegate, the only thing the listener does is that logging.
 */
package ru.vellanix.apps.ultima.player.exoplayer;

import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

final class LoggingTransferListener implements TransferListener {

    private static final String TAG = "TransferListener";

    /**
     * Set once in the constructor; every callback checks it for null, so passing no delegate is
     * allowed.
     */
    @Nullable private TransferListener mDelegateListener;

    public LoggingTransferListener(@Nullable TransferListener delegate) {
        mDelegateListener = delegate;
    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (mDelegateListener != null) {
            mDelegateListener.onTransferInitializing(source, dataSpec, isNetwork);
        }
    }

    @Override
    public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (mDelegateListener != null) {
            mDelegateListener.onTransferStart(source, dataSpec, isNetwork);
        }

        // Logged after the delegate has been told, so the log line doesn't delay the wrapped
        // listener.
        Log.d(TAG, "transferStart " + dataSpec.uri);
    }

    @Override
    public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        if (mDelegateListener != null) {
            mDelegateListener.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred);
        }
    }

    @Override
    public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (mDelegateListener != null) {
            mDelegateListener.onTransferEnd(source, dataSpec, isNetwork);
        }
    }
}
