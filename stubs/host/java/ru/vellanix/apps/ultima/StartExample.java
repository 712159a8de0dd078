/*
 * The start: runs the app under Robolectric (its host here) from the launcher intent, with the host's
 * part and the radio-toolkit and iTunes stand-ins, lets it run a few seconds, prints what the player screen shows and
 * writes a picture of it to target/player-screen.png. Run by ./start.
 */
package ru.vellanix.apps.ultima;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.view.SimpleDraweeView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import ru.vellanix.apps.ultima.host.Host;
import ru.vellanix.apps.ultima.host.ITunesServer;
import ru.vellanix.apps.ultima.host.Loopers;
import ru.vellanix.apps.ultima.host.RadioToolkitServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class StartExample {

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        try (RadioToolkitServer server = new RadioToolkitServer(RadioToolkitServer.PORT, Paths.get("stubs/data/playlist.json"));
             ITunesServer itunes = new ITunesServer(Paths.get("stubs/data/itunes.json"), Paths.get("stubs/itunes-stub.p12"),
                     "stubpass".toCharArray())) {
            final Host host = Host.start(app);
            final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            final Class<? extends Activity> activityClass =
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            final ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, launcher).setup();
            Loopers.runFor(5_000);

            final Activity activity = controller.get();
            final RecyclerView list = activity.findViewById(R.id.playlist_recycler_view);
            Loopers.runUntil("every row's art", () -> {
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (!((SimpleDraweeView) list.getChildAt(i).findViewById(R.id.playlist_item_art)).getHierarchy().hasImage()) {
                        return false;
                    }
                }
                return true;
            }, 20_000);
            // Fresco fades an image in from its first draw: draw once, let the fade run, then draw the picture.
            final View decor = activity.getWindow().getDecorView();
            draw(decor);
            Loopers.runFor(1_000);
            final Toolbar toolbar = activity.findViewById(R.id.toolbar);
            System.out.println("Toolbar title: " + toolbar.getTitle());
            final SimpleDraweeView art = activity.findViewById(R.id.image);
            System.out.println("Song art: " + (art.getHierarchy().hasImage() ? "shown" : "none"));
            System.out.println("Play button: " + (activity.findViewById(R.id.play_button).isActivated() ? "playing" : "paused"));
            System.out.println("Recently played:");
            for (int i = 0; i < list.getChildCount(); i++) {
                final View row = list.getChildAt(i);
                System.out.println("  " + text(row, R.id.playlist_item_time) + "  " + text(row, R.id.playlist_item_subtitle)
                        + " - " + text(row, R.id.playlist_item_title) + (row.isActivated() ? "  (on air)" : ""));
            }
            write(draw(decor), "target/player-screen.png");
            controller.pause().stop().destroy();
            host.stop();
        }
    }

    private static String text(View row, int id) {
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }

    private static Bitmap draw(View view) {
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void write(Bitmap bitmap, String path) throws Exception {
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + path);
    }
}
