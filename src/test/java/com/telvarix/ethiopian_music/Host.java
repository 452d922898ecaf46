package com.telvarix.ethiopian_music;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import server.RingServer;

/**
 * The host's part in tests and the start: the server stand-in, and the main looper run while the
 * app's requests are under way.
 */
final class Host {
    private Host() {
    }

    /**
     * Starts the server stand-in on a free loopback port with the catalogue, and points the app at it.
     */
    static RingServer serve(Path catalogue) throws Exception {
        RingServer server = new RingServer(catalogue);
        Config.DOMAIN_URL = server.start(0);
        return server;
    }

    /**
     * Serves a catalogue the test writes, beside copies of the sample's sound and picture files.
     */
    static RingServer serve(String catalogueText) throws Exception {
        Path folder = Files.createTempDirectory("catalogue");
        for (String name : new String[]{"files/modern.wav", "pictures/modern.png"}) {
            Files.createDirectories(folder.resolve(name).getParent());
            Files.copy(Path.of("stubs/sample", name), folder.resolve(name));
        }
        Path catalogue = folder.resolve("catalogue.tsv");
        Files.write(catalogue, catalogueText.getBytes(StandardCharsets.UTF_8));
        return serve(catalogue);
    }

    /**
     * Runs the main looper, its clock going on as the device's would, until the condition holds
     * (Volley answers on it from its own threads).
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            tick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper for a while, for answers that change nothing the caller can wait on.
     */
    static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            tick();
        }
    }

    private static void tick() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * Sends a request to the server stand-in as the app would (a form body makes it a POST) and
     * returns the answer.
     */
    static String request(String path, String form) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(Config.DOMAIN_URL + path).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * A catalogue line for a ringtone with its sound and picture files (see RingServer).
     */
    static String ring(String id, String title, String description, String categoryId) {
        return "ring\t" + id + "\t" + title + "\t" + description + "\tfiles/modern.wav\t" + categoryId
                + "\t2026-12-01 10:00\tpictures/modern.png\n";
    }

    /**
     * The first view of the type in the tree, or null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The user scrolls the list to its end and lets go.
     */
    static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    static boolean showsBitmap(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    /**
     * Starts MainActivity and waits for its first page, loaded or failed.
     */
    static MainActivity launch() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitForList(activity);
        return activity;
    }

    static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void waitForList(MainActivity activity) throws InterruptedException {
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout);
        idleUntil(() -> !refresh.isRefreshing());
    }
}
