/*
 * Collects a free-text feedback message, shows a live character count under the field, and posts
 * the text with an email address and country code to the server's feedback endpoint. sendFeedback
 * refuses empty text, queues the POST on the shared request queue and opens a progress dialog that
 * Back cannot dismiss. Both the response listener and the error listener dismiss that dialog. A
 * body of exactly "ok" closes the screen; any other body or a network error keeps the screen open
 * and shows a toast. Toasts share one field, so each new message cancels the one before it.
 */
package com.telvarix.ethiopian_music;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends AppCompatActivity {
    EditText editTextFeedback;
    TextView textViewCounter;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        editTextFeedback = (EditText) findViewById(R.id.editTextFeedback);
        textViewCounter = (TextView) findViewById(R.id.textViewCharCounter);
        editTextFeedback.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The limit is only shown as text, and this watcher neither trims nor blocks
                // input. It counts the whole current text on every change instead of using the
                // callback arguments, so 12 typed characters show "12/255".
                int max_count = 255;
                int count = editTextFeedback.getText().toString().length();
                textViewCounter.setText(String.valueOf(count) + "/" + max_count);

            }
        });
    }
    /**
     * These are the form field names sent in the POST body built by getParams below.
     */
    public static final String KEY_FEEDBACK = "feedback";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_COUNTRY = "country";
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) item finishes the activity and reports the event as handled; any other
        // item gets the superclass result.
        boolean retValue = true;

        switch (item.getItemId()){

            case android.R.id.home:
                finish();
                break;
            default:retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    /**
     * Takes a View because that is the signature Android needs for a click handler named in a
     * layout.
     */
    public void sendFeedback(View view) {
        if(editTextFeedback.getText().toString().length() == 0){
            showToastMessage("Please enter your feedback first.");
        }else{
            sendFeedbackVolley();
            // The listeners in sendFeedbackVolley dismiss this dialog through the progressDialog
            // field. setCancelable(false) stops Back from closing it while the request is pending.
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Feedback");
            progressDialog.setMessage("Sending your feedback");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }
    }

    private void sendFeedbackVolley() {
        String REGISTER_URL = Config.DOMAIN_URL + "post/feedback.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, REGISTER_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Only the exact body "ok" counts as success; surrounding whitespace or any other
                // text takes the failure branch.
                if(response.equals("ok")){
                    FeedbackActivity.this.showToastMessage("Feedback Sent. thank you for your feedback");
                    progressDialog.dismiss();
                    FeedbackActivity.this.finish();
                }else{
                    showToastMessage("Unable to send your comment. please try again ");
                    progressDialog.dismiss();

                }
            }

        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showToastMessage("Unable to send your comment. please check your internet connection");
                        progressDialog.dismiss();

                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                //Adding parameters to request
                params.put(KEY_FEEDBACK, editTextFeedback.getText().toString());
                params.put(KEY_EMAIL,UtilityGetter.getEmailAddress(getApplicationContext()));
                params.put(KEY_COUNTRY, UtilityGetter.getCountryCode(getApplicationContext()));

                //returning parameter
                return params;
            }
        };
        // The request is tagged with Config.REQUEST_TAG on the app-wide queue held by
        // AppSingleton.
        AppSingleton.getInstance(this).addToRequestQueue(stringRequest, Config.REQUEST_TAG);
    }
    Toast toast;
    /**
     * Cancelling the previous toast first keeps quick repeated messages from queuing up one after
     * another.
     */
    private void showToastMessage(String msg) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
        toast.show();
    }
}
