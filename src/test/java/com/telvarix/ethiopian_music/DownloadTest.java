/*
 * Downloads a ringtone from the server, both through the detail screen's download button and
 * directly through PRDDownloader. It checks the saved sound, its icon, the server's download count
 * and the progress dialog. Cancel and a missing file must leave no sound file behind.
 */
package com.telvarix.ethiopian_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.RingServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private RingServer server;

    @Before
    public void serveOneRing() throws Exception {
        // Every test starts with one ringtone, id 1, so server.downloads("1") reads the count the
        // server keeps for it.
        server = Host.serve(Host.ring("1", "Tizita", "slow song", "1"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static File saved(String name) {
        // Saved ringtones live under Config.RINGTONE_PATH on external storage, with their icons in
        // its icons folder.
        return new File(Environment.getExternalStorageDirectory(), Config.RINGTONE_PATH + "/" + name);
    }

    private static Detail detail(String id, String title, String ringtonePath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Detail.class).putExtra("id", id)
                .putExtra("title", title).putExtra("imgPath", "pictures/modern.png").putExtra("ringtonePath", ringtonePath)
                .putExtra("description", "a song").putExtra("avg_rate", "0.0").putExtra("total_rate", "0");
        return Robolectric.buildActivity(Detail.class, intent).setup().get();
    }

    @Test
    public void detailDownloadSavesTheFileAndIconCountsItAndOpensDownloads() throws Exception {
        // The title holds a slash and a colon to show that both are dropped: "Tizi/ta: 1" with
        // description "a song" is saved as "Tizita 1_a song.mp3".
        Detail detail = detail("1", "Tizi/ta: 1", "files/modern.wav");
        detail.findViewById(R.id.button_download).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View success = dialog.findViewById(R.id.relativeLayoutDialogSuccessMessage);
        // The success panel appears only after the transfer ends, so waiting on it puts the file
        // checks after the write.
        Host.idleUntil(() -> success.getVisibility() == View.VISIBLE);

        assertEquals("100 %", ((TextView) dialog.findViewById(R.id.textViewPercentage)).getText().toString());
        assertEquals(new File("stubs/sample/files/modern.wav").length(), saved("Tizita 1_a song.mp3").length());
        // The icon file and the server's count come after the sound, so they are waited for
        // separately.
        Host.idleUntil(() -> saved("icons/Tizita 1_a song.ric").exists() && server.downloads("1") == 1);
        dialog.findViewById(R.id.dialog_btn_yes).performClick();
        assertEquals(Downloads.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelledDownloadKeepsNoFileAndAMissingFileShowsTheFailure() throws Exception {
        Detail detail = detail("1", "Cancelled", "files/modern.wav");
        detail.findViewById(R.id.button_download).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel closes the dialog, keeps no file and leaves the server's count at zero.
        dialog.findViewById(R.id.buttonCancel).performClick();
        Host.idleFor(1000);
        assertFalse(dialog.isShowing());
        assertFalse(saved("Cancelled_a song.mp3").exists());
        assertEquals(0, server.downloads("1"));

        // A sound path the server lacks ends in the download-failed message and no file.
        detail("1", "Missing", "files/missing.wav").findViewById(R.id.button_download).performClick();
        Host.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_textView_message) != null);
        assertEquals(detail.getString(R.string.download_failed),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_textView_message)).getText().toString());
        assertFalse(saved("Missing_a song.mp3").exists());
    }

    @Test
    public void prdDownloaderDownloadsAndItsCancelStopsTheDownload() throws Exception {
        Activity activity = Robolectric.setupActivity(About.class);
        // Any activity can host PRDDownloader. Here the file is named from the title alone,
        // "Washint.mp3", with no description part.
        new PRDDownloader(activity).beginDownload("Washint", "files/modern.wav", "pictures/modern.png", "1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        Host.idleUntil(() -> dialog.findViewById(R.id.relativeLayoutDialogSuccessMessage).getVisibility() == View.VISIBLE);
        assertTrue(saved("Washint.mp3").exists());
        Host.idleUntil(() -> saved("icons/Washint.ric").exists() && server.downloads("1") == 1);

        new PRDDownloader(activity).beginDownload("Stopped", "files/modern.wav", "pictures/modern.png", "1");
        Dialog cancelled = ShadowDialog.getLatestDialog();
        cancelled.findViewById(R.id.buttonCancel).performClick();
        Host.idleFor(1000);
        assertFalse(saved("Stopped.mp3").exists());
        assertEquals(View.GONE, cancelled.findViewById(R.id.relativeLayoutDialogSuccessMessage).getVisibility());
        // The count of 1 is from the first download, so the cancelled one added nothing.
        assertEquals(1, server.downloads("1"));
    }
}
