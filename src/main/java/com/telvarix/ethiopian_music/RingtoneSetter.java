/*
 * Shows a dialog for one downloaded ringtone file that offers two actions: make it the phone's
 * default ringtone, or hand it to Downloads to assign to a chosen contact. The constructor builds
 * and shows the dialog immediately, so creating the object is what opens it. To set the default,
 * the code looks up the file's row in the external MediaStore audio table by its absolute path,
 * inserts a ringtone row when none matches, and passes the resulting content URI to
 * RingtoneManager.
 */
package com.telvarix.ethiopian_music;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class RingtoneSetter {

    private Context context;
    private String ringtonePath;
    private String ringtoneTitle;

    /**
     * Created and shown by initialized(); dismissed by the button handlers.
     */
    Dialog dialog;
    Toast toast;

    public RingtoneSetter(Context context, String ringtonePath, String ringtoneTitle) {
        this.context = context;
        this.ringtonePath = ringtonePath;
        this.ringtoneTitle = ringtoneTitle;

        initialized();
    }

    private void initialized() {

        // create dialog
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ringtone_setter);
        dialog.show();

        TextView textViewTitle = (TextView) dialog.findViewById(R.id.dialog_textView_title);
        textViewTitle.setText(ringtoneTitle);

        // Set ringtone icon
        setRingtoneIcon();

        // Default phone ringtone button
        Button buttonPhoneRingtone = (Button) dialog
                .findViewById(R.id.dialog_btn_default_ringtone);
        buttonPhoneRingtone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The dialog is dismissed even when setting the ringtone fails, so the toast is
                // the only result the user sees.
                setDefaultRingtone(ringtonePath);
                dialog.dismiss();

            }
        });

        // Contact ringtone button
        Button buttonContactRingtone = (Button) dialog.findViewById(R.id.dialog_btn_contact_ringtone);
        buttonContactRingtone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Downloads downloads = Downloads.instance();
                // Without WRITE_CONTACTS the dialog stays open, so the user can grant the
                // permission and tap again.
                if(downloads.isPermissionGranted(Manifest.permission.WRITE_CONTACTS)) {
                    downloads.chooseContact(ringtonePath, ringtoneTitle);
                    dialog.dismiss();
                } else {
                    showToastMessage("Please allow this permission to set ringtone for contact, then try again");
                }
            }

        });

    }

    /**
     * Looks for the icon next to the ringtone, in an icons folder inside its parent directory,
     * named after the title: for /x/song.mp3 titled T it reads /x/icons/T plus ICON_EXTENSION. A
     * missing icon leaves the layout's image unchanged.
     */
    private void setRingtoneIcon() {

        try {
            File ringtoneFile = new File(ringtonePath);
            String iconPath = ringtoneFile.getParent() + "/icons/" + ringtoneTitle + Config.ICON_EXTENSION;
            File iconFile = new File(iconPath);
            if(iconFile.exists()) {
                ImageView imageViewIcon = (ImageView) dialog.findViewById(R.id.imageView3);
                Bitmap bitmap =
                        BitmapFactory.decodeFile(iconFile.getAbsolutePath());
                imageViewIcon.setImageBitmap(bitmap);
            }
        } catch (Exception e) {}
    }

    private void setDefaultRingtone(String src) {
        try {

            File ringtoneFile = new File(src);

            String[] projection = new String[]{MediaStore.MediaColumns._ID};
            // Matches the MediaStore row whose file-path column equals the ringtone's absolute
            // path.
            String selection = MediaStore.MediaColumns.DATA + " = ? ";
            String[] selectionArgs = {ringtoneFile.getAbsolutePath()};

            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            Uri uri = null;
            // The first matching row's id becomes a content URI; only when no row matches is a new
            // one inserted, flagged as a ringtone and nothing else.
            if (cursor != null && cursor.getCount() >= 1) {
                cursor.moveToNext();

                long id = cursor.getLong(0);
                uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);

            } else {
                ContentValues content = new ContentValues();
                content.put(MediaStore.MediaColumns.DATA, src);
                content.put(MediaStore.MediaColumns.TITLE, ringtoneTitle);
                content.put(MediaStore.MediaColumns.SIZE, 215454);
                content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                content.put(MediaStore.Audio.Media.DURATION, 230);
                content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                content.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                content.put(MediaStore.Audio.Media.IS_ALARM, false);
                content.put(MediaStore.Audio.Media.IS_MUSIC, false);

                //Insert it into the database
                uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, content);
            }
            // The cursor is closed on both paths before the URI is used.
            if (cursor != null) {
                cursor.close();
            }

            // insert() can return null; the default ringtone is then left unchanged and a failure
            // toast is shown.
            if(uri != null) {

                RingtoneManager.setActualDefaultRingtoneUri(
                        context, RingtoneManager.TYPE_RINGTONE,
                        uri);

                showToastMessage(context.getString(R.string.ringtone_sated_success));

            } else {
                showToastMessage("Can't able to update ringtone.");
            }

            dialog.dismiss();

        } catch (Exception e) {
            // Any exception from the query, the insert or the ringtone change is shown as a toast,
            // and the dialog is left open.
            showToastMessage("Error:- " + e.getMessage());
        }
    }

    /**
     * Cancels the previous toast so that a new message replaces it instead of waiting behind it.
     */
    private void showToastMessage(String msg) {
        if(toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

}
