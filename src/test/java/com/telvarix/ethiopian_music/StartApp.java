package com.telvarix.ethiopian_music;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.wooplr.spotlight.SpotlightView;

import java.io.FileOutputStream;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.RingServer;

/**
 * The start, not a test: launches MainActivity under Robolectric as a device would, against the
 * server stand-in with a catalogue (-Dcatalogue, default the sample) or against a server address
 * (-Dserver), prints the rows and drawer entries shown and saves a screenshot (-Dscreenshot).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        RingServer server = null;
        String address = System.getProperty("server", "");
        if (address.isEmpty()) {
            server = Host.serve(Path.of(System.getProperty("catalogue", "stubs/sample/catalogue.tsv")));
        } else {
            Config.DOMAIN_URL = address;
        }
        // The device's media decoder: every source is one second long.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        System.out.println("App pointed at " + Config.DOMAIN_URL);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // waitForList returns once the swipe-refresh spinner stops, after the first page has
        // loaded or failed. idleFor then keeps the looper running for 1.5 s, for answers that
        // leave nothing to wait on.
        Host.waitForList(activity);
        Host.idleFor(1500);

        View decor = activity.getWindow().getDecorView();
        print("Ringtones shown", ((ListView) activity.findViewById(R.id.list_view)).getAdapter());
        print("Drawer entries", ((ListView) activity.findViewById(R.id.nav_listView)).getAdapter());
        System.out.println("Error overlay shown: " + (activity.findViewById(R.id.relativeLayoutError).getVisibility() == View.VISIBLE));
        // find walks the decor view tree depth first and returns the first SpotlightView, or null
        // when no tip was shown.
        View tip = Host.find(decor, SpotlightView.class);
        if (tip != null) {
            // The user taps the first-use tip away, which also taps what it points at.
            tip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            tip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
            // Gives the click on the tip's target half a second of looper time to take effect
            // before the window is drawn.
            Host.idleFor(500);
            System.out.println("First-use tip shown and tapped away");
        }

        // NATIVE graphics mode makes draw render real pixels at the size the decor view was laid
        // out to.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String file = System.getProperty("screenshot", "target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot saved to " + file);
        if (server != null) {
            server.stop();
        }
    }

    private static void print(String heading, ListAdapter adapter) {
        System.out.println(heading + ":");
        // The null check skips a list with no adapter set. Items of any other type are passed over
        // without printing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof RingListClass) {
                System.out.println("  " + ((RingListClass) item).title + " - " + ((RingListClass) item).description);
            } else if (item instanceof NavListClass) {
                System.out.println("  " + ((NavListClass) item).title);
            }
        }
    }
}
