/*
 * Holds the favourites in a BehaviorRelay that is filled lazily from one preferences string, and
 * rewrites that string as a whole on every change. Each change copies the current list, edits the
 * copy, writes it as a JSON array and then pushes an unmodifiable version to the relay, so items()
 * subscribers see a new list only after it is stored. Loading and updating share the instance
 * lock, so two changes can't both start from the same old list.
 */
package ru.vellanix.apps.ultima.providers.favorites;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.jakewharton.rxrelay2.BehaviorRelay;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;
import ru.vellanix.apps.ultima.model.util.GsonFactory;
import ru.vellanix.core.time.TimeProvider;
import ru.vellanix.core.util.Assertions;

/**
 * Keeps the favourites as JSON in the app's preferences, newest first; a song is kept once, stamped with
 * the time it was added.
 */
public final class FavouritesRepository implements FavouritesProvider {

    private static final String PREFERENCES_NAME = "favourites";
    private static final String PREFERENCE_ITEMS = "items";

    private final SharedPreferences mPreferences;
    private final TimeProvider mTimeProvider;
    private final Gson mGson = GsonFactory.create();
    /**
     * Empty until the first load. Once filled, it holds an unmodifiable list and replays it to
     * each new subscriber.
     */
    private final BehaviorRelay<List<RadioPlaylistItem>> mItemsRelay = BehaviorRelay.create();

    public FavouritesRepository(@NonNull Context context, @NonNull TimeProvider timeProvider) {
        Assertions.throwIfNull(context, timeProvider);
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        mTimeProvider = timeProvider;
    }

    @NonNull
    @Override
    public Flowable<List<RadioPlaylistItem>> items() {
        // Subscribing first loads the stored list if needed. After that, LATEST keeps only the
        // newest list for a slow consumer.
        return Completable.fromAction(this::loadIfNeeded)
                .andThen(mItemsRelay.toFlowable(BackpressureStrategy.LATEST));
    }

    @NonNull
    @Override
    public Completable addItem(@NonNull RadioPlaylistItem item) {
        Assertions.throwIfNull(item);
        // Nothing is read or written until the Completable is subscribed.
        return Completable.fromAction(() -> update(items -> {
            if (!contains(items, item)) {
                // The saved copy keeps the played-song id and the song but takes the current time.
                // It goes to index 0 so the list stays newest first; a song already present keeps
                // its place and its old time.
                items.add(0, new RadioPlaylistItem(item.getPlayedSongId(), new Date(mTimeProvider.getTimeMs()), item.getSong()));
            }
        }));
    }

    @NonNull
    @Override
    public Completable removeItem(@NonNull RadioPlaylistItem item) {
        Assertions.throwIfNull(item);
        return Completable.fromAction(() -> update(items -> {
            // Walks backwards so that removing an entry doesn't shift the ones still to be
            // checked; every entry with the same song is removed.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).hasSameSong(item)) {
                    items.remove(i);
                }
            }
        }));
    }

    private synchronized void update(@NonNull io.reactivex.functions.Consumer<List<RadioPlaylistItem>> change) throws Exception {
        loadIfNeeded();
        // The relay holds an unmodifiable list, so the change works on a mutable copy.
        final List<RadioPlaylistItem> items = new ArrayList<>(mItemsRelay.getValue());
        change.accept(items);
        // commit, not apply: the change is on disk when the Completable completes.
        mPreferences.edit().putString(PREFERENCE_ITEMS, mGson.toJson(items.toArray(new RadioPlaylistItem[0]))).commit();
        mItemsRelay.accept(Collections.unmodifiableList(items));
    }

    private synchronized void loadIfNeeded() {
        if (!mItemsRelay.hasValue()) {
            final String json = mPreferences.getString(PREFERENCE_ITEMS, null);
            // No saved string gives an empty list, and so does a string that Gson reads as null.
            final RadioPlaylistItem[] items = json == null ? null : mGson.fromJson(json, RadioPlaylistItem[].class);
            mItemsRelay.accept(items == null ? Collections.emptyList() : Collections.unmodifiableList(Arrays.asList(items)));
        }
    }

    private static boolean contains(@NonNull List<RadioPlaylistItem> items, @NonNull RadioPlaylistItem item) {
        for (RadioPlaylistItem other : items) {
            if (other.hasSameSong(item)) {
                return true;
            }
        }
        return false;
    }
}
