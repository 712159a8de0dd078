/*
 * RecyclerView that reports adapter content changes to one optional listener. Setting or swapping
 * the adapter moves one shared observer from the old adapter to the new one, then calls the
 * listener. From then on the observer forwards whole-set changes, insertions and removals.
 */
package ru.vellanix.apps.ultima.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

public final class AppRecyclerView extends RecyclerView {

  /**
   * Only these three callbacks are overridden. Range changes and moves fall to the base class's
   * empty handlers and never reach the listener.
   */
  private final AdapterDataObserver mAdapterDataObserver = new AdapterDataObserver() {
    @Override
    public void onChanged() {
      if (mOnDataSetChangedListener != null) {
        mOnDataSetChangedListener.onDataSetChanged(getAdapter());
      }
    }

    @Override
    public void onItemRangeInserted(final int positionStart, final int itemCount) {
      if (mOnDataSetChangedListener != null) {
        mOnDataSetChangedListener.onDataSetChanged(getAdapter());
      }
    }

    @Override
    public void onItemRangeRemoved(final int positionStart, final int itemCount) {
      if (mOnDataSetChangedListener != null) {
        mOnDataSetChangedListener.onDataSetChanged(getAdapter());
      }
    }
  };

  /** Слушатель вызывается при вызове методов {@link #swapAdapter(Adapter, boolean)} или
   * {@link #setAdapter(Adapter)}, а также при изменении, добавлении или удалении элементов адаптера */
  public interface OnDataSetChangedListener {
    /**
     * Вызывается при смене адаптера, а также при изменении, добавлении или удалении его элементов.
     * @param adapter текущий адаптер
     */
    void onDataSetChanged(@Nullable final Adapter adapter);
  }

  private OnDataSetChangedListener mOnDataSetChangedListener;

  public AppRecyclerView(final Context context) {
    super(context);
  }

  public AppRecyclerView(final Context context, @Nullable final AttributeSet attrs) {
    super(context, attrs);
  }

  public AppRecyclerView(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void setLayoutManager(final LayoutManager layout) {
    super.setLayoutManager(layout);
    // Only a DefaultItemAnimator is adjusted. With change animations off, changed items are
    // rebound in place instead of cross-faded.
    if (getItemAnimator() instanceof DefaultItemAnimator) {
      ((DefaultItemAnimator) getItemAnimator()).setSupportsChangeAnimations(false);
    }
  }

  @Override
  public void swapAdapter(final Adapter adapter, final boolean removeAndRecycleExistingViews) {
    // This must run before super: afterwards getAdapter() returns the new adapter, and the old one
    // would keep the observer. It also prevents a double registration, which Observable rejects,
    // when the same adapter is passed again.
    if (getAdapter() != null) {
      getAdapter().unregisterAdapterDataObserver(mAdapterDataObserver);
    }
    super.swapAdapter(adapter, removeAndRecycleExistingViews);
    if (getAdapter() != null) {
      getAdapter().registerAdapterDataObserver(mAdapterDataObserver);
    }
    // Called once per swap, even when the new adapter is null.
    if (mOnDataSetChangedListener != null) {
      mOnDataSetChangedListener.onDataSetChanged(getAdapter());
    }
  }

  @Override
  public void setAdapter(final Adapter adapter) {
    // Same order as swapAdapter: unregister, replace, register, notify.
    if (getAdapter() != null) {
      getAdapter().unregisterAdapterDataObserver(mAdapterDataObserver);
    }
    super.setAdapter(adapter);
    if (getAdapter() != null) {
      getAdapter().registerAdapterDataObserver(mAdapterDataObserver);
    }
    if (mOnDataSetChangedListener != null) {
      mOnDataSetChangedListener.onDataSetChanged(getAdapter());
    }
  }

  /**
   * Setting the listener does not fire it; it first hears the next adapter change or data
   * notification.
   */
  public void setOnDataSetChangedListener(final OnDataSetChangedListener onDataSetChangedListener) {
    mOnDataSetChangedListener = onDataSetChangedListener;
  }

}
