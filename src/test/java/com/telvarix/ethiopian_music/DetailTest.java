/*
 * Drives the ringtone detail screen: opening it from a list row, its rating summary and paged
 * reviews, and posting a review through the sign-in, name and star dialogs. A server started per
 * test holds the ringtones and reviews. Host.idleUntil polls until each expected state appears.
 */
package com.telvarix.ethiopian_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.RingServer;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    private RingServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The user taps the list's row at the index; returns the intent that the tap started.
     */
    private static Intent tapRow(MainActivity activity, int index) {
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        // Header views such as an ad come first in the adapter, so the offset makes index count
        // ringtone rows only.
        int position = list.getHeaderViewsCount() + index;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static int reviews(Detail detail) {
        // Returning -1 separates a review list not yet loaded from one loaded empty, so a wait for
        // 0 cannot pass early.
        return detail.adapter == null ? -1 : detail.adapter.getCount();
    }

    @Test
    public void rowOpensDetailWithItsRingtoneRatingAndPagedReviews() throws Exception {
        server = Host.serve(Host.ring("1", "Tizita", "slow song", "1") + Host.ring("2", "Unrated", "new", "1"));
        // Even i gives 5 stars and odd i gives 4, six of each, so the average is (6×5 + 6×4) / 12
        // = 4.5 over 12 reviews.
        for (int i = 1; i <= 12; i++) {
            Host.request("post/review.php", "rid=1&name_=User" + i + "&comment=Comment" + i + "&stars=" + (i % 2 == 0 ? 5 : 4));
        }
        MainActivity activity = Host.launch();
        // Without write-storage permission, the first tap only asks for it and shows the toast.
        // The tap is repeated after the grant.
        tapRow(activity, 0);
        assertEquals("Please allow this permission to get downloaded ringtone list then try again", Host.latestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Detail detail = Robolectric.buildActivity(Detail.class, tapRow(activity, 0)).setup().get();
        assertEquals("Tizita", ((TextView) detail.findViewById(R.id.textViewRingtoneTitle)).getText().toString());
        assertEquals("slow song", ((TextView) detail.findViewById(R.id.textViewRingtoneDescription)).getText().toString());
        assertEquals("4.5", ((TextView) detail.findViewById(R.id.textViewAvgRate)).getText().toString());
        assertEquals("12", ((TextView) detail.findViewById(R.id.textViewTotalRate)).getText().toString());
        Host.idleUntil(() -> Host.showsBitmap((ImageView) detail.findViewById(R.id.imageViewRingtoneIcon)));
        // Reviews come newest first in pages of ten, so only User12 down to User3 load at first.
        // Scrolling to the end fetches the last two.
        Host.idleUntil(() -> reviews(detail) == 10);
        assertEquals("User12", ((ReviewClass) detail.adapter.getItem(0)).name);
        Host.scrollToEnd((ListView) detail.findViewById(R.id.listViewReview));
        Host.idleUntil(() -> reviews(detail) == 12);
        assertEquals("User1", ((ReviewClass) detail.adapter.getItem(11)).name);

        // The second ringtone has no reviews, so its rating bar is hidden.
        Detail unrated = Robolectric.buildActivity(Detail.class, tapRow(activity, 1)).setup().get();
        assertEquals(View.GONE, unrated.findViewById(R.id.relativeLayoutRateBar).getVisibility());
    }

    @Test
    public void reviewNeedsAnAccountAsksTheNameOnceAndIsPostedWithItsStars() throws Exception {
        server = Host.serve(Host.ring("1", "Tizita", "slow song", "1"));
        Application application = RuntimeEnvironment.getApplication();
        // The extras are those a list row passes: id, title, picture, sound path, description, and
        // rating as average and total.
        Intent intent = new Intent(application, Detail.class).putExtra("id", "1").putExtra("title", "Tizita")
                .putExtra("imgPath", "pictures/modern.png").putExtra("ringtonePath", "files/modern.wav")
                .putExtra("description", "slow song").putExtra("avg_rate", "0.0").putExtra("total_rate", "0");
        Detail detail = Robolectric.buildActivity(Detail.class, intent).setup().get();
        // Waits for the empty review list, so later counts start from a loaded state.
        Host.idleUntil(() -> reviews(detail) == 0);
        EditText comment = (EditText) detail.findViewById(R.id.editText);
        View commentBar = detail.findViewById(R.id.relativeLayoutCommentBar);
        comment.setText("Lovely");

        // With no permission or Google account, asking to comment only shows the sign-in message.
        detail.openComment(comment);
        assertEquals(detail.getString(R.string.please_sign_in_with_google),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_textView_message)).getText().toString());

        shadowOf(application).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(application)).addAccount(new Account("user@example.org", "com.google"));
        detail.openComment(comment);
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.editTextName)).setText(" A ");
        nameDialog.findViewById(R.id.dialog_btn_ok).performClick();
        // A name like " A " is refused with a toast and the dialog stays open, so a second name
        // can be typed.
        assertEquals("Please enter a valid name", Host.latestToast());
        ((EditText) nameDialog.findViewById(R.id.editTextName)).setText("Abebe");
        nameDialog.findViewById(R.id.dialog_btn_ok).performClick();

        Dialog commentDialog = ShadowDialog.getLatestDialog();
        RatingBar stars = (RatingBar) commentDialog.findViewById(R.id.rating);
        // The star bar starts at five and cannot go below one. The label beside it follows the
        // rating.
        assertEquals(5f, stars.getRating(), 0f);
        stars.setRating(0f);
        assertEquals(1f, stars.getRating(), 0f);
        assertEquals("1 " + detail.getString(R.string.star), ((TextView) commentDialog.findViewById(R.id.textViewNumStars)).getText().toString());
        stars.setRating(3f);
        commentDialog.findViewById(R.id.button_send_comment).performClick();
        // The comment bar hides while the review is sent, and the review appears once the server
        // has it. The field is then cleared, and the catalogue shows a rate of 3.0 over 1 review.
        assertEquals(View.GONE, commentBar.getVisibility());
        Host.idleUntil(() -> reviews(detail) == 1);
        assertEquals("Abebe", ((ReviewClass) detail.adapter.getItem(0)).name);
        assertEquals("", comment.getText().toString());
        assertTrue(Host.request("json/ring_list.php?q=Tizita", null).contains("\"rate\":\"3.0\",\"total_rate\":\"1\""));

        // The name is remembered; an empty comment is refused by the server and the bar comes back.
        detail.openComment(comment);
        // Opening again goes straight to the star dialog, so the latest dialog holds the send
        // button.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_send_comment).performClick();
        Host.idleUntil(() -> commentBar.getVisibility() == View.VISIBLE);
        assertEquals(detail.getString(R.string.review_send_not_success), Host.latestToast());
        assertEquals(1, reviews(detail));

        comment.setText("Again");
        // With the server stopped, the send fails: the bar hides, then shows again, and no review
        // is added.
        server.stop();
        detail.openComment(comment);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_send_comment).performClick();
        assertEquals(View.GONE, commentBar.getVisibility());
        Host.idleUntil(() -> commentBar.getVisibility() == View.VISIBLE);
        assertEquals(1, reviews(detail));
    }
}
