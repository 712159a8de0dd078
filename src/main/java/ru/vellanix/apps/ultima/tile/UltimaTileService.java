/*
 * Quick Settings tile that shows whether music is playing and toggles playback on tap, leaving
 * both to a PlaybackModel. The model is created once per service, is listened to only between
 * onStartListening and onStopListening, and each state it reports sets the tile active or
 * inactive.
 */
package ru.vellanix.apps.ultima.tile;

import android.annotation.TargetApi;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import androidx.annotation.NonNull;

@TargetApi(Build.VERSION_CODES.N)
public final class UltimaTileService extends TileService {

    private PlaybackModel mPlaybackModel;

    private final PlaybackModel.PlaybackListener mPlaybackListener = new PlaybackModel.PlaybackListener() {
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackModel.PlaybackState state) {
            final boolean isPlaying = state == PlaybackModel.PlaybackState.PLAYING;
            updateTileState(isPlaying);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mPlaybackModel = new PlaybackModel(this);
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // start can publish NOT_PLAYING synchronously, and that state would be lost if the
        // listener were added afterwards.
        mPlaybackModel.addListener(mPlaybackListener); // must call prior to start
        mPlaybackModel.start();
    }

    @Override
    public void onStopListening() {
        // Stopping first disconnects the controller before the listener is detached, so no late
        // state reaches a tile that is no longer listening.
        mPlaybackModel.stop();
        mPlaybackModel.removeListener(mPlaybackListener);
        super.onStopListening();
    }

    @Override
    public void onClick() {
        mPlaybackModel.togglePlaybackState();
    }

    private void updateTileState(boolean isPlaying) {
        final Tile tile = getQsTile();
        if (isPlaying) {
            tile.setState(Tile.STATE_ACTIVE);
        } else {
            tile.setState(Tile.STATE_INACTIVE);
        }
        // The new state shows on the tile only once updateTile pushes it.
        tile.updateTile();
    }
}
