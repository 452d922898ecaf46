/*
 * Starts the main screen on a catalogue with two categories, two ringtones and one ad, then checks
 * what the screen shows. It checks the ringtone rows with their category names, the ad in the list
 * header with its icon loaded, the categories in the drawer, and the drawer opening from the home
 * button. Each check waits on the main looper, because the data arrives after launch.
 */
package com.telvarix.ethiopian_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.RingServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private RingServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startShowsTheServersRingtonesAdAndCategories() throws Exception {
        // The ringtones refer to categories 7 and 8 by id, and each row's category name comes from
        // these cat lines.
        server = Host.serve("cat\t7\tOromo\ncat\t8\tAmhara\n"
                + Host.ring("5", "Shashemene", "Oromo song", "7") + Host.ring("6", "Gonder", "Amhara song", "8")
                + "ad\t9\tRadio Addis\tLive radio\tfiles/modern.wav\t7\t2026-12-01\t{server}pictures/modern.png\thttps://radio.example.org/\t#FFFFFF\t#000000\n");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // instance() returns the activity that was just created.
        assertSame(activity, MainActivity.instance());
        Host.waitForList(activity);
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        // The ad header is added after the list loads, so the test waits on the header count
        // rather than on the refresh ending.
        Host.idleUntil(() -> list.getHeaderViewsCount() == 1);

        // Position 0 is the ad header, so ringtone rows start at position 1.
        assertEquals("Shashemene", ((RingListClass) list.getItemAtPosition(1)).title);
        assertEquals("Gonder", ((RingListClass) list.getItemAtPosition(2)).title);
        // Category id 8 has been turned into its name from the matching cat line.
        assertEquals("Amhara", ((RingListClass) list.getItemAtPosition(2)).categoryName);
        assertEquals(4, list.getCount()); // ad header, two rows, footer
        assertEquals("Radio Addis", ((TextView) activity.findViewById(R.id.textViewAdTitle)).getText().toString());
        ImageView adIcon = (ImageView) activity.findViewById(R.id.imageViewAD);
        // The icon arrives after the header text is set, and it counts as shown once it is a
        // BitmapDrawable with a bitmap.
        Host.idleUntil(() -> Host.showsBitmap(adIcon));

        ListView drawer = (ListView) activity.findViewById(R.id.nav_listView);
        // Categories are read from drawer positions 1 and 2 once they have arrived.
        Host.idleUntil(() -> drawer.getItemAtPosition(1) instanceof NavListClass);
        assertEquals("Oromo", ((NavListClass) drawer.getItemAtPosition(1)).title);
        assertEquals("Amhara", ((NavListClass) drawer.getItemAtPosition(2)).title);

        // The home button in the action bar opens the drawer from the start edge.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The drawer slides as frames are drawn: the host draws them while its clock goes on.
        Host.idleUntil(() -> {
            drawerLayout.computeScroll();
            return drawerLayout.isDrawerOpen(GravityCompat.START);
        });
    }
}
