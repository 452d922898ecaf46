/*
 * Covers the navigation drawer of the main screen: its category list, category filtering of the
 * ringtone list, the buttons that open other screens, and the categories kept for the next start.
 * Categories are picked by building a drawer row and clicking it as a tap would, with drawer
 * positions offset by the header views. The first test's catalogue has twelve ringtones in
 * category 1, two in category 2 and none in category 3, so the expected row counts follow from
 * ten-row pages.
 */
package com.telvarix.ethiopian_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.RingServer;

@RunWith(RobolectricTestRunner.class)
public class NavClassTest {
    private RingServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private static void tapCategory(ListView drawer, int index) {
        int position = drawer.getHeaderViewsCount() + index;
        // The drawer adapter's own row view is passed, and the position also serves as the item
        // id.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
    }

    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * An empty list counts as all in the category.
     */
    private static boolean allInCategory(ListView list, String categoryId) {
        for (int i = 0; i < rows(list); i++) {
            if (!((RingListClass) list.getItemAtPosition(list.getHeaderViewsCount() + i)).categoryID.equals(categoryId)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void categoriesListTheirRingtonesKeepTheCategoryWhenPagingAndAreCachedForTheNextStart() throws Exception {
        // Category 3 gets no ringtones, for the New-mark check.
        StringBuilder catalogue = new StringBuilder("cat\t1\tFirst\ncat\t2\tSecond\ncat\t3\tEmpty\n");
        for (int i = 1; i <= 12; i++) {
            catalogue.append(Host.ring(String.valueOf(i), "Song " + i, "number " + i, "1"));
        }
        // Category 2 gets two ringtones, fewer than a page.
        catalogue.append(Host.ring("13", "Other", "second", "2")).append(Host.ring("14", "Another", "second", "2"));
        server = Host.serve(catalogue.toString());
        MainActivity activity = Host.launch();
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        ListView drawer = (ListView) activity.findViewById(R.id.nav_listView);
        Host.idleUntil(() -> drawer.getItemAtPosition(1) instanceof NavListClass);
        // A category with new ringtones is marked "New"; one with none is not.
        View marked = drawer.getAdapter().getView(drawer.getHeaderViewsCount(), null, drawer);
        assertEquals(View.VISIBLE, marked.findViewById(R.id.textViewNum).getVisibility());
        View plain = drawer.getAdapter().getView(drawer.getHeaderViewsCount() + 2, null, drawer);
        assertEquals(View.GONE, plain.findViewById(R.id.textViewNum).getVisibility());

        tapCategory(drawer, 1);
        // Choosing category 2 replaces the list with its two ringtones, Other first.
        Host.idleUntil(() -> rows(list) == 2);
        assertEquals("Other", ((RingListClass) list.getItemAtPosition(list.getHeaderViewsCount())).title);

        tapCategory(drawer, 0);
        // The first page shows ten of category 1's twelve ringtones.
        Host.idleUntil(() -> rows(list) == 10);
        Host.scrollToEnd(list);
        Host.idleUntil(() -> rows(list) == 12);
        // The second page stays in category 1: 10 + 2 = 12 rows, not the whole catalogue's 14.
        assertEquals(true, allInCategory(list, "1"));

        // The home button clears the category, so paging now reaches all 14 ringtones.
        activity.findViewById(R.id.linearButtonHome).performClick();
        Host.idleUntil(() -> rows(list) == 10);
        Host.scrollToEnd(list);
        Host.idleUntil(() -> rows(list) == 14);

        server.stop();
        // With the server stopped, the new activity's drawer still lists the categories, read at
        // once with no looper wait, so they were stored on the earlier start.
        MainActivity next = Robolectric.setupActivity(MainActivity.class);
        ListView cached = (ListView) next.findViewById(R.id.nav_listView);
        assertEquals("Second", ((NavListClass) cached.getItemAtPosition(2)).title);
    }

    @Test
    public void drawerButtonsOpenTheirScreensDialogAndStorePage() throws Exception {
        server = Host.serve("cat\t1\tFirst\n" + Host.ring("1", "Song", "one", "1"));
        MainActivity activity = Host.launch();
        Application application = RuntimeEnvironment.getApplication();

        activity.findViewById(R.id.linearButtonDownloads).performClick();
        // Without read storage permission, the button asks for it and explains with a toast
        // instead of opening the list.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("Please allow this permission to get downloaded ringtone list then try again", Host.latestToast());
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.linearButtonDownloads).performClick();
        // Once the permission is granted, the same button opens Downloads.
        assertEquals(Downloads.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.linearButtonTopDownlods).performClick();
        // Top downloads shows a dialog rather than starting an activity.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.button_ok));

        activity.findViewById(R.id.linearButtonAbout).performClick();
        assertEquals(About.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.linearButtonFeedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.linearButtonRate).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating opens the store page for the app's own package through a market URI.
        assertEquals("market://details?id=com.telvarix.ethiopian_music", rate.getDataString());
    }
}
