/*
 * Holds static ExoPlayer metadata helpers; isId3Title matches a frame by its id, and the private
 * constructor always throws.
 */
package ru.vellanix.apps.ultima.player.exoplayer;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;

final class ExoUtils {
    static final String ID3_TITLE_ID = "TIT2";

    private ExoUtils() {
        throw new AssertionError();
    }

    static boolean isId3Title(@NonNull TextInformationFrame id3Frame) {
        return ID3_TITLE_ID.equals(id3Frame.id);
    }
}
