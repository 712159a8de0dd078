/*
 * Turns the on-air song stream from LiveBroadcastSongObserver into Track values for the player and
 * favourites models, one Track per metadata emission.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.content.Context;

import androidx.annotation.NonNull;

import io.reactivex.Flowable;

import ru.vellanix.apps.ultima.model.entity.Track;
import ru.vellanix.apps.ultima.providers.livebroadcastsong.LiveBroadcastSongObserver;
import ru.vellanix.core.util.Assertions;

/**
 * The song on air, as a track; {@link Track#NO_TRACK} while none is known.
 */
public final class LiveSongProvider {

    private final Context mContext;

    public LiveSongProvider(@NonNull Context context) {
        Assertions.throwIfNull(context);
        mContext = context;
    }

    @NonNull
    public Flowable<Track> liveSongs() {
        // NO_METADATA is matched by identity and becomes NO_TRACK; any other metadata is converted
        // with Track.fromMediaMetadata.
        return LiveBroadcastSongObserver.asFlowable(mContext, true, true)
                .map(metadata -> metadata == LiveBroadcastSongObserver.NO_METADATA
                        ? Track.NO_TRACK
                        : Track.fromMediaMetadata(metadata));
    }
}
