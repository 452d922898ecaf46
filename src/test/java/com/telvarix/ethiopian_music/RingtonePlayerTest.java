/*
 * Tests the player bar that plays ringtones from the main list: starting a track from a row's
 * picture or play button, pausing and resuming, seeking, finishing, releasing players, and the
 * one-time tip. Robolectric's media player is told that every source lasts 3000 ms. The advance
 * helper moves time on the main looper, so the playback position and the seek bar's timer follow
 * it. Host.idleUntil is still used where a step waits on the local server or on the player
 * starting.
 */
package com.telvarix.ethiopian_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.wooplr.spotlight.SpotlightView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.RingServer;

@RunWith(RobolectricTestRunner.class)
public class RingtonePlayerTest {
    private RingServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private static int shownImage(ImageView view) {
        // Identifies a drawable by the resource id it was made from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void advance(long millis) {
        // Moves only the looper's clock and runs whatever falls due; unlike Host's waits, it does
        // not sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The main screen over two ringtones, each lasting three seconds on the device's media decoder.
     */
    private MainActivity launchWithTwoRows() throws Exception {
        // Every data source reports a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        server = Host.serve(Host.ring("1", "First", "one", "1") + Host.ring("2", "Second", "two", "1"));
        MainActivity activity = Host.launch();
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        // More than two children means both rows are laid out as views, so getChildAt can reach
        // them.
        Host.idleUntil(() -> list.getChildCount() > 2);
        return activity;
    }

    @Test
    public void rowPictureOrPlayButtonPlaysInThePlayerBarWithPauseSeekAndReplay() throws Exception {
        MainActivity activity = launchWithTwoRows();
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        TextView title = (TextView) activity.findViewById(R.id.textViewPlayerTitle);
        ImageView button = (ImageView) activity.findViewById(R.id.imageViewPlayerBtn);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar2);

        // Taps the play button on the second row.
        list.getChildAt(list.getHeaderViewsCount() + 1).findViewById(R.id.imageButtonDownload).performClick();
        Host.idleUntil(() -> activity.ringtonePlayer.mediaplayer.isPlaying());
        assertEquals("Second", title.getText().toString());
        // Tapping the first row's picture switches the bar to that track.
        list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.profile_image).performClick();
        // The player is read after the switch, because the mediaplayer field holds the player for
        // the current track.
        MediaPlayer player = activity.ringtonePlayer.mediaplayer;
        Host.idleUntil(() -> player.isPlaying());
        assertEquals("First", title.getText().toString());
        assertEquals(DataSource.toDataSource(Config.DOMAIN_URL + "files/modern.wav"), shadowOf(player).getDataSource());
        assertEquals(R.drawable.pause_btn, shownImage(button));
        // The bar's picture loads from the server after playback starts.
        Host.idleUntil(() -> Host.showsBitmap((ImageView) activity.findViewById(R.id.imageViewProfileImg)));

        // Pausing takes effect at once, so the checks right after it need no looper run.
        button.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.player_play_btn, shownImage(button));
        button.performClick();
        assertTrue(player.isPlaying());

        advance(1000);
        // The seek bar tracks the position in milliseconds, so one second in, it is at least 1000.
        assertTrue(seekBar.getProgress() >= 1000);
        // Passing true for fromUser makes this a user drag, which seeks the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        // Runs work that is already due, without moving the clock.
        advance(0);
        assertEquals(2500, player.getCurrentPosition());

        // From 2500 ms, one more second passes the 3000 ms end, so the track completes.
        advance(1000);
        assertFalse(player.isPlaying());
        // On completion the seek bar returns to 0 and the button shows play again.
        assertEquals(0, seekBar.getProgress());
        assertEquals(R.drawable.player_play_btn, shownImage(button));
        // Play after completion starts the same track again.
        button.performClick();
        assertTrue(player.isPlaying());
    }

    private static void tapRow(ListView list, int index) {
        list.getChildAt(list.getHeaderViewsCount() + index).findViewById(R.id.imageButtonDownload).performClick();
    }

    @Test
    public void stopAndDestroyReleaseThePlayerAndTheNextTrackStillPlays() throws Exception {
        MainActivity activity = launchWithTwoRows();
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        RingtonePlayer ringtonePlayer = activity.ringtonePlayer;
        ImageView button = (ImageView) activity.findViewById(R.id.imageViewPlayerBtn);

        // Destroyed while playing: the seek bar timer must not tick on the released player.
        tapRow(list, 0);
        Host.idleUntil(() -> ringtonePlayer.mediaplayer.isPlaying());
        MediaPlayer destroyedPlaying = ringtonePlayer.mediaplayer;
        // The player is released while playing, and the two seconds advanced next give the seek
        // bar timer time to run.
        ringtonePlayer.destroyMediaPlayer();
        advance(2000);
        // END is the state of a released player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(destroyedPlaying).getState());

        // The same player bar plays the next track, and a paused track is released for it.
        tapRow(list, 1);
        Host.idleUntil(() -> ringtonePlayer.mediaplayer.isPlaying());
        // Pauses the second track, keeping its player.
        button.performClick();
        MediaPlayer paused = ringtonePlayer.mediaplayer;
        tapRow(list, 0);
        Host.idleUntil(() -> ringtonePlayer.mediaplayer.isPlaying());
        // Starting another track released the paused player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());

        // A stopped player can't start again, so its play button can't be tapped.
        tapRow(list, 1);
        Host.idleUntil(() -> ringtonePlayer.mediaplayer.isPlaying());
        ringtonePlayer.stop();
        assertFalse(button.isEnabled());
    }

    @Test
    public void firstUseTipShowsOnceOnTheSecondRow() throws Exception {
        server = Host.serve(Host.ring("1", "First", "one", "1") + Host.ring("2", "Second", "two", "1"));
        MainActivity activity = Host.launch();
        // The tip appears some time after the list loads, so the test waits for a SpotlightView in
        // the window.
        Host.idleUntil(() -> Host.find(activity.getWindow().getDecorView(), SpotlightView.class) != null);
        SpotlightView tip = Host.find(activity.getWindow().getDecorView(), SpotlightView.class);
        assertNotNull(Host.find(tip, TextView.class));
        // The first TextView in the tip holds its title.
        assertEquals("How to Play Music?", Host.find(tip, TextView.class).getText().toString());

        // This is a second start of the main screen, after the first start has shown the tip.
        MainActivity next = Robolectric.setupActivity(MainActivity.class);
        Host.waitForList(next);
        Host.idleFor(300);
        // No tip appears now, so the fact that it was shown once is kept between starts.
        assertNull(Host.find(next.getWindow().getDecorView(), SpotlightView.class));
    }
}
