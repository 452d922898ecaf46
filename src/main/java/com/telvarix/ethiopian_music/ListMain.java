/*
 * Drives a paged ringtone list inside a given layout: it fetches JSON pages from ring_list.php,
 * turns each item into a RingListClass row and adds more rows when the user scrolls to the end. A
 * search (loadList) or a category (loadByCategory) resets the page counter and sets its filter.
 * loadMore reuses whichever filter is set and passes itemCount as the offset. itemCount,
 * flag_loading and hasItem are shared by the network callbacks, the scroll listener and the error
 * views. Together they decide whether a reply replaces the list or extends it, and which error
 * view appears. Tapping a row opens Detail once storage permission is granted.
 */
package com.telvarix.ethiopian_music;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.wang.avi.AVLoadingIndicatorView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListMain {
    SwipeRefreshLayout swipeRefreshLayout;
    RingListAdapter adapter;
    Toast toast;
    ListView listView;
    ErrorClass errorClass;
    private Context context;
    private RelativeLayout view;
    /**
     * These three hold the latest values from onScroll, so onScrollStateChanged can tell whether
     * the last row is on screen.
     */
    private int totalItemCount;
    private int firstVisibleItem;
    private int visibleItemCount;
    AVLoadingIndicatorView footerAvLoading;
    RelativeLayout footerRetry;
    /**
     * Rows loaded so far; 0 means the next reply starts a fresh adapter, and a positive value is
     * sent as the paging offset.
     */
    private int itemCount = 0;
    /**
     * The last URL requested, which the error view's retry button sends again.
     */
    private String currentUrl = "";
    /**
     * Set once any reply has produced rows, so later first-page failures show a toast instead of
     * the full error view.
     */
    private boolean hasItem = false;
    /**
     * Query and catID are the current filters; loadList and loadByCategory each set one of them
     * and clear the other.
     */
    private String Query = "";
    private String catID = "";
    LayoutInflater layoutinflater;
    ViewGroup footer;
    AdManager adManager;

    public ListMain(Context context, RelativeLayout view) {
        this.context = context;
        this.view = view;
        this.listView = (ListView) view.findViewById(R.id.list_view);
        this.adapter = new RingListAdapter(context, R.layout.single_row);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // The spinner starts on, because the first page is requested a few lines below.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // loadList("") also clears the search and category, so pulling to refresh always
                // returns to the unfiltered list.
                loadList("");
                itemCount = 0;
            }
        });
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#126DDC"), Color.parseColor("#F40B0B"), Color.parseColor("#03A464"));
        loadErrorClass();
        listViewEvents();
        // The request is queued before the footer views exist below. Volley delivers the reply
        // later on the main thread, after the constructor has set them up.
        loadList("");
        layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footer = (ViewGroup) layoutinflater.inflate(R.layout.footer_loading, listView, false);
        listView.addFooterView(footer);
        adManager = new AdManager(context, listView);
        // A click handler on the footer makes it take the tap itself, so footer taps do not reach
        // the list's item click listener.
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        setListViewForLoadingMore();
        loadFooterLoading();
    }

    public void loadList(String Query) {
        try {
            this.Query = Query;
            this.catID = "";
            // Resetting the count makes the reply build a new adapter and show the swipe spinner
            // instead of the footer.
            if (itemCount > 0) {
                itemCount = 0;
            }
            // Clearing the flag allows scroll paging again after a previous "no more" reply had
            // blocked it.
            flag_loading = false;

            // URLEncoder turns spaces into '+', so "slow song" is sent as q=slow+song. Any
            // encoding exception is reported as a toast.
            volleyJsonObjectRequest(Config.DOMAIN_URL + "json/ring_list.php?q=" + URLEncoder.encode(Query, "utf-8"));

        } catch (Exception ex) {
            showToastMessage(ex.getMessage());

        }
    }

    public void loadByCategory(String catID) {
        try {
            this.catID = catID;
            this.Query = "";
            if (itemCount > 0) {
                itemCount = 0;
            }
            flag_loading = false;
            volleyJsonObjectRequest(Config.DOMAIN_URL + "json/ring_list.php?cat=" + URLEncoder.encode(catID, "utf-8"));

        } catch (Exception ex) {
            showToastMessage(ex.getMessage());

        }
    }

    /**
     * True while a paging request is pending or after an empty page; while it is set, the scroll
     * listener starts no new request.
     */
    boolean flag_loading = false;

    public void volleyJsonObjectRequest(String url) {
        // Only the first page uses the swipe spinner; later pages show the footer indicator from
        // loadMore instead.
        if (itemCount == 0) {
            showProgressBar();
        }
        currentUrl = url;
        JsonObjectRequest jsonObjectReq = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The flag is cleared before extraction so jsonExtractor can set it again
                        // when the page comes back empty.
                        flag_loading = false;
                        jsonExtractor(response.toString());
                        // The raw response is passed on to AdManager, which receives every page
                        // this list loads.
                        adManager.loadAD(response.toString());
                        if (itemCount > 0) {
                            hideFooterLoading();
                        }
                        hideProgressBar();
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // If a later page fails, the footer shows its retry view. If the first page fails
                // with nothing shown yet, the full error view appears. If the first page fails
                // while older rows still exist, for example on a refresh, only a toast is shown.
                if (itemCount > 0) {
                    showFooterRetry();
                } else if (!hasItem) {
                    errorClass.showErrorMessage();

                } else {
                    showToastMessage(context.getString(R.string.cant_load_retry));
                }
                hideProgressBar();

            }
        });
        // Adding request to request queue
        AppSingleton.getInstance(context).addToRequestQueue(jsonObjectReq, Config.REQUEST_TAG);

    }

    private void jsonExtractor(String jsonStr) {
        try {
            // A first page always gets a new adapter, which drops the rows from any earlier search
            // or category.
            if (itemCount == 0) {
                adapter = new RingListAdapter(context, R.layout.single_row);
            }
            boolean isThereItem = false;
            // Whether this reply extends an existing list is recorded before the loop, because the
            // loop changes itemCount.
            if (itemCount > 0) {
                isThereItem = true;
            }
            if (jsonStr != null) {

                JSONObject jsonObj = new JSONObject(jsonStr);
// Getting JSON Array node
                JSONArray ringtones = jsonObj.getJSONArray("ring");
                // An empty page after earlier ones means the end of the results. Setting
                // flag_loading stops further scroll requests until loadList or loadByCategory
                // clears it.
                if (ringtones.length() == 0 && itemCount > 0) {
                    showToastMessage(context.getString(R.string.no_more_ringtone));
                    flag_loading = true;
                } else if (ringtones.length() == 0) {
                    showToastMessage(context.getString(R.string.result_not_found));
                    // The new empty list replaces the earlier results.
                    listView.setAdapter(adapter);
                    return;
                }

                for (int i = 0; i < ringtones.length(); i++) {
                    JSONObject c = ringtones.getJSONObject(i);
                    // getString throws if a key is absent, and the catch below reports it as a
                    // toast.
                    String id = c.getString("id");
                    String title = c.getString("title");
                    String description = c.getString("description");
                    String ring_tone_path = c.getString("ring_tone_path");
                    String cat_id = c.getString("cat_id");
                    String date_time = c.getString("date_time");
                    String image_path = c.getString("image_path");
                    String cat_name = c.getString("cat_name");
                    String avg_rate = c.getString("rate");
                    String total_rate = c.getString("total_rate");
                    RingListClass obj = new RingListClass(id, title, description, ring_tone_path, cat_id, date_time, image_path, cat_name, avg_rate, total_rate);
                    adapter.add(obj);
                    // The count becomes the next offset: after 20 rows, loadMore asks for
                    // count=20.
                    itemCount++;

                }
                // A fresh list needs the new adapter attached; an extended list only needs a
                // refresh of the adapter it already has.
                if (!isThereItem) {
                    listView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }

                if (itemCount > 0) {
                    errorClass.hideErrorMessage();
                    hasItem = true;

                }
            }
        } catch (Exception ex) {
            showToastMessage("Error on Extract json." + ex.getMessage());
        }
    }

    private void listViewEvents() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int i, long l) {
                try {
                    // Rows open only when MainActivity reports that write storage permission is
                    // granted; otherwise a toast asks for it.
                    if (MainActivity.instance().isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        RingListClass ringClass = (RingListClass) adapterView.getItemAtPosition(i);
                        Intent intent = new Intent(context, Detail.class);
                        intent.putExtra("id", ringClass.id);
                        intent.putExtra("title", ringClass.title);
                        intent.putExtra("imgPath", ringClass.imagePath);
                        intent.putExtra("ringtonePath", ringClass.ringtonePath);
                        intent.putExtra("description", ringClass.description);
                        intent.putExtra("cat_name", ringClass.categoryName);
                        intent.putExtra("avg_rate", ringClass.avg_rate);
                        intent.putExtra("total_rate", ringClass.total_rate);

                        // From API 21 the row's profile image is animated into Detail as a shared
                        // element, matched by the img_trans transition name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.instance(),
                                    view.findViewById(R.id.profile_image),
                                    context.getString(R.string.img_trans));

                            context.startActivity(intent, options.toBundle());
                        } else {
                            context.startActivity(intent);
                        }

                    } else {
                        showToastMessage("Please allow this permission to get downloaded ringtone list then try again");
                    }
                } catch (Exception e) {
                    showToastMessage(e.getMessage());
                }


            }
        });
    }

    private void showToastMessage(String msg) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }


    private void setListViewForLoadingMore() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll fires often, so it only stores the values; the decision waits until
                // scrolling stops.
                ListMain.this.firstVisibleItem = firstVisibleItem;
                ListMain.this.visibleItemCount = visibleItemCount;
                ListMain.this.totalItemCount = totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // With first visible 10, 8 visible and a total of 18, lastInScreen is 18, so the
                // bottom is reached. The total includes the footer row.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if ((lastInScreen == totalItemCount) && (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)) {
                    if (flag_loading == false) {
                        // The flag is set before the request so further idle events at the bottom
                        // cannot queue duplicate pages.
                        flag_loading = true;
                        loadMore();
                    }
                }
            }
        });

    }

    private void loadMore() {

        try {
            // Builds count=itemCount&q=query; when a category is set, that URL is replaced with
            // count and cat instead.
            String moreQuery = Config.DOMAIN_URL + "json/ring_list.php?count=" + String.valueOf(itemCount) + "&q=" + URLEncoder.encode(Query, "utf-8");
            if (this.catID.length() > 0) {
                moreQuery = Config.DOMAIN_URL + "json/ring_list.php?count=" + String.valueOf(itemCount) + "&cat=" + URLEncoder.encode(catID, "utf-8");
            }
            volleyJsonObjectRequest(moreQuery);
            // The footer indicator shows only after the request is queued, and it is hidden again
            // when a later page succeeds.
            showFooterLoading();


        } catch (Exception ex) {

        }

    }


    private void loadErrorClass() {
        errorClass = new ErrorClass(context, view.findViewById(R.id.relativeLayoutError));
        errorClass.setOnRetryListener(new ErrorClass.OnRetryListener() {
            @Override
            public void onRetryListener() {
                // Retry sends the last URL again, whether that was a first page or a later one.
                volleyJsonObjectRequest(currentUrl);
                errorClass.hideErrorMessage();
            }
        });
    }

    private void showProgressBar() {
        swipeRefreshLayout.setRefreshing(true);
    }

    private void hideProgressBar() {
        swipeRefreshLayout.setRefreshing(false);
    }

    private void loadFooterLoading() {
        footerRetry = (RelativeLayout) footer.findViewById(R.id.relativeLayoutFooterRetry);
        footerAvLoading = (AVLoadingIndicatorView) footer.findViewById(R.id.footerAvLoadingIndicator);
        // The footer starts hidden and appears only during paging or after a paging failure.
        hideFooterLoading();
        footerRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The footer retry calls loadMore again with the unchanged itemCount, so it asks
                // for the same offset.
                loadMore();
            }
        });

    }

    private void showFooterLoading() {
        footerAvLoading.setVisibility(View.VISIBLE);
        // The retry view is made INVISIBLE rather than GONE, so it keeps its space in the footer.
        footerRetry.setVisibility(View.INVISIBLE);
    }

    private void showFooterRetry() {
        footerRetry.setVisibility(View.VISIBLE);
        footerAvLoading.setVisibility(View.GONE);
    }

    private void hideFooterLoading() {
        footerRetry.setVisibility(View.INVISIBLE);
        footerAvLoading.setVisibility(View.GONE);
    }

    /**
     * Shows a fixed array of titles through a plain ArrayAdapter bound to the row's title
     * TextView, without any network request.
     */
    private void testListView() {
        try {
            String from[] = new String[]{"Yared Negu Merkato", "Abdu Kiyar chaina", "Tilahun yehiwote hiwot", "Fiker Eske Mekaber", "Jaki Gossie ", "Jhone Legend all of me", "Yared Negu Merkato", "Abdu Kiyar chaina", "Tilahun yehiwote hiwot", "Fiker Eske Mekaber", "Jaki Gossie ", "Jhone Legend all of me"};

            listView = (ListView) view.findViewById(R.id.list_view);
            ArrayAdapter arrayAdapter = new ArrayAdapter(context, R.layout.single_row, R.id.textViewRingtoneTitle, from);
            listView.setAdapter(arrayAdapter);

        } catch (Exception ex) {
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


}
