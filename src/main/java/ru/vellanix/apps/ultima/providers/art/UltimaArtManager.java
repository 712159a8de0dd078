/*
 * Resolves art in two steps. First, getAlbumArtUri walks the clients in list order until one
 * yields an ArtUri. Then getAlbumArt(Uri) fetches that image through Fresco's pipeline and emits
 * two scaled copies. The text-based getAlbumArt joins the two steps, asking for the URI at
 * mMaxSize. mMaxSize caps both the size requested from the clients and the size of the art bitmap,
 * while the icon is scaled to ICON_SIZE.
 */
package ru.vellanix.apps.ultima.providers.art;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

import java.util.List;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

import ru.vellanix.apps.ultima.utils.BitmapUtils;
import ru.vellanix.core.util.Assertions;

/**
 * Asks the clients in turn for a song's art, no larger than maxSize, and loads its bitmaps through Fresco.
 */
public final class UltimaArtManager implements ArtManager {

    private static final int ICON_SIZE = 128;

    private final List<ITunesClient> mClients;
    private final int mMaxSize;

    public UltimaArtManager(@NonNull List<ITunesClient> clients, int maxSize) {
        Assertions.throwIfNull(clients);
        mClients = clients;
        mMaxSize = maxSize;
    }

    @NonNull
    @Override
    public Maybe<AlbumArt> getAlbumArt(@Nullable String artist, @Nullable String title, @Nullable String album) {
        return getAlbumArtUri(artist, title, album)
                .flatMapSingleElement(artUri -> getAlbumArt(artUri.getUri(mMaxSize)));
    }

    @NonNull
    @Override
    public Single<AlbumArt> getAlbumArt(@NonNull Uri uri) {
        Assertions.throwIfNull(uri);
        return Single.create(emitter -> {
            final DataSource<CloseableReference<CloseableImage>> dataSource =
                    Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(uri), null);
            // Disposing the Single closes the data source, which cancels the fetch if it hasn't
            // finished.
            emitter.setCancellable(dataSource::close);
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                protected void onNewResultImpl(Bitmap bitmap) {
                    // The pipeline's bitmap is released after this call, so the scaled copies are kept.
                    final Bitmap art = BitmapUtils.scaleBitmap(bitmap, mMaxSize, mMaxSize);
                    emitter.onSuccess(new AlbumArt(uri, art, BitmapUtils.scaleBitmap(bitmap, ICON_SIZE, ICON_SIZE)));
                }

                @Override
                protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> source) {
                    // tryOnError drops the failure when the emitter is already disposed, instead
                    // of routing it to the global error handler.
                    emitter.tryOnError(source.getFailureCause());
                }
            }, CallerThreadExecutor.getInstance());
        });
    }

    /**
     * The returned ArtUri clamps every request to mMaxSize: with mMaxSize 600, getUri(1000) asks
     * the client for 600, and getUri(300) asks for 300.
     */
    @NonNull
    @Override
    public Maybe<ArtUri> getAlbumArtUri(@Nullable String artist, @Nullable String title, @Nullable String album) {
        // The first client that knows the song wins; a failing client counts as one that does not.
        return Observable.fromIterable(mClients)
                .concatMapMaybe(client -> client.getArtUri(artist, title, album).onErrorComplete())
                .firstElement()
                .map(artUri -> maxDim -> artUri.getUri(Math.min(maxDim, mMaxSize)));
    }
}
