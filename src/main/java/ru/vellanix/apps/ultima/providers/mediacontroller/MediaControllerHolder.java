package ru.vellanix.apps.ultima.providers.mediacontroller;

import android.support.v4.media.session.MediaControllerCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.ToString;

/**
 * Нужен в первую очередь, чтобы различать случай когда контроллер не null
 * и null когда контроллер вернули null, чтобы сработало публикация события в реле.
 */
@EqualsAndHashCode
@ToString
public final class MediaControllerHolder {
    /**
     * Null only for the empty holder made by the no-argument constructor.
     */
    @Getter
    @Accessors(prefix = "m")
    @Nullable
    private final MediaControllerCompat mMediaController;

    public MediaControllerHolder(@NonNull MediaControllerCompat mediaController) {
        mMediaController = mediaController;
    }

    public MediaControllerHolder() {
        mMediaController = null;
    }

    /**
     * False for the empty holder, meaning no controller is connected.
     */
    public boolean hasMediaController() {
        return mMediaController != null;
    }
}
