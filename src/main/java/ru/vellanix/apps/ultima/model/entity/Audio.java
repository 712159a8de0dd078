/*
 * Playlist track entity that Gson parses from JSON, that moves between components as a Parcelable,
 * and that is converted to MediaMetadataCompat for the media session. The media id and the
 * metadata are both computed on first request and then cached in fields. The parcel carries the
 * scalar fields but not the cached metadata.
 */
package ru.vellanix.apps.ultima.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaMetadataCompat;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import ru.vellanix.apps.ultima.player.MusicContentHelper;

@EqualsAndHashCode
@ToString
public final class Audio implements Parcelable {

    private String mediaId;
    @Getter
    private long id;
    @SerializedName("audio_url")
    @Getter
    private String url;
    @SerializedName("audio_artist")
    @Getter
    private String artist;
    @SerializedName("audio_title")
    @Getter
    private String title;
    @Getter
    private long duration;
    @Getter
    private long createdAt;
    /**
     * Gson fills this from played_at, or from start_at when that is the key the JSON carries.
     */
    @SerializedName(value = "played_at", alternate = {"start_at"})
    @Getter
    private long playedAt;
    /**
     * Transient, so Gson neither reads nor writes it; it serves as a cache that getMediaMetadata
     * fills.
     */
    private transient MediaMetadataCompat metadata;
    @Getter
    private long serverTime;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so changing either side
     * alone misaligns every later value.
     */
    private Audio(Parcel in) {
        mediaId = in.readString();
        id = in.readLong();
        url = in.readString();
        artist = in.readString();
        title = in.readString();
        duration = in.readLong();
        createdAt = in.readLong();
        playedAt = in.readLong();
    }

    @NonNull
    public String getMediaId() {
        // Created on first use from this object's content and stored, so later calls and the
        // parcel reuse the same id.
        if (mediaId == null) {
            mediaId = MusicContentHelper.createMediaId(this);
        }
        return mediaId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mediaId);
        dest.writeLong(id);
        dest.writeString(url);
        dest.writeString(artist);
        dest.writeString(title);
        dest.writeLong(duration);
        dest.writeLong(createdAt);
        dest.writeLong(playedAt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    public MediaMetadataCompat getMediaMetadata() {
        // Cached after the first build, so repeated calls skip rebuilding the metadata.
        if (metadata == null) {
            metadata = toMediaMetadataBuilder().build();
        }
        return metadata;
    }

    @NonNull
    public MediaMetadataCompat.Builder toMediaMetadataBuilder() {
        // duration is held in seconds and converted for the metadata key, which expects
        // milliseconds: 215 becomes 215000.
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, url) /*URI, из которого можно воспроизвести медиаконтент. */
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, getMediaId())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, TimeUnit.SECONDS.toMillis(duration));

        // Zero or negative means there is no creation time, so the year and date keys are left
        // out.
        if (createdAt > 0) {
            /*createdAt приходит в сек*/
            final long millis = TimeUnit.SECONDS.toMillis(createdAt);
            final Calendar calendar = Calendar.getInstance();
            // The Calendar uses the default time zone, so the year and the formatted date follow
            // the device's local time.
            calendar.setTimeInMillis(millis);
            builder.putLong(/*Время, когда композиция была записана (4 цифры)*/
                    MediaMetadataCompat.METADATA_KEY_YEAR,
                    calendar.get(Calendar.YEAR));
            builder.putString(/*Дата, когда композиция была записана (формат ISO 8601)*/
                    MediaMetadataCompat.METADATA_KEY_DATE,
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(millis));
        }

        return builder;
    }

    public static final Parcelable.Creator<Audio> CREATOR = new Parcelable.Creator<Audio>() {
        public Audio createFromParcel(Parcel in) {
            return new Audio(in);
        }

        public Audio[] newArray(int size) {
            return new Audio[size];
        }
    };
}
