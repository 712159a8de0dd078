/*
 * Turns a track into share text by joining its subtitle and title and inserting the result into a
 * string-resource template. When there is nothing to name, it falls back to a shorter template.
 */
package ru.vellanix.apps.ultima.providers.sharedtext;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.model.entity.Track;
import ru.vellanix.core.util.Assertions;

public final class UltimaSharedTextProvider implements SharedTextProvider {
    private final Context mContext;

    public UltimaSharedTextProvider(@NonNull Context context) {
        Assertions.throwIfNull(context);
        // Only the application context is kept, so the provider can outlive an activity without
        // holding it.
        mContext = context.getApplicationContext();
    }

    @NonNull
    @Override
    public String getText(@Nullable Track track) {
        StringBuilder sb = new StringBuilder();
        // A null track, the NO_TRACK sentinel, or a track with both fields empty leaves the
        // builder empty. Example: subtitle "A" and title "B" give "A - B", and title "B" alone
        // gives "B".
        if (track != null && track != Track.NO_TRACK && !(TextUtils.isEmpty(track.getTitle()) && TextUtils.isEmpty(track.getSubtitle()))) {
            if (!TextUtils.isEmpty(track.getSubtitle())) {
                sb.append(track.getSubtitle());
            }
            // " - " joins a non-empty subtitle and title; a title alone is shared by itself.
            if (!TextUtils.isEmpty(track.getTitle())) {
                sb.append(sb.length() > 0 ? " - " : "");
                sb.append(track.getTitle());
            }
        }
        String name = sb.toString();
        // An empty name selects share_template_short, which takes no argument; otherwise the name
        // fills share_template_full.
        if (TextUtils.isEmpty(name)) {
            return mContext.getString(R.string.share_template_short);
        } else {
            return mContext.getString(R.string.share_template_full, name);
        }
    }
}
