package ru.vellanix.apps.ultima.providers.art;

import android.graphics.Bitmap;
import android.net.Uri;

import lombok.Value;

/**
 * A song's art: where it came from, the picture, and a small icon of it.
 */
@Value
public class AlbumArt {
    Uri uri;
    Bitmap art;
    /**
     * When made by UltimaArtManager, both come from one picture: art is scaled to maxSize and icon
     * to 128 by 128.
     */
    Bitmap icon;
}
