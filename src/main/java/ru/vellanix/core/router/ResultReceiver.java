package ru.vellanix.core.router;

import android.content.Intent;

import androidx.annotation.Nullable;

/**
 * Implemented by objects that can consume results forwarded from an Activity.
 */
public interface ResultReceiver {

    /**
     * Receiving and processing the result from {@link android.app.Activity}.
     *
     * @param resultCode
     *          Result code. Either {@link android.app.Activity#RESULT_OK} for success or
     *          {@link android.app.Activity#RESULT_CANCELED} for canceled.
     *
     * @param data
     *          Intent created from {@link ru.vellanix.core.Parameters} object
     *
     * @return      <code>true</code> if the result was processed
     *              or <code>false</code> otherwise.
     */
    boolean onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data);
}
