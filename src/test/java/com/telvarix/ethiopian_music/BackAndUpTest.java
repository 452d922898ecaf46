/*
 * Checks that each secondary screen finishes both on the action bar's Up item and on the Back key.
 */
package com.telvarix.ethiopian_music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.RingServer;

@RunWith(RobolectricTestRunner.class)
public class BackAndUpTest {
    private RingServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Two fresh activities are used because the first is already finishing after Up. Back is sent
     * as a key-down and key-up pair, like a real press.
     */
    private static void assertClosesOnBackAndUp(Class<? extends Activity> screen) {
        Activity up = Robolectric.setupActivity(screen);
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(screen.getSimpleName() + " on Up", up.isFinishing());

        Activity back = Robolectric.setupActivity(screen);
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.getSimpleName() + " on Back", back.isFinishing());
    }

    @Test
    public void detailDownloadsFeedbackAndAboutCloseOnBackAndUp() throws Exception {
        // The screens start with a running server that holds no ringtones.
        server = Host.serve("");
        assertClosesOnBackAndUp(Detail.class);
        assertClosesOnBackAndUp(Downloads.class);
        assertClosesOnBackAndUp(FeedbackActivity.class);
        assertClosesOnBackAndUp(About.class);
    }
}
