/*
 * Keeps a cache of media metadata keyed by media id and passes the current item's metadata to a
 * listener. When a notified item has a title but lacks an art field, album art is looked up in the
 * background and an enriched copy replaces the cached entry. A live-song stream, subscribed from
 * construction on, refreshes cached live entries and re-notifies while the last notified item is
 * live. init fills the cache, shutdown drops the cache and pending art loads, and destroy also
 * drops the live-song subscription and its cached song.
 */
package ru.vellanix.apps.ultima.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

import ru.vellanix.apps.ultima.providers.art.AlbumArt;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.livebroadcastsong.LiveBroadcastSongObserver;
import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.core.util.rxjava.RxObserver;

import static ru.vellanix.core.util.Assertions.throwIfNull;

/**
 * Хранение, обработка метаданных через кеш.
 */
final class MetadataHelper {

    /**
     * The listener receives null both from notifyNoMetadata and from notifyMetadata with an id
     * that is not cached.
     */
    interface MetadataLitener {
        void onMetadataChanged(@Nullable MediaMetadataCompat metadata);
    }

    private final Context mContext;
    private final ArtManager mArtManager;
    private final MetadataLitener mListener;

    private final Map<String, MediaMetadataCompat> mMetadataMap = new ArrayMap<>();

    /**
     * Holds only pending art loads; every new notification clears it, so a late art result for an
     * earlier item cannot reach the listener.
     */
    private final CompositeDisposable mMetadataSubscription = new CompositeDisposable();

    /**
     * Last value passed to the listener; the live-song handler checks it to decide whether to
     * notify again.
     */
    private MediaMetadataCompat mLastNotificationMetadata;

    private final Flowable<MediaMetadataCompat> mLiveSongMetadataSource;
    private final CompositeDisposable mLiveSongSubscription = new CompositeDisposable();
    /**
     * Latest live song received; shutdown keeps it so that a later init can put it back into the
     * cache.
     */
    private MediaMetadataCompat mLiveSongCachedMetadata;

    public MetadataHelper(@NonNull Context context, @NonNull ArtManager artManager, @NonNull MetadataLitener listener) {
        throwIfNull(context, artManager, listener);
        mContext = context;
        mArtManager = artManager;
        mListener = listener;
        // The filter removes the NO_METADATA marker, so only real song data reaches
        // onLiveSongMetadataReceived.
        mLiveSongMetadataSource = LiveBroadcastSongObserver.asFlowable(context, true, true)
                .filter(metadata -> metadata != LiveBroadcastSongObserver.NO_METADATA);

        subscribeLiveSongMetadata();
    }

    /**
     * The cached live song replaces an entry only when the new map already has its id; for
     * example, map {a, live1} with a cached song for live1 ends with the cached song under live1,
     * while a map without live1 gains nothing.
     */
    public void init(@Nullable Map<String, MediaMetadataCompat> metadataMap) {
        mMetadataMap.clear();
        if (metadataMap != null) {
            mMetadataMap.putAll(metadataMap);
        }
        if (mLiveSongCachedMetadata != null) {
            final MediaDescriptionCompat description = mLiveSongCachedMetadata.getDescription();
            final String mediaId = description.getMediaId();
            if (mMetadataMap.containsKey(mediaId)) {
                mMetadataMap.put(mediaId, mLiveSongCachedMetadata);
            }
        }
        // Clearing before subscribing leaves exactly one live-song subscription after each init.
        cancelLiveSongSubscription();
        subscribeLiveSongMetadata();
    }

    /**
     * The live-song subscription and cached live song survive here; only destroy removes them.
     */
    public void shutdown() {
        mMetadataMap.clear();
        cancelMetadataSubscription();
        mLastNotificationMetadata = null;
    }

    public void destroy() {
        shutdown();

        mLiveSongCachedMetadata = null;
        cancelLiveSongSubscription();
    }

    public void notifyMetadata(@NonNull String mediaId) {
        throwIfNull(mediaId);
        MediaMetadataCompat metadata = mMetadataMap.get(mediaId);
        notifyMetadataChanged(metadata);
    }

    public void notifyNoMetadata() {
        notifyMetadataChanged(null);
    }


    /**
     * Pending art is cancelled before the listener is called so an older load cannot follow the
     * new value; the listener first gets the metadata as is, and art is loaded only when the title
     * key is present and at least one art key is missing.
     */
    private void notifyMetadataChanged(@Nullable MediaMetadataCompat metadata) {
        cancelMetadataSubscription();
        mListener.onMetadataChanged(metadata);
        mLastNotificationMetadata = metadata;
        if (metadata != null) {
            final boolean hasTitle = hasTitle(metadata);
            final boolean hasArt = hasArt(metadata);
            if (hasTitle && !hasArt) {
                loadArt(metadata);
            }
        }
    }

    private void storeMetadataAndNotify(@NonNull MediaMetadataCompat metadata) {
        final String mediaId = metadata.getDescription().getMediaId();
        mMetadataMap.put(mediaId, metadata);
        notifyMetadataChanged(metadata);
    }

    /**
     * Ids that fail isLive are ignored; an update with the same title and subtitle as the cached
     * entry is also ignored, so repeated player metadata starts no new art lookup.
     */
    public void onMetadataChangedByPlayer(@NonNull MediaMetadataCompat metadataCompat) {
        final String mediaId = metadataCompat.getDescription().getMediaId();
        if (MusicContentHelper.isLive(mediaId)) {
            final MediaMetadataCompat oldMetadata = mMetadataMap.get(mediaId);
            final MediaDescriptionCompat oldDescription = oldMetadata == null ? null : oldMetadata.getDescription();
            final MediaDescriptionCompat newDescription = metadataCompat.getDescription();
            if (oldDescription == null || isSongChanged(oldDescription, newDescription)) {
                storeMetadataAndNotify(metadataCompat);
                // The values this stream emits are ignored; updates reach this class only through
                // the subscription made in subscribeLiveSongMetadata.
                scheduleLiveSongMetadataUpdate();
            }
        }
    }

    private void scheduleLiveSongMetadataUpdate() {
        LiveBroadcastSongObserver.asFlowable(mContext,false, true)
                .subscribe(RxObserver::ignore, RxObserver::ignore);
    }

    /**
     * Returns null for an id that is not cached.
     */
    @Nullable
    public MediaMetadataCompat getMetadata(@NonNull String mediaId) {
        throwIfNull(mediaId);
        return mMetadataMap.get(mediaId);
    }


    /**
     * An explicit art URI is used when present; otherwise artist falls back from ARTIST to
     * ALBUM_ARTIST to the description subtitle, and title from TITLE to the description title. For
     * example, empty ARTIST and ALBUM_ARTIST "X" give artist "X".
     */
    private void loadArt(@NonNull MediaMetadataCompat metadata) {
        final Maybe<AlbumArt> albumArtSource;
        String artUriStr = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        if (TextUtils.isEmpty(artUriStr)) {
            String artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
            if (TextUtils.isEmpty(artist)) {
                artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST);
                if (TextUtils.isEmpty(artist)) {
                    CharSequence subtitle = metadata.getDescription().getSubtitle();
                    artist = subtitle == null ? null : subtitle.toString();
                }
            }

            String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            if (TextUtils.isEmpty(title)) {
                CharSequence descriptionTitle = metadata.getDescription().getTitle();
                title = descriptionTitle == null ? null : descriptionTitle.toString();
            }
            String album = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);

            boolean hasSomeData = !TextUtils.isEmpty(artist) || !TextUtils.isEmpty(title) || !TextUtils.isEmpty(album);

            // With artist, title and album all empty, the empty Maybe completes without a value,
            // so nothing is stored or notified.
            albumArtSource = hasSomeData ? mArtManager.getAlbumArt(artist, title, album) : Maybe.empty();
        } else {
            Uri artUri = Uri.parse(artUriStr);
            albumArtSource = mArtManager.getAlbumArt(artUri).toMaybe();

        }

        // The lookup runs on the io scheduler and its result is delivered on the main thread;
        // errors are only logged and leave the cache unchanged.
        Disposable subscription = albumArtSource
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createArtLoadedCallback(metadata), SafeLog::log);

        // Adding the load to the composite lets the next notification, or shutdown, cancel it.
        mMetadataSubscription.add(subscription);
    }

    /**
     * The callback stores the enriched copy under the same id and tells the listener without a
     * further load, so art fields the lookup left null do not start the lookup again.
     */
    private Consumer<AlbumArt> createArtLoadedCallback(@NonNull MediaMetadataCompat metadata) {
        throwIfNull(metadata);
        return (AlbumArt albumArt) -> {
            final MediaMetadataCompat updated = addArt(metadata, albumArt.getUri(), albumArt.getArt(), albumArt.getIcon());
            mMetadataMap.put(updated.getDescription().getMediaId(), updated);
            mListener.onMetadataChanged(updated);
            mLastNotificationMetadata = updated;
        };
    }

    /**
     * clear, unlike dispose, keeps the composite usable for later loads.
     */
    private void cancelMetadataSubscription() {
        mMetadataSubscription.clear();
    }

    private void subscribeLiveSongMetadata() {
        final Disposable subscription =  mLiveSongMetadataSource
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLiveSongMetadataReceived, SafeLog::log);

        mLiveSongSubscription.add(subscription);
    }

    /**
     * The latest song is always recorded, but the cache changes only when the song is new or
     * differs; the listener is told only when the last notified id passes isLive, even if that id
     * differs from this song's id.
     */
    private void onLiveSongMetadataReceived(@NonNull MediaMetadataCompat metadata) {
        mLiveSongCachedMetadata = metadata;
        final String mediaId = metadata.getDescription().getMediaId();
        final MediaMetadataCompat oldMetadata = mMetadataMap.get(mediaId);
        final MediaDescriptionCompat description = oldMetadata == null ? null : oldMetadata.getDescription();
        boolean needUpdate = description == null
                || isSongChanged(description, metadata.getDescription());

        if (needUpdate) {
            mMetadataMap.put(mediaId, metadata);
            if (mLastNotificationMetadata != null && MusicContentHelper.isLive(mLastNotificationMetadata.getDescription().getMediaId())) {
                notifyMetadataChanged(metadata);
            }
        }
    }

    /**
     * clear rather than dispose, so init can subscribe again afterwards.
     */
    private void cancelLiveSongSubscription() {
        mLiveSongSubscription.clear();
    }


    /**
     * Проверяет, есть ли у метаданных все элементы, отображаемые в уведомлении.
     *
     * @param metadata Метаданные.
     * @return True, если да.
     */
    private static boolean hasArt(@NonNull MediaMetadataCompat metadata) {
        // Requires all three keys; missing any one of them makes notifyMetadataChanged start an
        // art load.
        throwIfNull(metadata);
        return metadata.containsKey(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)
                && metadata.containsKey(MediaMetadataCompat.METADATA_KEY_ALBUM_ART)
                && metadata.containsKey(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON);
    }

    /**
     * Проверяет наличие заголовка в метаданных.
     *
     * @param metadata Метаданные.
     * @return True, если да.
     */
    private static boolean hasTitle(@NonNull MediaMetadataCompat metadata) {
        throwIfNull(metadata);
        // Only the key's presence is checked, so an empty title still counts.
        return metadata.containsKey(MediaMetadataCompat.METADATA_KEY_TITLE);
    }


    /**
     * The title is compared first and the subtitle only if the titles match; TextUtils.equals
     * treats two nulls as equal. For example, title "Song" on both with subtitles "A" and "B"
     * counts as changed.
     */
    private static boolean isSongChanged(@NonNull MediaDescriptionCompat oldDesc, @NonNull MediaDescriptionCompat newDesc) {
        CharSequence oldTitle = oldDesc.getTitle();
        CharSequence newTitle = newDesc.getTitle();
        boolean changed = !TextUtils.equals(oldTitle, newTitle);
        if (!changed) {
            CharSequence oldSubTitle = oldDesc.getSubtitle();
            CharSequence newSubtitle = newDesc.getSubtitle();
            changed = !TextUtils.equals(oldSubTitle, newSubtitle);
        }
        return changed;
    }


    /**
     * Добавляет иконки в метаданные.
     *
     * @param metadata   Исходные метаданные.
     * @param artUri     URI аватара.
     * @param art        Аватар.
     * @param bigArtIcon Иконка.
     * @return Новые метаданные с добавленными иконками.
     */
    @NonNull
    private static MediaMetadataCompat addArt(@NonNull MediaMetadataCompat metadata, @Nullable Uri artUri, @Nullable Bitmap art, @Nullable Bitmap bigArtIcon) {
        throwIfNull(metadata);
        // The builder starts from a copy of every existing field, and a null argument leaves the
        // matching field as it was.
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(metadata);
        if (artUri != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artUri.toString());
        }

        if (art != null) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art);
        }

        if (bigArtIcon != null) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bigArtIcon);
        }
        return builder.build();
    }
}
