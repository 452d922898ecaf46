/*
 * Shows one ringtone's detail screen from the intent extras: a header with icon, title,
 * description, rating bar, download button and banner ad, above a paged list of reviews. onCreate
 * reads the extras, inflates the header into the list, starts the first review request and wires
 * the download button to a new Download dialog. Review pages arrive as JSON on the shared Volley
 * queue; jsonExtractor builds the ReviewAdapter on the first page and appends later ones, and
 * counter is the offset sent for the next page. flag_loading is shared by the request callbacks
 * and the scroll listener so a scroll starts a page request only when none is pending. Back and
 * the home arrow show a loaded interstitial, otherwise they finish the activity.
 */
package com.telvarix.ethiopian_music;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONArray;
import org.json.JSONObject;

public class Detail extends AppCompatActivity {

    /**
     * Defaults that stay in place only when the intent carries no extras bundle at all.
     */
    private String ringtoneTitle="Ringtone",imgPath="",ringtonePath="",id="1",description="";
    private String avg_rate="",total_rate="";
    ViewGroup header;
    LayoutInflater layoutinflater;
    private ImageView imageViewRingtoneIcon;
    private TextView textViewDescription, textViewTitle;
    ListView listView; Toast toast;ProgressBar progressBarReview;
    ReviewAdapter adapter;
    AdView mAdView;
    InterstitialAd mInterstitialAd;
    private RelativeLayout relativeLayoutCommentBar ;
    /**
     * Number of server reviews added so far; zero means no page has produced rows yet, and
     * otherwise it is sent as the count offset for the next page.
     */
    int counter=0;
    /**
     * Set once the adapter is reused for a later page, so jsonExtractor notifies the existing
     * adapter instead of calling setAdapter again.
     */
    boolean isLoadingMore = false;
    /**
     * flag_loading is true while a review request is pending, and stays true after an empty later
     * page so scrolling stops asking for more; the three counters are the last values from
     * onScroll, read when scrolling stops.
     */
    boolean flag_loading = false;private int visibleItemCount, totalItemCount , firstVisibleItem;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        Bundle extras=getIntent().getExtras();
        if(extras!=null)
        {
            ringtoneTitle=extras.getString("title");
            imgPath=extras.getString("imgPath");
            ringtonePath=extras.getString("ringtonePath");
            id=extras.getString("id");
            description=extras.getString("description");
            avg_rate=extras.getString("avg_rate");
            total_rate=extras.getString("total_rate");
        }
        setTitle(ringtoneTitle);
        listView=(ListView)findViewById(R.id.listViewReview);
        // Installs a one-row placeholder adapter holding a single empty string; jsonExtractor
        // replaces it with the review adapter.
        testListView();
        try {
             layoutinflater =(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             // Inflated against listView so it gets list layout params, but not attached, because
             // addHeaderView attaches it.
             header=(ViewGroup)layoutinflater.inflate(R.layout.detail_header,listView,false);
            listView.addHeaderView(header);
 
            // Must be found before loadReview, since the request shows this progress bar
            // immediately.
            progressBarReview=(ProgressBar)header.findViewById(R.id.progressBarReview);
            // Also installs the scroll listener that requests later pages.
            loadReview();
            imageViewRingtoneIcon=(ImageView) header.findViewById(R.id.imageViewRingtoneIcon);
            textViewDescription=(TextView)header.findViewById(R.id.textViewRingtoneDescription);
            textViewTitle=(TextView)header.findViewById(R.id.textViewRingtoneTitle);
             textViewTitle.setText(ringtoneTitle);
            textViewDescription.setText(description);
            Button buttonDownload=(Button)header.findViewById(R.id.button_download);
            buttonDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     // Each click builds a fresh Download with its own dialog and download
                     // manager; title and description joined by an underscore become the sanitized
                     // file name.
                     Download download=new Download(getContext());
                    download.beginDownload(ringtoneTitle + "_" + description, ringtonePath, imgPath, id);
                }
            });
         } catch (Exception e) {
            showToastMessage(e.getMessage());
        }
        setRingtoneIcon();
        relativeLayoutCommentBar=(RelativeLayout) findViewById(R.id.relativeLayoutCommentBar) ;
        setRateInfo();
        loadAd();
    }

    private Context getContext()
    {
        return Detail.this;
    }

    /**
     * Hides the header's rating bar when there are no ratings, otherwise fills it; e.g. total_rate
     * "12" and avg_rate "4.5" show both values, while total_rate "0" hides the bar.
     */
    private void setRateInfo()
    {
        RelativeLayout relativeLayoutRateInfoBar=(RelativeLayout) header.findViewById(R.id.relativeLayoutRateBar);
        // Only the exact strings "0" and "0.0" count as no rating, so "0.00" would still show the
        // bar.
        if(total_rate.equals("0") || avg_rate.equals("0.0")
                || total_rate.length() <= 0 ||
                avg_rate.length() <= 0)
        {
            relativeLayoutRateInfoBar.setVisibility(View.GONE);
            return;
        }
       final TextView textViewAvgRate = (TextView) header.findViewById(R.id.textViewAvgRate);
         textViewAvgRate.setText(avg_rate);
        TextView textViewTotalRate=(TextView)header.findViewById(R.id.textViewTotalRate);
        textViewTotalRate.setText(total_rate);
    }

    /**
     * Shows the bundled drawable first and swaps in the remote image only when imgPath is longer
     * than three characters and a bitmap arrives.
     */
    private void setRingtoneIcon()
    {
        try
        {
            imageViewRingtoneIcon.setImageResource(R.drawable.ring);

            if (imgPath.length() > 3) {
                ImageLoader imageLoader = AppSingleton.getInstance(getApplicationContext())
                        .getImageLoader();
                String url = Config.DOMAIN_URL + imgPath;
                imageLoader.get(url, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // Volley's ImageLoader can call back at once with no bitmap while the
                        // image is still being fetched, so a null bitmap keeps the current icon.
                        if (response.getBitmap() != null) {
                            imageViewRingtoneIcon.setImageBitmap(response.getBitmap());
                        }
                    }

                    // On a load error the bundled drawable stays.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
            }
         }
        catch (Exception ex)
        {
            showToastMessage(ex.getMessage());
        }
    }

    /**
     * The home arrow behaves like back: it shows the interstitial if one has loaded, otherwise
     * closes the screen, and the event is reported as handled either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag=false;
        switch (item.getItemId()) {
            case android.R.id.home:
                if(mInterstitialAd.isLoaded())
                {
                    mInterstitialAd.show();

                 }
                else {
                    finish();
                }
                 flag= true;
                 break;
            default:
                flag= super.onOptionsItemSelected(item);
         }
        return flag;
    }

    /**
     * Cancels the previous toast so a new message replaces it instead of queuing behind it.
     */
    private void showToastMessage(String message)
    {
        if(toast!=null)
        {
            toast.cancel();
        }
         toast=Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT);
        toast.show();
    }

   /**
    * Commenting needs an account email containing "@"; without one a sign-in message box is shown,
    * otherwise the stored name is loaded asynchronously and the comment flow starts with it.
    */
   public void openComment(View view)
    {
        if(!UtilityGetter.getEmailAddress(getContext()).contains("@"))
        {
            UtilityGetter.showMessageBox(getContext(),
                    getContext().getString(R.string.please_sign_in_with_google));
        }
       else
        {
            AppPreference.loadName(getContext(), new AppPreference.OnNameListener() {
                @Override
                public void onGetName(String name) {
                    openSendCommentDialog(name);
                }
            });

        }
    }

    /**
     * Reads the comment text from the activity's editText and hands name, text and ringtone id to
     * Comment. onSend hides the comment bar and onFail shows it again; onSuccess shows the review
     * locally, clears the box and plays a sound.
     */
    private void openSendCommentDialog(final String name)
    {
        final EditText editTextComment=(EditText)findViewById(R.id.editText);
        new Comment(this, name, editTextComment.getText().toString(),
                id, new Comment.OnResponseListener() {
            @Override
            public void onSuccess(float rating)
            {
                try
                {
                    // The adapter is null until a review page has loaded; then the sent review is
                    // not added to the list.
                    if(adapter!=null) {
                        // Built before the text box is cleared below, with an empty id, the date
                        // "Now" and the rating truncated to an int, e.g. 4.5f becomes "4".
                        ReviewClass obj = new ReviewClass("", name, editTextComment.getText().toString(), String.valueOf((int) rating), "Now");
                        // Local additions do not touch counter, so the next page offset counts
                        // only reviews from the server.
                        adapter.add(obj);
                        adapter.notifyDataSetChanged();
                     }
                }
                catch (Exception ex){};
                showToastMessage(getApplicationContext().getString(R.string.review_sent_success));
                editTextComment.getText().clear();
                playSuccess();
            }

            @Override
            public void onFail() {
                showToastMessage(getApplicationContext().getString(R.string.review_send_not_success));
                relativeLayoutCommentBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSend() {
                showToastMessage(getContext().getString(R.string.sending_review));
                relativeLayoutCommentBar.setVisibility(View.GONE);
            }
        });
     }

    private void showProgress()
    {
        progressBarReview.setVisibility(View.VISIBLE);
    }

    private void hideProgress()
    {
        progressBarReview.setVisibility(View.GONE);
    }

    /**
     * The first page is requested without a count parameter.
     */
    private void loadReview()
    {
        volleyJsonObjectRequest(Config.DOMAIN_URL + "json/reviews.php?id=" + id);
         loadListViewEvents();
    }

    /**
     * Shows the progress bar and marks a request pending, then queues it under Config.REQUEST_TAG;
     * both callbacks hide the progress bar and clear the pending flag.
     */
    public void volleyJsonObjectRequest(String url) {
        showProgress();
        flag_loading = true;
        // With a null body Volley's JsonObjectRequest issues a GET.
        JsonObjectRequest jsonObjectReq = new JsonObjectRequest(
                url,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Cleared before parsing so that jsonExtractor can set it again when a
                        // later page comes back empty.
                        flag_loading = false;
                        jsonExtractor(response.toString());
                        hideProgress();


                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgress();
                        // Clearing the flag lets the next scroll to the end retry the same offset.
                        flag_loading = false;
                    }
                });

        AppSingleton.getInstance(getContext()).addToRequestQueue(jsonObjectReq,
                Config.REQUEST_TAG);
    }

    /**
     * Parses a page of reviews into the adapter. An empty first page keeps counter at zero, so the
     * next load builds a new adapter and calls setAdapter again.
     */
    private void jsonExtractor(String JsonStr)
    {
        //Reuse the adapter when loading more
        if(adapter!=null && counter!=0)
        {
            isLoadingMore=true;
        }
        else //Initialize adpter for first time
        {
            adapter = new ReviewAdapter(getContext(),R.layout.single_row);
         }
        if (JsonStr != null) {
            try {
                JSONObject jsonObj = new JSONObject(JsonStr);
                JSONArray reviews = jsonObj.getJSONArray("reviews");
                // An empty page after rows were loaded means no more reviews: flag_loading stays
                // true and the scroll listener stops requesting. An empty first page takes the
                // else branch and installs an empty adapter over the placeholder.
                if(reviews.length() == 0 && counter != 0)
                {
                    flag_loading=true;
                }
                else
                {
                    for (int i = 0; i < reviews.length(); i++) {
                        JSONObject c = reviews.getJSONObject(i);
                        // This local id shadows the ringtone id field, which later requests still
                        // use.
                        String id = c.getString("id");
                        String name = c.getString("name");
                        String comment = c.getString("comment");
                        String numStars = c.getString("stars");
                        String reviewDate = c.getString("date");

                        ReviewClass obj = new ReviewClass(id, name, comment, numStars, reviewDate);
                        adapter.add(obj);
                        // E.g. a first page of 10 rows leaves counter at 10, so loadMore sends
                        // count=10.
                        counter++;

                    }
                    //Check it is loading more
                    if (!isLoadingMore) {
                        // Once isLoadingMore is set it stays set, so every later page only
                        // notifies the reused adapter.
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception ex)
            {
                // A missing key or bad JSON stops the page midway; rows already added stay in the
                // adapter and in counter, but the adapter is neither set nor notified.
                showToastMessage("Error on Extract json."+ex.getMessage());
            }
        }
    }

    /**
     * Plays a short sound with a new MediaPlayer released on completion; MediaPlayer.create
     * returns null on failure, and the resulting exception is swallowed.
     */
    private void playSuccess()
    {
        try
        {
            MediaPlayer mediaPlayer = MediaPlayer.create(getContext(), R.raw.pop);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
            mediaPlayer.start();
        }
        catch (Exception e)
        {

        }

    }

    private void testListView()
    {
        try
        {
            String []k = {""};
            ArrayAdapter<String> adapter=new ArrayAdapter<String>(getContext(),R.layout.hiden_layout,R.id.textViewHidden,k);
            listView.setAdapter(adapter);
         }
        catch (Exception ex)
        {

        }
    }

    /**
     * onScroll only caches positions; the next page is requested when scrolling stops with the
     * last row visible and nothing pending. E.g. first 5 plus visible 6 equals total 11, which
     * triggers loadMore, and the total includes the header row.
     */
    private void loadListViewEvents()
    {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Detail.this.firstVisibleItem = firstVisibleItem;
                Detail.this.visibleItemCount = visibleItemCount;
                Detail.this.totalItemCount = totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
               int lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem == totalItemCount) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        if(!flag_loading) {
                            // Set before loadMore so another idle event cannot queue a second
                            // request.
                            flag_loading = true;
                            loadMore();
                        }
                    }
                }
            }
        });
    }
    private void loadMore()
    {
        // The offset is the number of server reviews already shown.
        volleyJsonObjectRequest(Config.DOMAIN_URL + "json/reviews.php?id="+id+"&count="+ String.valueOf(counter));
    }

    /**
     * Loads the header banner, made visible only once an ad arrives, then creates the interstitial
     * used by back and home with the same AdRequest. Errors here show a long toast directly rather
     * than through showToastMessage.
     */
    private void loadAd()
    {
        try
        {
            mAdView=(AdView) header.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    mAdView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });
            //Load interstitialAd
            mInterstitialAd=new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
            mInterstitialAd.loadAd(adRequest);
        }
        catch (Exception ex)
        {
            Toast.makeText(getApplicationContext(),ex.getMessage(),Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Only a back key-down is consumed, showing the loaded interstitial or finishing; every other
     * key falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag=false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    flag=true;
                    if(mInterstitialAd.isLoaded())
                    {
                        mInterstitialAd.show();

                    }
                    else {
                        finish();
                    }
                    break;
            }
        }
        if(flag==true)
        {
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }
}
