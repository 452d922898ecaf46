/*
 * Checks the main ringtone list's paging, refresh, error retries, search and row pictures against
 * a local RingServer. The server holds twelve ringtones in one category and one in another. The
 * list shows ten rows a page, so the second page brings the count to 13 and a third scroll finds
 * nothing more. Row counts leave out the list's header and footer views, and rows are addressed
 * after the headers. The failure tests stop the server and restart it on the same port, read back
 * from Config.DOMAIN_URL, so the address the app already holds reaches it again.
 */
package com.telvarix.ethiopian_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DataSetObserver;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.toolbox.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import server.RingServer;

@RunWith(RobolectricTestRunner.class)
public class ListMainTest {
    private RingServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Twelve ringtones titled "<word> n" in category 1, then one more in category 2.
     */
    private static String catalogue(String word) {
        StringBuilder text = new StringBuilder("cat\t1\tFirst\ncat\t2\tSecond\n");
        for (int i = 1; i <= 12; i++) {
            text.append(Host.ring(String.valueOf(i), word + " " + i, "number " + i, "1"));
        }
        // Ringtone 13 comes last, so on the second page it is row 12, counting from zero.
        return text.append(Host.ring("13", "Other", "in the second category", "2")).toString();
    }

    private static int rows(ListView list) {
        // The list's adapter wraps the ringtone adapter with header and footer views, so both are
        // subtracted. For example, one header, ten rows and a footer give 12 - 1 - 1 = 10.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static RingListClass row(ListView list, int index) {
        // Row indexes count from zero and skip the header views.
        return (RingListClass) list.getItemAtPosition(list.getHeaderViewsCount() + index);
    }

    @Test
    public void pagesOnScrollUntilNoMoreAndRefreshReloadsTheFirstPage() throws Exception {
        server = Host.serve(catalogue("Song"));
        MainActivity activity = Host.launch();
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        // Only the first page of ten arrives at launch.
        assertEquals(10, rows(list));

        Host.scrollToEnd(list);
        // The second page holds the remaining three ringtones: 10 + 3 = 13.
        Host.idleUntil(() -> rows(list) == 13);
        assertEquals("Other", row(list, 12).title);

        Host.scrollToEnd(list);
        // A scroll past the last page adds no rows and shows the no_more_ringtone toast instead.
        Host.idleUntil(() -> activity.getString(R.string.no_more_ringtone).equals(Host.latestToast()));
        assertEquals(13, rows(list));

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // A refresh replaces the list with the first page rather than adding to it.
        Host.idleUntil(() -> rows(list) == 10);
        assertEquals("Song 1", row(list, 0).title);
    }

    @Test
    public void firstLoadFailureShowsTheErrorOverlayWhoseRetryLoadsOnceTheServerIsBack() throws Exception {
        server = Host.serve(catalogue("Song"));
        // The regex keeps the digits between the last colon and the trailing slash, so an address
        // ending in :40123/ gives 40123.
        int port = Integer.parseInt(Config.DOMAIN_URL.replaceAll(".*:(\\d+)/", "$1"));
        // The server is stopped before launch, so the first page load fails.
        server.stop();
        MainActivity activity = Host.launch();
        View overlay = activity.findViewById(R.id.relativeLayoutError);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        server.start(port);
        activity.findViewById(R.id.textViewRetryButton).performClick();
        // The overlay hides as soon as retry is tapped, before any answer arrives.
        assertEquals(View.GONE, overlay.getVisibility());
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        // Waiting for an adapter covers the case where the failed first load set none.
        Host.idleUntil(() -> list.getAdapter() != null);
        assertEquals(10, rows(list));
    }

    @Test
    public void failedLaterPageShowsTheFooterRetryWhichLoadsIt() throws Exception {
        server = Host.serve(catalogue("Song"));
        int port = Integer.parseInt(Config.DOMAIN_URL.replaceAll(".*:(\\d+)/", "$1"));
        MainActivity activity = Host.launch();
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        // The server is stopped after the first page, so only the second page's request fails.
        server.stop();

        Host.scrollToEnd(list);
        View footerRetry = activity.findViewById(R.id.relativeLayoutFooterRetry);
        Host.idleUntil(() -> footerRetry.getVisibility() == View.VISIBLE);

        server.start(port);
        footerRetry.performClick();
        Host.idleUntil(() -> rows(list) == 13);
        // After a successful retry the footer retry is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, footerRetry.getVisibility());
    }

    @Test
    public void searchListsOnlyMatchesPagingWithTheSameTextAndSaysWhenNothingMatches() throws Exception {
        // Ringtone 20 is titled Slow but has beat in its description, so it can only match by
        // description. Ringtone 13, Other, matches on nothing.
        server = Host.serve(catalogue("Beat") + Host.ring("20", "Slow", "a beat in the description", "2"));
        MainActivity activity = Host.launch();
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        SearchView search = Host.find(activity.getWindow().getDecorView(), SearchView.class);

        // Lower-case beat still finds the titles Beat 1 to 12, so the match ignores case.
        search.setQuery("beat", true);
        Host.idleUntil(() -> rows(list) == 10 && row(list, 0).title.equals("Beat 1"));
        Host.scrollToEnd(list);
        // Paging keeps the query: the second page adds Beat 11, Beat 12 and Slow to reach 13, and
        // Other is left out.
        Host.idleUntil(() -> rows(list) == 13);
        assertEquals("Slow", row(list, 12).title);

        search.setQuery("nothing like it", true);
        // A query with no matches shows the result_not_found toast.
        Host.idleUntil(() -> activity.getString(R.string.result_not_found).equals(Host.latestToast()));
    }

    @Test
    public void aCachedRowPictureShowsAtOnceWithoutRedrawingTheList() throws Exception {
        server = Host.serve(catalogue("Song"));
        MainActivity activity = Host.launch();
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        RingListAdapter adapter = (RingListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        ImageLoader images = AppSingleton.getInstance(activity).getImageLoader();
        // Every row has the same picture, so once its address is in the ImageLoader cache, keyed
        // with a 0 by 0 size, any row can use it.
        Host.idleUntil(() -> images.isCached(Config.DOMAIN_URL + "pictures/modern.png", 0, 0));
        // Lets settle any answers the test has no condition to wait on, before redraws are
        // counted.
        Host.idleFor(300);

        int[] redraws = {0};
        // The observer is registered only now, so it counts only changes caused by the getView
        // call below.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        // A null convertView makes the adapter build a fresh row, as it does for a row with no
        // view to reuse.
        ImageView picture = (ImageView) adapter.getView(0, null, list).findViewById(R.id.profile_image);
        // The row's picture is set from the cache within getView itself, not from the
        // R.drawable.ring resource.
        assertTrue(shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.ring);
        // The picture showed without any data-set change notice to the list.
        assertEquals(0, redraws[0]);
    }
}
