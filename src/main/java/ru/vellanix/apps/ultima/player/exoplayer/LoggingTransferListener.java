package ru.vellanix.apps.ultima.player.exoplayer;

import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * Wraps an optional listener, forwarding every callback to it; when the delegate is null the
 * callbacks do nothing except the start log.
 */
final class LoggingTransferListener<T> implements TransferListener<T> {

    private static final String TAG = "TransferListener";

    @Nullable private TransferListener<T> mDelegateListener;

    public LoggingTransferListener(@Nullable TransferListener<T> delegate) {
        mDelegateListener = delegate;
    }

    @Override
    public void onTransferStart(T source, DataSpec dataSpec) {
        if (mDelegateListener != null) {
            mDelegateListener.onTransferStart(source, dataSpec);
        }

        // Logged after the delegate call, so a delegate that throws stops the log line too.
        Log.d(TAG, "transferStart " + dataSpec.uri);
    }

    @Override
    public void onBytesTransferred(T source, int bytesTransferred) {
        if (mDelegateListener != null) {
            mDelegateListener.onBytesTransferred(source, bytesTransferred);
        }
    }

    @Override
    public void onTransferEnd(T source) {
        if (mDelegateListener != null) {
            mDelegateListener.onTransferEnd(source);
        }
    }
}
