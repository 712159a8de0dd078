/*
 * Serves the station playlist from the radio toolkit API and keeps up to 100 recent items in
 * memory. A refresh fetches the default list when the cache is empty, and otherwise only the items
 * newer than the cached head. It puts those in front of the cache, drops repeats by played-song
 * id, trims to the limit, stores the result and publishes it to subscribers of lastItems.
 */
package ru.vellanix.apps.ultima.providers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jakewharton.rxrelay2.BehaviorRelay;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

import ru.vellanix.apps.ultima.api.RadioToolkitClient;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;
import ru.vellanix.core.util.ArraysCompat;
import ru.vellanix.core.util.Assertions;

public final class UltimaRadioPlaylistProvider implements RadioPlaylistProvider {

	/**
	 * Playlist identifier sent with every toolkit request made here.
	 */
	private static final String PLAYLIST_RADIOTOOLKIT_ID = "57fce59affdee3c6f2a60bb0";
	/**
	 * Page size used when paging for new items.
	 */
	private static final int ITEMS_PER_PAGE = 20;
	/**
	 * Upper bound on the cached and published list, and on the items collected while paging.
	 */
	private static final int MAX_ITEMS = 100;

	private final RadioToolkitClient mRadioToolkitClient;
	/**
	 * Newest-first cache whose first element is the reference point for the next refresh; it is
	 * only touched while the semaphore is held.
	 */
	private final List<RadioPlaylistItem> mItems;
	private final BehaviorRelay<List<RadioPlaylistItem>> mLastItemsRelay;
	/**
	 * A single permit, so only one refresh runs at a time and mItems is never read and replaced at
	 * the same moment.
	 */
	private final Semaphore mLock;

	public UltimaRadioPlaylistProvider(@NonNull RadioToolkitClient radioToolkitClient) {
		Assertions.throwIfNull(radioToolkitClient);
		mItems = new ArrayList<>();
		mLastItemsRelay = BehaviorRelay.create();
		mLock = new Semaphore(1);
		mRadioToolkitClient = radioToolkitClient;
	}

	@Override
	@NonNull
	public Maybe<RadioPlaylistItem> currentItem() {
		// Asks for one item at the default offset; an empty answer completes the Maybe with no
		// item instead of failing on index 0.
		return mRadioToolkitClient.playlist(PLAYLIST_RADIOTOOLKIT_ID, null, 1)
				.filter(ArraysCompat::isNotEmpty)
				.map(items -> items[0]);
	}

	@Override
	@NonNull
	public Flowable<List<RadioPlaylistItem>> lastItems() {
		// The relay replays the last published list to each new subscriber, and LATEST keeps only
		// the newest list for a slow consumer. Nothing is emitted until the first successful
		// refresh.
		return mLastItemsRelay.toFlowable(BackpressureStrategy.LATEST);
	}

	@Override
	@NonNull
	public Completable updateLastItems() {
		// Acquiring blocks the subscribing thread until any running refresh ends. New items come
		// before the old cache, so distinct keeps the newest copy of a song; e.g. 3 new and 100
		// cached items with 1 overlap give 102 distinct items, cut to 100. The permit is released
		// on success, error or disposal, and on error the cache and relay stay unchanged.
		return Completable.fromAction(mLock::acquire)
				.andThen(newItems())
				.concatWith(Observable.fromIterable(mItems))
				.distinct(RadioPlaylistItem::getPlayedSongId)
				.take(MAX_ITEMS)
				.toList()
				.doOnSuccess(this::addToCache)
				.doFinally(mLock::release)
				.doOnSuccess(mLastItemsRelay::accept)
				.toCompletable();
	}

	@NonNull
	private Observable<RadioPlaylistItem> initialItems() {
		// Null offset and count leave the amount to the API's default; the returned array is
		// flattened into single items.
		return mRadioToolkitClient.playlist(PLAYLIST_RADIOTOOLKIT_ID, null, null).flatMapObservable(Observable::fromArray);
	}

	@NonNull
	private Observable<RadioPlaylistItem> newItems() {
		// Deferred so the cache is checked at subscription, after the permit is held, not when the
		// chain is assembled.
		return Observable.defer(() -> mItems.isEmpty() ? initialItems() : itemsNewerThan(mItems.get(0)));
	}

	@NonNull
	private Observable<RadioPlaylistItem> itemsNewerThan(@NonNull RadioPlaylistItem other) {
		Assertions.throwIfNull(other);

		final long playedSongId = other.getPlayedSongId();
		// A missing timestamp counts as 0, so every fetched item then passes the age check and
		// only the played-song id can stop paging. Paging covers MAX_ITEMS / ITEMS_PER_PAGE + 1 =
		// 6 pages at offsets 0 to 100, one request after another, and stops once takeWhile or take
		// completes.
		final long timestamp = timestampToTime(other.getTimestamp());
		// Pages through the playlist until the cached head item or an older one is reached
		return Observable.range(0, MAX_ITEMS / ITEMS_PER_PAGE + 1)
				.concatMap(page -> mRadioToolkitClient.playlist(PLAYLIST_RADIOTOOLKIT_ID, page * ITEMS_PER_PAGE, ITEMS_PER_PAGE).toObservable())
				.flatMap(Observable::fromArray)
				.takeWhile(item -> item.getPlayedSongId() != playedSongId && timestamp <= timestampToTime(item.getTimestamp()))
				.distinct(RadioPlaylistItem::getPlayedSongId)
				.take(MAX_ITEMS);
	}

	private void addToCache(@NonNull List<RadioPlaylistItem> items) {
		// Replaced in place because mItems is final and is read by the deferred calls above.
		mItems.clear();
		mItems.addAll(items);
	}

	private static long timestampToTime(@Nullable Date date) {
		return date == null ? 0L : date.getTime();
	}
}
