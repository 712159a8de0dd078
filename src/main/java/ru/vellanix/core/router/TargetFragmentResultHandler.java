/*
 * Delivers a result to the fragment's target fragment by packing the Parameters into an Intent and
 * calling that fragment's onActivityResult directly with RESULT_OK.
 */
package ru.vellanix.core.router;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import ru.vellanix.core.Parameters;

public final class TargetFragmentResultHandler implements ResultHandler {

    private final Fragment mFragment;

    public TargetFragmentResultHandler(@NonNull final Fragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void setResult(@NonNull final Parameters result) {
        final Fragment targetFragment = mFragment.getTargetFragment();
        if (targetFragment != null) {
            final Intent intent = new Intent();
            result.toIntent(intent);
            // The request code is fixed at 0, so the target cannot tell requests apart by code.
            // Without a target fragment the result is dropped.
            targetFragment.onActivityResult(0, Activity.RESULT_OK, intent);
        }
    }
}
