/*
 * Callbacks for a delegate that is handed a view and then told the view was destroyed.
 */
package ru.vellanix.core.view;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewDelegate<T extends View> {

    void onViewCreated(@NonNull T view);

    void onDestroyView();
}
