/*
 * Collects a star rating for a comment the caller already has and posts it for one ringtone. The
 * constructor stores its inputs and opens the dialog straight away. Pressing send enqueues a
 * Volley POST to Config.DOMAIN_URL + "post/review.php", calls onSend and closes the dialog. The
 * server's reply later reaches onSuccess or onFail, and the form body is built from the fields and
 * the rating bar when Volley encodes it.
 */
package com.telvarix.ethiopian_music;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class Comment {

    RatingBar ratingBar;
    private Dialog dialog;
    private Context context;
    private TextView textViewStars;
    private TextView textViewComment;
    private String userComment;
    private String id;
    private String name;
    ProgressDialog progressDialog;

    /**
     * Form field names of the POST body built in getParams.
     */
    public static final String KEY_COMMENT = "comment";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_COUNTRY = "country";
    public static final String KEY_RINGTONE_ID = "rid";
    public static final String KEY_STARS = "stars";
    public static final String KEY_NAME = "name_";

    /**
     * onSend fires on the click, before the request finishes; onSuccess or onFail follows when
     * Volley delivers the reply or the error.
     */
    public interface OnResponseListener {
        void onSuccess(float stars);

        void onFail();

        void onSend();
    }

    private OnResponseListener onResponseListener;


    public Comment(Context context, String name, String userComment, String ringtoneID, OnResponseListener onResponseListener) {
        this.context = context;
        this.userComment = userComment;
        this.id = ringtoneID;
        this.name = name;
        this.onResponseListener = onResponseListener;
        showDialog();
    }


    private void showDialog() {

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.comment_send);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        textViewStars = (TextView) dialog.findViewById(R.id.textViewNumStars);
        // The dialog opens at five stars, matching this label.
        textViewStars.setText("5 " + context.getString(R.string.star));
        ratingBar = (RatingBar) dialog.findViewById(R.id.rating);
        ratingBar.setRating(5f);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                try {
                    // Ratings below one are pushed back to one. That setRating re-enters this
                    // listener with 1, which shows "1 star"; a rating of 3 shows "3 stars".
                    if (rating < 1) {
                        ratingBar.setRating(1);
                    }
                    if (rating > 1) {
                        textViewStars.setText(String.valueOf((int) rating) + " " + context.getString(R.string.stars));
                    } else {
                        textViewStars.setText("1 " + context.getString(R.string.star));
                    }
                } catch (Exception e) {

                }
            }
        });


        textViewComment = (TextView) dialog.findViewById(R.id.textViewComment);
        textViewComment.setText(userComment);


        Button btnSendComment = (Button) dialog.findViewById(R.id.button_send_comment);
        btnSendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is only queued here, so onSend and dismiss run before any reply; the
                // rating bar stays referenced for the later callbacks.
                sendCommentVolley();
                onResponseListener.onSend();
                dialog.dismiss();
            }
        });


        dialog.show();


    }


    private void sendCommentVolley() {
        String REGISTER_URL = Config.DOMAIN_URL + "post/review.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, REGISTER_URL,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Only a body of exactly "ok" counts as success; anything else, including
                        // "ok" with trailing whitespace, is a failure.
                        if (response.equals("ok")) {
                            onResponseListener.onSuccess(ratingBar.getRating());
                        } else {
                            onResponseListener.onFail();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onResponseListener.onFail();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it encodes the body, so the rating is read from the bar
                // then, not at click time. Email and country come from UtilityGetter.
                Map<String, String> params = new HashMap<String, String>();
                params.put(KEY_COMMENT, userComment);
                params.put(KEY_EMAIL, UtilityGetter.getEmailAddress(context));
                params.put(KEY_COUNTRY, UtilityGetter.getCountryCode(context));
                params.put(KEY_RINGTONE_ID, id);
                // Stars are sent truncated to an int while onSuccess reports the float value, so
                // 4.0 is sent as "4".
                params.put(KEY_STARS, String.valueOf((int) ratingBar.getRating()));
                params.put(KEY_NAME, name);
                return params;
            }
        };

        // Adding request to the app's shared request queue
        AppSingleton.getInstance(context).addToRequestQueue(stringRequest, Config.REQUEST_TAG);
    }

}
