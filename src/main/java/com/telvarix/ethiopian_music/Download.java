/*
 * Shows a non-cancelable progress dialog and downloads a ringtone to a folder on external storage
 * with ThinDownloadManager. The constructor builds the dialog and its buttons; beginDownload shows
 * it, starts the transfer and stores the icon URL and title that the completion path uses. On
 * completion the progress panel is swapped for a success panel, a sound plays, the icon is fetched
 * and saved as a JPEG beside the ringtone under the same sanitized name, and the download is
 * posted to the server. A failure dismisses the dialog and shows a message unless the user
 * cancelled, which also cancels every queued request.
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
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.RetryPolicy;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class Download {
    private Context context;
    private ThinDownloadManager downloadManagerThin;
    Dialog dialog; TextView textViewPercentage,textViewStatus,textViewTitle,textViewDialogTextViewTitle;
    LinearLayout linearLayoutDownloadRoot;
    Button btnNo,btnYes;
    Button buttonCancel;Toast toast;
    /**
     * Lets onDownloadFailed tell a user cancel from a real failure; it is never reset, but each
     * download click creates a new Download.
     */
    private boolean isCanceled=false;
    private String id;
     RelativeLayout relativeLayoutDownloadSuccess;
    /**
     * Keys of the POST parameters sent by sendDownloadData.
     */
    public static final String KEY_DOWNLOAD_ID = "id";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_COUNTRY = "country";
    String imgUrl,title;
    public Download(Context context)
    {
        this.context=context;
        load();
    }
    /**
     * Builds the dialog once per instance, with the success panel hidden until a download
     * completes.
     */
    private void load()
    {
        dialog=new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.download);
        // Back cannot dismiss the dialog; only the cancel, yes and no buttons close it.
        dialog.setCancelable(false);
        buttonCancel=(Button)dialog.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before cancelAll so the failure callback for the cancelled request stays
                // silent.
                isCanceled=true;
                downloadManagerThin.cancelAll();
                dialog.dismiss();
            }
        });
        textViewPercentage=(TextView)dialog.findViewById(R.id.textViewPercentage);
        textViewStatus=(TextView)dialog.findViewById(R.id.textViewDownloadStatus);
        textViewTitle=(TextView) dialog.findViewById(R.id.textViewRingtoneTitle);
        textViewDialogTextViewTitle=(TextView)dialog.findViewById(R.id.dialog_textView_title);
        linearLayoutDownloadRoot=(LinearLayout) dialog.findViewById(R.id.linearLayoutDownloadRoot);
        relativeLayoutDownloadSuccess=(RelativeLayout)dialog.findViewById(R.id.relativeLayoutDialogSuccessMessage);
        relativeLayoutDownloadSuccess.setVisibility(View.GONE);
        btnYes=(Button)dialog.findViewById(R.id.dialog_btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes opens the Downloads screen from the success panel.
                context.startActivity(new Intent(context,Downloads.class)) ;
                dialog.dismiss();
            }
        });
        btnNo=(Button)dialog.findViewById(R.id.dialog_btn_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    public void beginDownload(String title, String url,String imgUrl,String id)
    {
        this.id=id;
        dialog.show();
        Download(title,url);
        // imgUrl and title are read only on the completion path, by loadBitmap and saveBitmap.
        this.imgUrl=imgUrl;
        this.title=title;
        relativeLayoutDownloadSuccess.setVisibility(View.GONE);
        linearLayoutDownloadRoot.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the dialog texts, prepares the destination and queues one high-priority request on a
     * new manager, which is released on completion or failure.
     */
    private void Download(String title,String url)
    {
        try
        {
            textViewTitle.setText(title);
            // The success message is set now so the success panel is ready when it is shown.
            textViewDialogTextViewTitle.setText(title+context.getString(R.string.downloaded_successfully));

            downloadManagerThin = new ThinDownloadManager();
            Uri downloadUri=Uri.parse(Config.DOMAIN_URL+url);
            String sdCard = Environment.getExternalStorageDirectory().toString();
            File ringtoneFolder=new File(sdCard+Config.RINGTONE_PATH);
            if(!ringtoneFolder.exists())
            {
                // mkdir creates only the last folder level, so the parent path must already exist.
                ringtoneFolder.mkdir();
            }
            // 10,000 ms initial timeout, up to 9 retries, backoff multiplier 4.
            RetryPolicy retryPolicy = new DefaultRetryPolicy(10000, 9, 4f);
            // The file name is the sanitized title plus the configured extension, e.g. "Song: A?"
            // becomes "Song A".
            Uri destinationUri=Uri.parse(ringtoneFolder.getAbsolutePath()+"/"+
                    getPureFileName(title)+Config.RINGTONE_EXTENSION);
            DownloadRequest downloadRequest=new DownloadRequest(downloadUri).addCustomHeader("Auth-Token", "1234").
                    setRetryPolicy(retryPolicy).setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.HIGH)
                    .setDownloadListener(new DownloadStatusListener() {
                        @Override
                        public void onDownloadComplete(int id) {
                            downloadManagerThin.release();
                            relativeLayoutDownloadSuccess.setVisibility(View.VISIBLE);
                            linearLayoutDownloadRoot.setVisibility(View.GONE);
                            playSucces();
                            loadBitmap();
                            sendDownloadData();
                        }



                        @Override
                        public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                            downloadManagerThin.release();
                            if (!isCanceled) {
                                dialog.dismiss();
                                 UtilityGetter.showMessageBox(context,context.getString(R.string.download_failed));
                                 }
                        }

                        @Override
                        public void onProgress(int id, long totalBytes, long downlaodedBytes, int progress) {
                            // E.g. progress 42 shows "42 %", next to downloaded and total sizes
                            // from getMB.
                            textViewPercentage.setText(String.valueOf(progress)+" %");
                            textViewStatus.setText(getMB(downlaodedBytes)+" / "+getMB(totalBytes));
                        }
                    });

            downloadManagerThin.add(downloadRequest);
        }
        catch (Exception ex)
        {
          // The error text replaces the title in the still-open dialog rather than showing a
          // toast.
          textViewTitle.setText(ex.getMessage());
        }
    }

    /**
     * Fetches the icon only when imgUrl is longer than three characters, and saves it only when a
     * bitmap arrives; errors are ignored.
     */
    private void loadBitmap()
    {
        try
        {
            if (imgUrl.length() > 3) {
                ImageLoader imageLoader = AppSingleton.getInstance(context)
                        .getImageLoader();
                String url = Config.DOMAIN_URL + imgUrl;
                imageLoader.get(url, new ImageLoader.ImageListener() {

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (response.getBitmap() != null) {
                            saveBitmap(response.getBitmap());
                        }

                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
            }
        }
        catch (Exception ex)
        {
         }
    }

    /**
     * Writes the icon as a JPEG at quality 85 into an icons subfolder of the ringtone folder;
     * write errors are ignored.
     */
    private void saveBitmap(Bitmap btmp)
    {
        String sdCard = Environment.getExternalStorageDirectory().toString()+Config.RINGTONE_PATH;

        File iconsFolder=new File(sdCard+"/icons");
        if(!iconsFolder.exists())
        {
            iconsFolder.mkdir();
        }
        // Uses the same sanitized title as the audio file, so icon and ringtone share a base name.
        String filename = getPureFileName(title) + Config.ICON_EXTENSION;
        File dest = new File(iconsFolder, filename);
        try {
            FileOutputStream out = new FileOutputStream(dest);

            btmp.compress(Bitmap.CompressFormat.JPEG, 85, out);

            out.flush();
            out.close();

        } catch (Exception e) {

        }

    }


    /**
     * Drops / : * " < > | and ?, and turns a backslash into an underscore, e.g. "AC/DC: Live?"
     * becomes "ACDC Live".
     */
    private String getPureFileName(String filename)
    {
        return filename.replace("/","").replace("\\","_").replace(":","").replace("*","")
                .replace("\"","").replace("<","").replace(">","").replace("|","").replace("?","");
    }

    /**
     * Divides bytes by 1024 twice and formats two decimals in the default locale, e.g. 1,572,864
     * gives "1.50 MB"; a formatting error leaves just " MB".
     */
    private String getMB(long size)
    {
        String temp="";
        double d=size;
        d=d/1024/1024;
        try
        {
            DecimalFormat form =new DecimalFormat("0.00");
            temp=form.format(d);
        }

        catch (Exception e)
        {

        }
        return temp+" MB";
    }

    /**
     * Same pattern as Detail's sound: a fresh player released on completion, with failures
     * swallowed.
     */
    private void playSucces()
    {
        try {
            MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.successes);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
            mediaPlayer.start();
        }
        catch (Exception ex)
        {

        }
    }
    /**
     * Posts the ringtone id, account email and country code after a completed download. The
     * response is ignored, and the request goes on the app's shared queue.
     */
    private void sendDownloadData()
    {
        String REGISTER_URL = Config.DOMAIN_URL+"post/downloads.php";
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
                }){
            @Override
            protected Map<String,String> getParams(){
                // Volley calls getParams when it builds the POST body, so the email and country
                // are read at send time, not when the request is queued.
                Map<String,String> params = new HashMap<String, String>();
                //Adding parameters
                params.put(KEY_DOWNLOAD_ID, id);
                String emailAddress = UtilityGetter.getEmailAddress(context);
                params.put(KEY_EMAIL,emailAddress);
                String country=UtilityGetter.getCountryCode(context);
                params.put(KEY_COUNTRY,country);
                return params;
            }

        };

        //Adding request to the app's shared queue
        AppSingleton.getInstance(context).addToRequestQueue(stringRequest, Config.REQUEST_TAG);

    }

    /**
     * Cancels any previous toast from this instance before showing a long one.
     */
    private void showToastMessage(String message)
    {
        if(toast!=null)
        {
            toast.cancel();
        }
        toast=Toast.makeText(context,message,Toast.LENGTH_LONG);
        toast.show();
    }



}
