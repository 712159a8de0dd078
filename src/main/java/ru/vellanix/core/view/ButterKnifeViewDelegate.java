/*
 * Binds a subclass's annotated fields to a view through ButterKnife when the view is created, and
 * releases those bindings when it is destroyed, so onViewCreated and onDestroyView must alternate.
 */
package ru.vellanix.core.view;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import ru.vellanix.core.util.Assertions;

public abstract class ButterKnifeViewDelegate implements ViewDelegate<View> {
    /**
     * Non-null exactly between a bind and its unbind, and it also serves as the guard against
     * repeated calls.
     */
    private Unbinder mUnbinder;

    @CallSuper
    @Override
    public void onViewCreated(@NonNull View view) {
        Assertions.throwIfNull(view);
        if (mUnbinder != null) {
            throw new IllegalStateException("method onViewCreated() called twice");
        }
        mUnbinder = ButterKnife.bind(this, view);
    }

    @CallSuper
    @Override
    public void onDestroyView() {
        if (mUnbinder == null) {
            throw new IllegalStateException("method onDestroyView() called twice");
        }
        mUnbinder.unbind();
        mUnbinder = null;
    }
}
