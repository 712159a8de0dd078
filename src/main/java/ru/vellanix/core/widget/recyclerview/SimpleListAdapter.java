/*
 * Base RecyclerView adapter that owns its item list and accepts updates only through setItems().
 * Binding is routed through a hook that also receives the item. Subclasses supply the item
 * identity used for diffing and the bind logic.
 */
package ru.vellanix.core.widget.recyclerview;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

public abstract class SimpleListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final List<T> mItems = new ArrayList<>();
    private final CompositeDisposable mDisposable = new CompositeDisposable();
    /**
     * Fixed at construction, this flag chooses whether setItems diffs on the caller's thread or in
     * the background.
     */
    private boolean mAsyncItemSetting;

    public SimpleListAdapter(boolean asyncItemSetting) {
        mAsyncItemSetting = asyncItemSetting;
    }

    public SimpleListAdapter() {
        this(false);
    }

    @CallSuper
    public final void setItems(@Nullable List<T> newItems) {
        if (mAsyncItemSetting) {
            // In async mode, counts and binds keep reflecting the old items until the diff arrives
            // on the main thread.
            RecyclerViewAdapterHelper.setAdapterItemsAsync(this, mItems, newItems, this::areItemsSame, mDisposable);
        } else {
            RecyclerViewAdapterHelper.setAdapterItems(this, mItems, newItems, this::areItemsSame);
        }
    }

    protected T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        // Looks up the item by position and hands it, along with the position, to the subclass.
        onBindViewHolder(holder, mItems.get(position), position);
    }

    @Override
    public final int getItemCount() {
        return mItems.size();
    }

    protected abstract boolean areItemsSame(@NonNull T oldItem, @NonNull T newItem);

    protected abstract void onBindViewHolder(@NonNull VH holder, @Nullable T item, int position);
}
