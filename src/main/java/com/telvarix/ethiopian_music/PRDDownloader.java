/*
 * Downloads a file while a dialog, which back presses and outside taps cannot close, shows its
 * progress. The constructor builds the dialog and its buttons once. beginDownload resets the
 * panels, shows the dialog and starts a PRDownloader job that writes into a folder on external
 * storage and updates the percentage and size text. When the job completes, the dialog swaps to a
 * success panel, a sound plays, the item's picture is saved as an icon and the download is posted
 * to the server. The id, title and imgUrl fields carry the item from beginDownload to those
 * completion steps.
 */
package com.telvarix.ethiopian_music;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class PRDDownloader {
    String title;
    String imgUrl;
    private Context context;
    Dialog dialog;
    TextView textViewStatus;
    TextView textViewTitle;
    TextView textViewDialogTextViewTitle;
    TextView textViewPercentage;
    LinearLayout linearLayoutDownloadRoot;

    RelativeLayout relativeLayoutDownloadSuccess;
    Button btnYes;
    Button btnNo;
    /**
     * Set by the cancel button and cleared by beginDownload. onError checks it so that no failure
     * message appears after the user has cancelled.
     */
    private boolean isCanceled = false;

    /**
     * Id of the latest job from PRDownloader.download. The cancel button and onError act on this
     * one, so a second beginDownload replaces it and cancel then stops only the newer job.
     */
    int downloadId = 0;

    Button buttonCancel;

    public PRDDownloader(Context context) {
        this.context = context;
        load();
    }

    private void load() {

        // The dialog and every view below are built once per instance and reused by each
        // beginDownload, which resets the two panels' visibility.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.download);
        dialog.setCancelable(false);

        buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCanceled = true;
                PRDownloader.cancel(downloadId);
                dialog.dismiss();
            }
        });


        textViewPercentage = (TextView) dialog.findViewById(R.id.textViewPercentage);
        textViewStatus = (TextView) dialog.findViewById(R.id.textViewDownloadStatus);
        textViewTitle = (TextView) dialog.findViewById(R.id.textViewRingtoneTitle);
        textViewDialogTextViewTitle = (TextView) dialog.findViewById(R.id.dialog_textView_title);

        linearLayoutDownloadRoot = (LinearLayout) dialog.findViewById(R.id.linearLayoutDownloadRoot);
        relativeLayoutDownloadSuccess = (RelativeLayout) dialog.findViewById(R.id.relativeLayoutDialogSuccessMessage);
        relativeLayoutDownloadSuccess.setVisibility(View.GONE);
        btnYes = (Button) dialog.findViewById(R.id.dialog_btn_yes);
        // Yes opens the Downloads screen and no only closes. Both dismiss the shared dialog, which
        // the next beginDownload shows again.
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, Downloads.class));
                dialog.dismiss();
            }
        });
        btnNo = (Button) dialog.findViewById(R.id.dialog_btn_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    Toast toast;

    private ThinDownloadManager downloadManagerThin;

    /**
     * url and imgUrl are paths joined to Config.DOMAIN_URL; id is posted to the server once the
     * download completes.
     */
    public void beginDownload(String title, String url, String imgUrl, String id) {
        this.id = id;
        // A cancel of an earlier download no longer hides this one's failure.
        isCanceled = false;
        dialog.show();
        Download(title, url);

        // title and imgUrl are read only by loadBitmap and saveBitmap after onDownloadComplete,
        // not during Download itself.
        this.imgUrl = imgUrl;
        this.title = title;
        relativeLayoutDownloadSuccess.setVisibility(View.GONE);
        linearLayoutDownloadRoot.setVisibility(View.VISIBLE);
    }

    /**
     * The URL is Config.DOMAIN_URL plus url. The file name is the cleaned title plus
     * Config.RINGTONE_EXTENSION, so two titles that clean to the same name write to the same file.
     */
    private void Download(String title, String url) {
        try {

            textViewTitle.setText(title);
            textViewDialogTextViewTitle.setText(title + context.getString(R.string.downloaded_successfully));
            downloadManagerThin = new ThinDownloadManager();
            Uri downloadUri = Uri.parse(Config.DOMAIN_URL + url);

            String sdCard = Environment.getExternalStorageDirectory().toString();
            File ringtoneFolder = new File(sdCard + Config.RINGTONE_PATH);
            // mkdir makes only the last folder of the path, so the folders above it must already
            // exist.
            if (!ringtoneFolder.exists()) {
                ringtoneFolder.mkdir();
            }

            PRDownloader.initialize(context);


            downloadId = PRDownloader.download(downloadUri.toString(), ringtoneFolder.getAbsolutePath(), getPureFileName(title) + Config.RINGTONE_EXTENSION)
                    .build()
                    .setOnProgressListener(new OnProgressListener() {
                        @Override
                        public void onProgress(Progress progress) {
                            // Integer percent in long arithmetic: 524288 of 2097152 bytes gives
                            // 52428800 / 2097152 = 25.
                            long percent = progress.currentBytes * 100 / progress.totalBytes;
                            textViewPercentage.setText(percent + " %");
                            textViewStatus.setText(getMB(progress.currentBytes) + " / " + getMB(progress.totalBytes));

                        }
                    })
                    .start(new OnDownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            // Swaps the progress panel for the success panel, then runs three
                            // follow-up steps. The icon save and the server post each run on their
                            // own and ignore failures.
                            relativeLayoutDownloadSuccess.setVisibility(View.VISIBLE);
                            linearLayoutDownloadRoot.setVisibility(View.GONE);
                            playSucces();
                            loadBitmap();
                            sendDownloadData();
                        }

                        @Override
                        public void onError(com.downloader.Error error) {
                            if (isCanceled == false) {
                                // Otherwise closes the dialog and shows the library's error text
                                // after the download_failed string.
                                dialog.dismiss();
                                UtilityGetter.showMessageBox(context, context.getString(R.string.download_failed) + error.toString());
                                PRDownloader.pause(downloadId);
                            }
                        }

                    });


        } catch (Exception er) {

            // An exception while setting up, such as one from the storage path or the request,
            // shows its message in place of the title and leaves the dialog open with its cancel
            // button.
            textViewTitle.setText(er.getMessage());

        }


    }


    /**
     * Fetches the item's picture through the shared Volley ImageLoader and hands a non-null bitmap
     * to saveBitmap; image errors are ignored.
     */
    private void loadBitmap() {
        try {
            // Paths of three or fewer characters count as no picture. A null imgUrl throws here
            // and the catch swallows it, so no icon is saved.
            if (imgUrl.length() > 3) {


                ImageLoader imageLoader = AppSingleton.getInstance(context).getImageLoader();
                String url = Config.DOMAIN_URL + imgUrl;


                imageLoader.get(url, new ImageLoader.ImageListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // ImageLoader may call onResponse first with a null bitmap while the
                        // request runs, then again with the loaded one; only a real bitmap is
                        // saved.
                        if (response.getBitmap() != null) {
                            saveBitmap(response.getBitmap());
                        }
                    }
                });

            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 85 into an icons folder inside the download folder. It
     * is named from the same cleaned title as the downloaded file, with Config.ICON_EXTENSION, so
     * the two match by name. Any write error leaves no icon and is ignored.
     */
    private void saveBitmap(Bitmap bmp) {

        String sdCard = Environment.getExternalStorageDirectory().toString() + Config.RINGTONE_PATH;
        File iconsFolder = new File(sdCard + "/icons");
        if (!iconsFolder.exists()) {
            iconsFolder.mkdir();
        }
        String filename = getPureFileName(title) + Config.ICON_EXTENSION;
        File dest = new File(iconsFolder, filename);
        try {
            FileOutputStream out = new FileOutputStream(dest);
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.flush();
            out.close();
        } catch (Exception e) {
        }
    }


    /**
     * Drops / : * " < > | ? and turns \ into _, so "A/B: C?" becomes "AB C" and "a\b" becomes
     * "a_b".
     */
    private String getPureFileName(String fileName) {

        return fileName.replace("/", "").replace("\\", "_").replace(":", "").replace("*", "").replace("\"", "").replace("<", "").replace(">", "").replace("|", "").replace("?", "");
    }

    private String id;



    /**
     * Converts bytes to megabytes of 1024 × 1024 bytes, shown with two decimals: 1572864 gives
     * "1.50 MB". DecimalFormat follows the default locale, so some devices show a comma.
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
        return size + " MB";
    }

    /**
     * Plays the bundled success sound once and releases the player when it ends. If
     * MediaPlayer.create returns null, start throws and the catch skips the sound.
     */
    private void playSucces() {
        try {
            MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.successes);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
            mediaPlayer.start();
        } catch (Exception e) {

        }
    }

    /**
     * Cancels the previous toast first, so a new message replaces it instead of queuing behind it.
     */
    private void showToastMessage(String msg) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    public static final String KEY_DOWNLOAD_ID = "id";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_COUNTRY = "country";

    /**
     * Posts id, email and country as form fields on the app's shared request queue. The response
     * and any error are ignored.
     */
    private void sendDownloadData() {
        String REGISTER_URL = Config.DOMAIN_URL + "post/downloads.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, REGISTER_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
            // Volley calls this when it sends the request, so id is read at that point, not when
            // the request object is made.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(KEY_DOWNLOAD_ID, id);
                params.put(KEY_EMAIL, UtilityGetter.getEmailAddress(context));
                params.put(KEY_COUNTRY, UtilityGetter.getCountryCode(context));
                return params;
            }
        };
        AppSingleton.getInstance(context).addToRequestQueue(stringRequest, Config.REQUEST_TAG);
    }


}
