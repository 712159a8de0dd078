/*
 * Lets a RecyclerView adapter supply, for each item position, a header id and a header view holder
 * to create and bind.
 */
package ru.vellanix.apps.ultima.utils;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public interface StickyHeaderAdapter<T extends RecyclerView.ViewHolder> {
    long getHeaderId(int position);

    T onCreateHeaderViewHolder(@NonNull ViewGroup parent);

    void onBindHeaderViewHolder(@NonNull T viewHolder, int position);
}
