/*
 * Exercises the screen that lists ringtones saved on external storage: their order, sizes and
 * icons, playing with focus loss, deleting after a yes/no dialog, and setting a file as the
 * phone's or a contact's ringtone. Two content providers declared here answer the media and
 * contacts authorities. saveRingtones writes the files each test starts from. The ringtone tests
 * find the media row that the app inserted for the newest file and compare its path.
 */
package com.telvarix.ethiopian_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * The ringtone folder and the newest file are kept so later checks can test whether the file
     * exists or is the one assigned.
     */
    private File folder;
    private File newest;

    /**
     * The media provider of a device with legacy storage: rows keyed by the file's path.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so tests can read the rows directly. onCreate clears it, and that runs on each
         * setupContentProvider in saveRingtones.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            rows.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            for (ContentValues row : rows) {
                // Matches only on the path in args[0]. The selection and projection are ignored,
                // and the cursor has just the _id column.
                if (row.getAsString("_data").equals(args[0])) {
                    cursor.addRow(new Object[]{row.getAsLong("_id")});
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids are 1-based insertion positions: the first row gets id 1, so getType and
            // openFile read rows.get(id - 1).
            values.put("_id", rows.size() + 1);
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            // Removes every row with that path and returns how many were removed.
            rows.removeIf(row -> row.getAsString("_data").equals(args[0]));
            return before - rows.size();
        }

        @Override
        public String getType(Uri uri) {
            // Answers with the stored row's mime_type, so a reader of the media uri sees the type
            // the app inserted.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString("mime_type");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            File file = new File(rows.get((int) ContentUris.parseId(uri) - 1).getAsString("_data"));
            // Opens the real file on disk read-only, so reading the uri reaches the copied sound.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The contacts provider with one contact, Alem, whose phone is 0911; it keeps what was updated.
     */
    public static class ContactsProvider extends ContentProvider {
        static final List<ContentValues> updates = new ArrayList<>();

        @Override
        public boolean onCreate() {
            updates.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A phone lookup finds contact 5 with lookup key "alem" only for the number 0911. Any
            // other number gives an empty cursor.
            if (uri.getPath().startsWith("/phone_lookup/")) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "lookup"});
                if (uri.getLastPathSegment().equals("0911")) {
                    cursor.addRow(new Object[]{5L, "alem"});
                }
                return cursor;
            }
            // Any other query, such as reading the picked data row, answers with number 0911 and
            // name Alem.
            MatrixCursor picked = new MatrixCursor(new String[]{"data1", "display_name"});
            picked.addRow(new Object[]{"0911", "Alem"});
            return picked;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // The target uri is kept with the values so a test can check which contact was
            // updated.
            values.put("uri", uri.toString());
            updates.add(values);
            return 1;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void saveRingtones() throws Exception {
        // Saves two copies of the sample sound, plus a text file that must not be listed and an
        // icon for Newest only, so Older shows the default picture.
        folder = new File(Environment.getExternalStorageDirectory(), Config.RINGTONE_PATH);
        new File(folder, "icons").mkdirs();
        Path sound = Path.of("stubs/sample/files/modern.wav");
        File older = new File(folder, "Older.mp3");
        newest = new File(folder, "Newest.mp3");
        Files.copy(sound, older.toPath());
        Files.copy(sound, newest.toPath());
        Files.write(new File(folder, "notes.txt").toPath(), "not a ringtone".getBytes());
        Files.copy(Path.of("stubs/sample/pictures/modern.png"), new File(folder, "icons/Newest.ric").toPath());
        // Newest gets the later modification time (2,000,000 ms against 1,000,000 ms), which puts
        // it first in the list.
        older.setLastModified(1_000_000L);
        newest.setLastModified(2_000_000L);
        // Registering the providers also runs their onCreate, which empties the rows and updates
        // kept by the previous test.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Every data source reports a 3000 ms duration, so the player can prepare and play under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid and package, which decides whether it may
     * change system settings such as the ringtone.
     */
    private static void setWriteSettings(int mode) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), mode);
    }

    private static Downloads launch() throws InterruptedException {
        Downloads downloads = Robolectric.setupActivity(Downloads.class);
        ListView list = (ListView) downloads.findViewById(R.id.listViewDownloads);
        // Two laid-out rows mean both .mp3 files are listed and notes.txt is skipped.
        Host.idleUntil(() -> list.getChildCount() == 2);
        return downloads;
    }

    private static DownloadsClass row(Downloads downloads, int index) {
        // Reads the adapter directly. getItem returns the row's data in list order.
        return (DownloadsClass) downloads.adapter.getItem(index);
    }

    /**
     * The user taps the first row's ringtone button, then the dialog's button of the id.
     */
    private static void setNewest(Downloads downloads, int buttonId) {
        ListView list = (ListView) downloads.findViewById(R.id.listViewDownloads);
        list.getChildAt(0).findViewById(R.id.imageButtonDownload).performClick();
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }

    @Test
    public void listsSavedRingtonesNewestFirstPlaysAsksBeforeDeletingAndPausesOnFocusLoss() throws Exception {
        Downloads downloads = launch();
        ListView list = (ListView) downloads.findViewById(R.id.listViewDownloads);
        assertEquals(2, downloads.adapter.getCount());
        assertEquals("Newest", row(downloads, 0).title);
        assertEquals("Older", row(downloads, 1).title);
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.textViewRatePoint)).getText().toString().endsWith(" MB"));
        assertTrue(Host.showsBitmap((ImageView) list.getChildAt(0).findViewById(R.id.profile_image)));
        ImageView defaultIcon = (ImageView) list.getChildAt(1).findViewById(R.id.profile_image);
        assertEquals(R.drawable.ring, shadowOf(defaultIcon.getDrawable()).getCreatedFromResId());

        // Tapping the older row plays it in the player bar. A transient audio focus loss then
        // pauses it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Host.idleUntil(() -> downloads.ringtonePlayer.mediaplayer.isPlaying());
        assertEquals("Older", ((TextView) downloads.findViewById(R.id.textViewPlayerTitle)).getText().toString());
        AudioManager audio = (AudioManager) downloads.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(downloads.ringtonePlayer.mediaplayer.isPlaying());

        // The first long press is answered No and the file stays. The second is answered Yes and
        // deletes both the sound and its icon.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_no).performClick();
        assertTrue(newest.exists());
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertEquals("Newest", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewYesNoDialogTitle)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_yes).performClick();
        assertFalse(newest.exists());
        assertFalse(new File(folder, "icons/Newest.ric").exists());
        assertEquals(1, downloads.adapter.getCount());
        assertEquals(downloads.getString(R.string.file_deleted_successfully), Host.latestToast());
    }

    @Test
    public void phoneRingtoneNeedsTheWriteSettingsSwitchThenBecomesTheDefault() throws Exception {
        // MODE_ERRORED denies writing settings, so the dialog's help button opens the system
        // switch for this package.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        Downloads downloads = launch();
        setNewest(downloads, R.id.dialog_help_btn);
        Intent settings = shadowOf(downloads).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.telvarix.ethiopian_music", settings.getDataString());

        // Once this is allowed, the default-ringtone button stores a media uri in
        // Settings.System.RINGTONE. Resolving its id through MediaProvider gives back the newest
        // file's path.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        ListView list = (ListView) downloads.findViewById(R.id.listViewDownloads);
        list.getChildAt(0).findViewById(R.id.imageButtonDownload).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Newest", ((TextView) dialog.findViewById(R.id.dialog_textView_title)).getText().toString());
        assertTrue(Host.showsBitmap((ImageView) dialog.findViewById(R.id.imageView3)));
        dialog.findViewById(R.id.dialog_btn_default_ringtone).performClick();

        assertEquals(downloads.getString(R.string.ringtone_sated_success), Host.latestToast());
        Uri ringtone = Uri.parse(Settings.System.getString(downloads.getContentResolver(), Settings.System.RINGTONE));
        assertEquals(newest.getAbsolutePath(), MediaProvider.rows.get((int) ContentUris.parseId(ringtone) - 1).getAsString("_data"));
    }

    @Test
    public void contactRingtoneNeedsThePermissionThenAssignsThePickedContact() throws Exception {
        Downloads downloads = launch();
        setNewest(downloads, R.id.dialog_btn_contact_ringtone);
        // Without WRITE_CONTACTS, the button only shows a toast and the ringtone dialog stays open
        // for a retry.
        assertEquals("Please allow this permission to set ringtone for contact, then try again", Host.latestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_contact_ringtone).performClick();
        // After the grant, the same button starts a contact picker for a result.
        Intent picker = shadowOf(downloads).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());

        // A cancelled pick leaves the contacts untouched.
        shadowOf(downloads).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(ContactsProvider.updates.isEmpty());

        // A picked data uri leads the app to read the number 0911, look the contact up as id 5
        // with key alem, and set that contact's CUSTOM_RINGTONE to the newest file's media uri.
        shadowOf(downloads).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        assertEquals(1, ContactsProvider.updates.size());
        String assigned = ContactsProvider.updates.get(0).getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE);
        assertEquals(newest.getAbsolutePath(), MediaProvider.rows.get((int) ContentUris.parseId(Uri.parse(assigned)) - 1).getAsString("_data"));
        assertEquals("content://com.android.contacts/contacts/lookup/alem/5", ContactsProvider.updates.get(0).getAsString("uri"));
        assertEquals("Ringtone successfully assigned to: \nAlem 0911",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_textView_message)).getText().toString());
    }
}
