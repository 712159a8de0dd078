/*
 * Describes access to the station playlist: a one-shot lookup of the item now playing, a stream of
 * recent items, and a command that refreshes that stream.
 */
package ru.vellanix.apps.ultima.providers;

import androidx.annotation.NonNull;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;

import java.util.List;

import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;

public interface RadioPlaylistProvider {
	@NonNull Maybe<RadioPlaylistItem> currentItem();
	@NonNull Flowable<List<RadioPlaylistItem>> lastItems();
	@NonNull Completable updateLastItems();
}
