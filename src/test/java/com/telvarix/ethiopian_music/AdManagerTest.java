/*
 * Checks the ad header that the ringtone list shows above its rows: its title, message, colours
 * and picture, and what a tap does for each kind of ad. Each case starts a fresh server and a
 * fresh launch through adHeader.
 */
package com.telvarix.ethiopian_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.RingServer;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private RingServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Launches against a catalogue with one ringtone and the ad, and returns the ad header.
     */
    private View adHeader(String ad) throws Exception {
        // A second call in the same test stops the previous server first, because stopServer only
        // stops the last one.
        if (server != null) {
            server.stop();
        }
        // The ad argument ends the ad line, so each case varies only its last fields: picture,
        // target, text colour, background colour and, optionally, a package name.
        server = Host.serve("cat\t1\tFirst\n" + Host.ring("1", "Song", "one", "1")
                + "ad\t9\tRadio Addis\tLive radio\tfiles/modern.wav\t1\t2026-12-01\t" + ad + "\n");
        MainActivity activity = Host.launch();
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        // Waits until the ad has arrived and become the list's single header.
        Host.idleUntil(() -> shadowOf(list).getHeaderViews().size() == 1);
        return shadowOf(list).getHeaderViews().get(0);
    }

    @Test
    public void adHeaderShowsTheAdAndOpensItsLinkStorePageOrDownload() throws Exception {
        // The third field sets the title's text colour and the fourth sets the header background,
        // as the asserts below check.
        View header = adHeader("{server}pictures/modern.png\thttps://radio.example.org/\t#FFFF00\t#000080");
        TextView title = (TextView) header.findViewById(R.id.textViewAdTitle);
        assertEquals("Radio Addis", title.getText().toString());
        assertEquals("Live radio", ((TextView) header.findViewById(R.id.textViewAdMessage)).getText().toString());
        assertEquals(Color.parseColor("#FFFF00"), title.getCurrentTextColor());
        assertEquals(Color.parseColor("#000080"), ((ColorDrawable) header.getBackground()).getColor());
        Host.idleUntil(() -> Host.showsBitmap((ImageView) header.findViewById(R.id.imageViewAD)));
        // A web address as the target is opened with ACTION_VIEW.
        header.performClick();
        Intent link = shadowOf(MainActivity.instance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://radio.example.org/", link.getDataString());

        // With a fifth field, the tap opens the store page for that package instead of the link.
        adHeader("{server}pictures/modern.png\thttps://radio.example.org/\t#FFFFFF\t#000000\torg.example.radio").performClick();
        assertEquals("market://details?id=org.example.radio", shadowOf(MainActivity.instance()).getNextStartedActivity().getDataString());

        // When the target is a file path, the tap opens the download dialog titled with the ad's
        // title. The picture path without the server prefix still loads.
        View downloadAd = adHeader("pictures/modern.png\tfiles/modern.wav\t#FFFFFF\t#000000");
        Host.idleUntil(() -> Host.showsBitmap((ImageView) downloadAd.findViewById(R.id.imageViewAD)));
        downloadAd.performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel));
        assertEquals("Radio Addis", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewRingtoneTitle)).getText().toString());
    }
}
