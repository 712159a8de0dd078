/*
 * Single-method callback that is handed a RecyclerView view holder.
 */
package ru.vellanix.core.widget.recyclerview;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public interface OnViewClickListener<T extends RecyclerView.ViewHolder> {

    void onViewClick(@NonNull T holder);
}
