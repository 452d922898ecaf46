package com.telvarix.ethiopian_music;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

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

    static RingServer serve(String catalogueText) throws Exception {
        Path catalogue = Files.createTempFile("catalogue", ".tsv");
        Files.write(catalogue, catalogueText.getBytes(StandardCharsets.UTF_8));
        return serve(catalogue);
    }

    /**
     * Runs the main looper until the condition holds (Volley answers on it from its own threads).
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper for a while, for answers that change nothing the caller can wait on.
     */
    static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static void waitForList(MainActivity activity) throws InterruptedException {
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout);
        idleUntil(() -> !refresh.isRefreshing());
    }
}
