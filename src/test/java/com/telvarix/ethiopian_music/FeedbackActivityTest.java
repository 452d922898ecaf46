/*
 * Drives the feedback screen against a local RingServer started with an empty catalogue, so only
 * the feedback exchange matters. The first test walks one screen through an empty send, a
 * whitespace-only send that ends in a failure toast, and a real send that closes the screen. The
 * second test stops the server first, so the send fails on the network. Both tests wait on the
 * main looper because Volley delivers its replies there from its own threads.
 */
package com.telvarix.ethiopian_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.RingServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    /**
     * Each test sets this field, and the After method stops it, so the second test stops it twice.
     */
    private RingServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void countsCharactersRefusesEmptyTextAndClosesOnceTheServerStoresIt() throws Exception {
        server = Host.serve("");
        FeedbackActivity activity = Robolectric.setupActivity(FeedbackActivity.class);
        EditText text = (EditText) activity.findViewById(R.id.editTextFeedback);

        activity.sendFeedback(text);
        // Nothing is sent for empty text: the toast is already there, with no looper wait.
        assertEquals("Please enter your feedback first.", Host.latestToast());

        text.setText("   ");
        // The counter counts spaces too, so three spaces show as 3 of 255.
        assertEquals("3/255", ((TextView) activity.findViewById(R.id.textViewCharCounter)).getText().toString());
        activity.sendFeedback(text);
        Host.idleUntil(() -> Host.latestToast().startsWith("Unable to send your comment. please try again"));
        assertFalse(activity.isFinishing());

        text.setText("Great app");
        activity.sendFeedback(text);
        Host.idleUntil(activity::isFinishing);
        // The list has only one entry, so the three-space send stored nothing.
        assertEquals(List.of("Great app"), server.feedback());
    }

    @Test
    public void failedSendKeepsTheScreenWithItsMessage() throws Exception {
        server = Host.serve("");
        server.stop();
        FeedbackActivity activity = Robolectric.setupActivity(FeedbackActivity.class);
        ((EditText) activity.findViewById(R.id.editTextFeedback)).setText("Great app");
        // The view argument is null here, yet the send goes ahead with the field's text and
        // reaches the network error.
        activity.sendFeedback(null);
        Host.idleUntil(() -> "Unable to send your comment. please check your internet connection".equals(Host.latestToast()));
        assertFalse(activity.isFinishing());
        // The progress dialog was created for the send and dismissed once the send failed.
        assertTrue(activity.progressDialog != null && !activity.progressDialog.isShowing());
    }
}
