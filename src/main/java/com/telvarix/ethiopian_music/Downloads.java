/*
 * Shows the audio files found in a folder on external storage as a list, newest first, and lets
 * the user play, delete or assign each one. Tapping a row hands its path to RingtonePlayer, and a
 * long press asks for confirmation and then deletes the file and its matching icon.
 * DownloadsAdapter reaches back into the current activity through instance() to show a first-row
 * tip and to check the write-settings permission. Assigning to a contact is a two-step flow:
 * chooseContact stores the file path and title and opens the contact picker, then
 * onActivityResult, contactPicked and setContactRingtone use those stored values. Audio focus is
 * requested in onCreate and given up in onDestroy, and losing focus pauses playback.
 */
package com.telvarix.ethiopian_music;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.wooplr.spotlight.SpotlightView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class Downloads extends AppCompatActivity {

    InterstitialAd mInterstitialAd;
    RingtonePlayer ringtonePlayer;
    Toast toast;
    DownloadsAdapter adapter;
    ListView listView;
    AdView mAdView;
    /**
     * Hold the file chosen in chooseContact until the contact picker returns, because
     * setContactRingtone reads these fields rather than taking them as arguments. They stay empty
     * strings until chooseContact runs.
     */
    String ringtonePath = "";
    String ringtoneTitle = "";
    /**
     * Request code for the system write-settings screen; onActivityResult only acts on
     * RESULT_PICK_CONTACT, so a result with this code does nothing.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS_WRITE_SETTING = 124;
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    private AudioManager am;
    /**
     * Every AudioManager loss constant is negative and every gain constant is positive, so any
     * loss, including the can-duck kind, pauses the player instead of lowering its volume.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange <= 0) { //LOSS_AUDIOFOCUS
                ringtonePlayer.pause();
            }
        }
    };

    /**
     * Request code passed to the contact picker and matched again in onActivityResult to route the
     * picked row to contactPicked.
     */
    private static final int RESULT_PICK_CONTACT = 20;
    /**
     * Set in onStart so DownloadsAdapter can call back into this activity through instance(). It
     * stays null until the first onStart, and again once this activity is destroyed.
     */
    private static Downloads inst;
    public static Downloads instance() {
        return inst;
    }
    @Override
    public void onStart() {
        super.onStart();
        // Set on every start, so an activity that is recreated replaces the reference that the
        // adapter's static lookups use.
        inst = this;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they find nothing.
        setContentView(R.layout.activity_downloads);

        RelativeLayout viewPlayer = (RelativeLayout) this.findViewById(R.id.relativeLayoutPlayer);
        // The player must exist before the list listeners are attached, because a row tap goes
        // straight to play().
        ringtonePlayer = new RingtonePlayer(this, viewPlayer);

        listView = (ListView) this.findViewById(R.id.listViewDownloads);

        // Fills and attaches the adapter before the click listeners are wired; the listeners read
        // the adapter field each time they fire.
        loadRingtone();

        loadListViewEvents();
        loadAd();
        load_AudioFocuse();
    }

    private void loadRingtone() {
        try {
            // The adapter is created before the folder check, so the field is never null
            // afterwards, but the list view only receives it when the folder exists.
            adapter = new DownloadsAdapter(this, R.layout.row_downloads);
            File sdCardRoot = Environment.getExternalStorageDirectory();
            File ringtoneFolder = new File(sdCardRoot, Config.RINGTONE_PATH);
            if (ringtoneFolder.exists()) {
                //Sort the list by last modified date
                File[] listOfFile = ringtoneFolder.listFiles();
                // Newest first. The comparison is a three-way test rather than a subtraction of
                // the two longs, which avoids overflow when the difference is cast to int. For
                // example, times 2000 and 1000 give -1, so the 2000 file sorts first.
                Arrays.sort(listOfFile, new Comparator<File>() {
                    public int compare(File o1, File o2) {
                        return (o1.lastModified() > o2.lastModified() ? -1 : (o1.lastModified() < o2.lastModified() ? 1 : 0));

                    }
                });

                //Getting the files
                for (final File f : listOfFile) {
                    // Entries that are not files, such as the icons subfolder, are skipped.
                    if (f.isFile()) {
                        // Both sides are lowercased, so a name whose extension is in capitals
                        // still matches.
                        if (f.getAbsolutePath().toLowerCase().endsWith(Config.RINGTONE_EXTENSION.toLowerCase())) {
                            // The title drops the extension and the size is pre-formatted as
                            // megabytes, so the adapter only has to display strings.
                            DownloadsClass obj = new DownloadsClass(getFileWithoutExtension(f.getName()), f.getAbsolutePath(), getMB(f.length()));
                            adapter.add(obj);
                        }
                    }

                }

                listView.setAdapter(adapter);
            }
        } catch (Exception ex) {
            // Any failure while reading the folder ends up here before setAdapter runs, so the
            // list stays empty and the user sees only the exception message.
            showToastMessage(ex.getMessage());
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            //Handle the case when the user clicks the action bar "Up" button.
            case android.R.id.home:
                // When an interstitial is ready, the Up button shows it and leaves the activity
                // open. Otherwise the activity closes at once.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    //Exits the activity
                    finish();
                }
                break;

            default:
                // Every other menu item falls back to the default handling, and that result is
                // what gets returned.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    /**
     * Reads the first row of the phone data row that the picker returned and takes the number and
     * display name from it. Any failure, such as a missing column, is only printed, and no
     * ringtone is assigned.
     */
    private void contactPicked(Intent data) {
        try {
            Uri uri = data.getData();
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            cursor.moveToFirst();
            int numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            String phoneNo = cursor.getString(numberColumn);
            String display_name = cursor.getString(nameColumn);
            cursor.close();
            setContactRingtone(phoneNo, display_name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any cancelled or failed result is logged, whatever its request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RESULT_PICK_CONTACT:
                    contactPicked(data);
                    break;
            }
        } else {
            Log.e("MainActivity", "Failed to pick contact");
        }
    }
    /**
     * Stores the ringtone details before launching the picker, because the answer arrives later in
     * onActivityResult. Picking from phone rows ensures that the returned URI carries a NUMBER
     * column.
     */
    public void chooseContact(String ringtonePath, String ringtoneTitle) {

        this.ringtonePath = ringtonePath;
        this.ringtoneTitle = ringtoneTitle;

        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(contactPickerIntent, RESULT_PICK_CONTACT);
    }
    /**
     * Finds the contact by phone number, gets or creates a MediaStore audio row for ringtonePath,
     * and writes that row's URI into the contact's CUSTOM_RINGTONE. This only works after
     * chooseContact has set ringtonePath and ringtoneTitle.
     */
    public void setContactRingtone(String contact_number, String contactDisplayName) {
        ContentValues values = new ContentValues();
        ContentResolver resolver = getApplicationContext().getContentResolver();
        File file = new File(ringtonePath);

        if (file.exists()) {

            Uri fileUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

            // Removes any MediaStore row whose DATA matches this path before the lookup below,
            // which queries that same path.
            resolver.delete(fileUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});

            // Looks the contact up by phone number, with the number URI-encoded so characters such
            // as '+' or spaces survive in the path.
            Uri uri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(contact_number));

            Cursor data = getApplicationContext()
                    .getContentResolver()
                    .query(uri,
                            new String[]{
                                    ContactsContract.Contacts._ID,
                                    ContactsContract.Contacts.LOOKUP_KEY
                            },
                            null,
                            null,
                            null);

            // If no contact matches the number, nothing is assigned and no message is shown.
            if (data != null && data.moveToFirst()) {
                long id = data.getLong(0);
                String lookup = data.getString(1);
                // Builds the lookup URI from both the id and the lookup key, so the update targets
                // this contact record.
                Uri contactUri = ContactsContract.Contacts.getLookupUri(id,
                        lookup);

                String[] projection = new String[]{MediaStore.MediaColumns._ID};
                String selection = MediaStore.MediaColumns.DATA + " = ? ";

                String[] selectionArgs = new String[]{file.getAbsolutePath()};
                Cursor dataMusic = getApplicationContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        null);

                Uri tURI;
                // When a row already exists for the path, its _ID is used to build the content
                // URI.
                if (dataMusic != null && dataMusic.getCount() >= 1) {
                    dataMusic.moveToNext();
                    long tid = dataMusic.getLong(0);
                    tURI = ContentUris.withAppendedId(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, tid);
                } else {
                    // Otherwise a new row is inserted. SIZE and DURATION are fixed numbers here,
                    // not values read from the file, and the flags mark it as a ringtone only.
                    ContentValues content = new ContentValues();
                    content.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    content.put(MediaStore.MediaColumns.TITLE, ringtoneTitle);
                    content.put(MediaStore.MediaColumns.SIZE, 215454);
                    content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                    content.put(MediaStore.Audio.Media.DURATION, 230);
                    content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    content.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    content.put(MediaStore.Audio.Media.IS_ALARM, false);
                    content.put(MediaStore.Audio.Media.IS_MUSIC, false);

                    //Insert it into the database
                    tURI = getApplicationContext().getContentResolver().insert(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, content);
                }
                if (dataMusic != null) {
                    dataMusic.close();
                }

                // tURI is null when the insert fails, and in that case the contact is left
                // unchanged.
                if (tURI != null) {
                    String uriString = tURI.toString();
                    values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, uriString);

                    // update returns the number of rows changed; if that is zero, no confirmation
                    // is shown.
                    long updated = resolver.update(contactUri, values, null, null);
                    if (updated > 0) {
                        showMessageBox("Ringtone successfully assigned to: \n" + contactDisplayName + " " + contact_number);
                    }
                } else {
                    showToastMessage("URI NULL");
                }
            }
            if (data != null) {
                data.close();
            }
        } else {
            Toast.makeText(getApplicationContext(), "File does not exist", Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Returns true on versions before API 23, which have no runtime write-settings check. On later
     * versions, if the app cannot write settings, it shows Help_Setting and returns false so the
     * caller stops.
     */
    public boolean settingCanWritePermission() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getApplicationContext())) {
                new Help_Setting(this);
                result = false;
            }
        }
        return result;
    }
    /**
     * Opens the system write-settings page for this package. Any failure to start it is ignored.
     */
    public void openSettingPermisstionIntent() {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_CODE_ASK_PERMISSIONS_WRITE_SETTING);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true before API 23 or when the permission is already held. Otherwise it starts an
     * asynchronous request and returns false at once, so the caller still gets false even if the
     * user then grants it.
     */
    public boolean isPermissionGranted(String permission) {
        boolean result = true;
        int permissionCheck = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            List<String> listPermissionsNeeded = new ArrayList<>();
            permissionCheck = this.checkSelfPermission(permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(permission);

                if (!listPermissionsNeeded.isEmpty()) {
                    requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CODE_ASK_PERMISSIONS);
                }
                result = false;

            }

        }


        return result;
    }
    /**
     * Divides the byte count by 1024 twice and keeps two decimals. For example, 1572864 bytes
     * gives "1.50 MB". DecimalFormat follows the default locale, so the separator may be a comma.
     */
    private String getMB(long d) {
        String size = "";
        double db = d;
        db = db / 1024 / 1024;
        try {
            DecimalFormat form = new DecimalFormat("0.00");
            size = form.format(db);
        } catch (Exception e) {

        }
        size = size + " MB";
        return size;
    }
    /**
     * Cuts at the last dot only when it is past the first character. So "a.b.mp3" becomes "a.b",
     * and ".mp3" stays ".mp3".
     */
    private String getFileWithoutExtension(String fileName) {
        try {
            int pos = fileName.lastIndexOf(".");

            fileName = pos > 0 ? fileName.substring(0, pos) : fileName;


        } catch (Exception ignored) {
        }

        return fileName;

    }
    /**
     * Cancels the previous toast so that quick successive messages replace each other instead of
     * queueing.
     */
    private void showToastMessage(String msg) {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }
    /**
     * The dialog's content view is set before show, so its views can be looked up afterwards. The
     * OK button only dismisses it.
     */
    private void showMessageBox(String message) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.message_layout);
        dialog.show();

        TextView textViewMessage = (TextView) dialog.findViewById(R.id.dialog_textView_message);
        textViewMessage.setText(message);

        Button btnOK = (Button) dialog.findViewById(R.id.dialog_btn_ok);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

            }
        });
    }
    /**
     * Removes characters that are not allowed in file names, except the backslash, which becomes
     * '_'. For example, "a/b:c" gives "abc" and "a\b" gives "a_b".
     */
    private String getPureFileName(String fileName) {
        return fileName.replace("/", "").replace("\\", "_")
                .replace(":", "")
                .replace("*", "").replace("\"", "")
                .replace("<", "").replace(">", "")
                .replace("|", "").replace("?", "");
    }
    /**
     * Gives anonymous listeners the activity as a Context, since inside them "this" is the
     * listener.
     */
    private Context getContext() {
        return this;
    }
    private void loadListViewEvents() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // getItem reads the adapter's own list, so row indices stay aligned after
                // removeRow.
                DownloadsClass downloadsClass = (DownloadsClass) adapter.getItem(i);

                // The file path is also passed as the image path argument.
                play(downloadsClass.ringtonePath, downloadsClass.title, downloadsClass.ringtonePath);

            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                final DownloadsClass downloadsClass = (DownloadsClass) adapter.getItem(i);


                // Deletion only happens after the user confirms with "yes"; "no" does nothing.
                UtilityGetter.showYesNoDialog(getContext(), downloadsClass.title, getContext().getString(R.string.are_you_sure_want_to_delete), new UtilityGetter.OnActionListener() {
                    @Override
                    public void onYes() {
                        try {

                            File file = new File(downloadsClass.ringtonePath);
                            if (file.exists()) {
                                // The boolean result of delete is not checked, so the row is
                                // removed below even if the file remains.
                                file.delete();
                            }

                            //Deleting the icon
                            File sdCardRoot = Environment.getExternalStorageDirectory();
                            // Uses the same icons path that DownloadsAdapter uses to load the
                            // row's picture, built from the title.
                            File fileIcon = new File(sdCardRoot, Config.RINGTONE_PATH + "/icons/" + downloadsClass.title + Config.ICON_EXTENSION);
                            if (fileIcon.exists()) {
                                fileIcon.delete();
                            }
                            showToastMessage(getContext().getString(R.string.file_deleted_successfully));
                            adapter.removeRow(i);
                        } catch (Exception ex) {
                            showToastMessage("Can't able to delete the file " + ex.getMessage());
                        }
                    }

                    @Override
                    public void onNo() {

                    }
                });


                // Returning true consumes the long press, so the tap listener does not also start
                // playback.
                return true;
            }
        });
    }
    public void play(String url, String title, String imagePath) {
        ringtonePlayer.play(url, title, imagePath);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }
    @Override
    protected void onPause() {
        super.onPause();

    }
    @Override
    protected void onDestroy() {
        // The player is paused before its MediaPlayer is released.
        ringtonePlayer.pause();
        ringtonePlayer.destroyMediaPlayer();
        // Gives up the focus that load_AudioFocuse asked for, and lets go of this activity.
        if (am != null) {
            am.abandonAudioFocus(afChangeListener);
        }
        // Compared with this so that a newer Downloads, which may already have run onStart, keeps
        // its reference.
        if (inst == this) {
            inst = null;
        }
        super.onDestroy();
    }
    private void loadAd() {
        try {
            mAdView = (AdView) findViewById(R.id.adView);
            // Create an ad request. Check logcat output for the hashed device ID to
            // get test ads on a physical device. e.g.
            // "Use AdRequest.Builder.addTestDevice("ABCDEF012345") to get test ads on this device."
            AdRequest adRequest = new AdRequest.Builder().build();

            // Start loading the ad in the background.
            mAdView.loadAd(adRequest);
            // The banner is made visible only once an ad has actually loaded.
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    mAdView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });


            // Prepare an intersitial ad
            mInterstitialAd = new InterstitialAd(this);
            // Insert the Ad Unit ID
            mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

            // The same request object is reused for the interstitial. Any failure during setup is
            // shown as a long toast.
            mInterstitialAd.loadAd(adRequest);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = true;
        // Only key-down events are handled here. On Back, a ready interstitial is shown and the
        // activity stays open; otherwise playback is paused and the activity closes.
        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else {
                        ringtonePlayer.pause();
                        finish();
                    }
                    break;

                default:
                    result = super.onKeyDown(keyCode, event);
                    break;
            }

        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    /**
     * Highlights the given view with a spotlight heading and subheading, using id as the library's
     * usage id. Any failure is swallowed, so the tip never interrupts the list.
     */
    public void showTip(View view, String id, String title, String discription) {
        try {
            new SpotlightView.Builder(this)
                    .introAnimationDuration(400)
                    .enableRevealAnimation(true)
                    .performClick(true)
                    .fadeinTextDuration(400)
                    .headingTvColor(Color.parseColor("#eb273f"))
                    .headingTvSize(32)
                    .headingTvText(title)
                    .subHeadingTvColor(Color.parseColor("#ffffff"))
                    .subHeadingTvSize(16)
                    .subHeadingTvText(discription)
                    .maskColor(Color.parseColor("#dc000000"))
                    .target(view)
                    .lineAnimDuration(400)
                    .lineAndArcColor(Color.parseColor("#eb273f"))
                    .dismissOnTouch(true)
                    .dismissOnBackPress(true)
                    .enableDismissAfterShown(true)
                    .usageId(id) //UNIQUE ID
                    .show();
        } catch (Exception ex) {

        }

    }
    /**
     * Asks for long-term focus on the music stream and ignores the returned result. Losses are
     * then reported to afChangeListener.
     */
    private void load_AudioFocuse() {
        try {
            am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } catch (Exception ex) {

        }
    }
}
