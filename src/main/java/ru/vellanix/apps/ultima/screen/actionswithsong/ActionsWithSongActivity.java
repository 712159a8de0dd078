/*
 * Reads the artist, song and URL from the launching intent, builds one display name from the first
 * two, and wires three buttons. The first opens the URL with ACTION_VIEW, the second copies the
 * name to the clipboard and shows a toast, and the third offers a share chooser of plain text. The
 * intent is read only in onCreate, so later intents don't refresh the screen.
 */
package ru.vellanix.apps.ultima.screen.actionswithsong;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.utils.ClipboardHelper;
import ru.vellanix.apps.ultima.utils.Utils;

/**
 * What can be done with a song: open it in iTunes, copy "artist - song", or share it.
 */
public final class ActionsWithSongActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actions_with_song);
        final Intent intent = getIntent();
        final String url = intent.getStringExtra(ActionsWithSongIntentFactory.EXTRA_URL);
        final String name = songName(intent.getStringExtra(ActionsWithSongIntentFactory.EXTRA_ARTIST),
                intent.getStringExtra(ActionsWithSongIntentFactory.EXTRA_SONG));

        ((TextView) findViewById(R.id.song_name)).setText(name);
        final View itunesButton = findViewById(R.id.itunes_button);
        // Only a null URL hides the button; an empty one still shows it.
        itunesButton.setVisibility(url == null ? View.GONE : View.VISIBLE);
        itunesButton.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
        findViewById(R.id.copy_button).setOnClickListener(v -> {
            // The name serves as both the clip's label and its text.
            ClipboardHelper.copyToClipboardIfExist(this, ClipData.newPlainText(name, name));
            Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
        });
        findViewById(R.id.share_button).setOnClickListener(v ->
                startActivity(Intent.createChooser(Utils.getSendPlainTextIntent(name), getString(R.string.share_title))));
    }

    /**
     * "artist - song", or the one of them that is known.
     */
    private static String songName(@Nullable String artist, @Nullable String song) {
        // For artist "A" and song "B" this gives "A - B", and "A" with an empty song gives "A". An
        // empty artist gives the song as it came, which may be null or empty.
        if (TextUtils.isEmpty(artist)) {
            return song;
        }
        return TextUtils.isEmpty(song) ? artist : artist + " - " + song;
    }
}
