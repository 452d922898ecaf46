/*
 * Fills the navigation drawer's list with categories and sets up its header and footer shortcuts.
 * The list first shows the category JSON cached by AppPreference, or one hidden placeholder row
 * when nothing is cached. It then requests categorys.php and, on success, rebuilds the list and
 * overwrites the cache. Tapping a category reads its id from a hidden TextView in the row and
 * passes it to MainActivity.openCategory. Header entries open downloads, home or help, and footer
 * entries open about, feedback or the store page. All setup runs once from the constructor through
 * load().
 */
package com.telvarix.ethiopian_music;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavClass {
    private NavigationView navigationView;
    private ListView listView;
    private Context context;
    Toast toast;
    NavListAdapter adapter;
    LayoutInflater layoutinflater;
    ViewGroup header;
    ViewGroup footer;

    public NavClass(Context context, NavigationView navigationView) {
        this.navigationView = navigationView;
        this.context = context;
        load();

    }

    private void load() {
        listView = (ListView) navigationView.findViewById(R.id.nav_listView);
        loadLisView();
        layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        header = (ViewGroup) layoutinflater.inflate(R.layout.nav_header_main, listView, false);
        listView.addHeaderView(header);

        footer = (ViewGroup) layoutinflater.inflate(R.layout.nav_footer_main, listView, false);
        listView.addFooterView(footer);
        loadHeaderMenu();
        loadFooterMenu();

    }

    private void loadHeaderMenu() {
        // Giving the header its own click handler makes it take taps, so they are not sent to the
        // list's item click listener.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        LinearLayout linearButtonDownloads = (LinearLayout) header.findViewById(R.id.linearButtonDownloads);

        linearButtonDownloads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity inst = MainActivity.instance();
                    // Downloads opens only when read storage permission is granted, and the drawer
                    // closes only in that case.
                    if(inst.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)){
                        context.startActivity(new Intent(context, Downloads.class));
                        inst.closeNavigation();
                    }else{
                        showToastMessage("Please allow this permission to get downloaded ringtone list then try again");
                    }
            }
        });

        LinearLayout linearButtonHome = (LinearLayout) header.findViewById(R.id.linearButtonHome);
        linearButtonHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MainActivity inst = MainActivity.instance();
                inst.home();
                inst.closeNavigation();
            }
        });

        LinearLayout linearButtonTopDownlods = (LinearLayout) header.findViewById(R.id.linearButtonTopDownlods);
        linearButtonTopDownlods.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whatever the view id suggests, this entry shows help through
                // AppPreference.showHelp and then closes the drawer.
                AppPreference.showHelp(context);
                MainActivity inst = MainActivity.instance();
                inst.closeNavigation();
            }
        });
    }

    private void loadFooterMenu() {
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        LinearLayout about = (LinearLayout) footer.findViewById(R.id.linearButtonAbout);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, About.class));
            }
        });

        LinearLayout feedback = (LinearLayout) footer.findViewById(R.id.linearButtonFeedback);

        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, FeedbackActivity.class));

            }
        });

        LinearLayout rate = (LinearLayout) footer.findViewById(R.id.linearButtonRate);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
                try {

                    // The market: URI is handled by an installed store app. If no activity can
                    // handle it, ActivityNotFoundException sends the user to the web store page
                    // instead.
                    context.startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id="
                                            + appPackageName))
                    );

                } catch (ActivityNotFoundException anfe) {

                    context.startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id="
                                            + appPackageName))
                    );

                }
            }
        });
    }

    private void loadLisView() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // The id comes from a hidden TextView in the row. Tapping a row without that
                    // view throws, and the empty catch ignores it.
                    String id = ((TextView) view.findViewById(R.id.textViewCategoryID)).getText().toString();
                    MainActivity inst = MainActivity.instance();
                    inst.openCategory(id);
                } catch (Exception ex) {
                }
            }
        });
        // The cached JSON is shown at once, so the drawer has categories before the network
        // replies.
        if (AppPreference.getCategory(context) != null) {
            jsonExtractor(AppPreference.getCategory(context));
        } else {
            testListView();
        }

        // A fresh list is requested even when the cache was shown; the reply replaces both the
        // list and the cache.
        volleyJsonObjectRequest(Config.DOMAIN_URL + "json/categorys.php");

    }

    public void volleyJsonObjectRequest(String url) {
        JsonObjectRequest jsonObjectReq = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        jsonExtractor(response.toString());
                        // The raw response is cached after it has been shown, ready for the next
                        // start.
                        AppPreference.saveCategory(context, response.toString());
                    }

                }, new Response.ErrorListener() {

            // On failure the cached list or the placeholder stays as it is.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // Adding request to request queue
        AppSingleton.getInstance(context).addToRequestQueue(jsonObjectReq, Config.REQUEST_TAG);
    }

    private void jsonExtractor(String jsonStr) {
        // A new adapter is built on each call, so a network reply replaces the cached rows instead
        // of adding to them.
        adapter = new NavListAdapter(context, R.layout.single_row);
        if (jsonStr != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);

// Getting JSON Array node
                JSONArray categories = jsonObj.getJSONArray("cats");

                for (int i = 0; i < categories.length(); i++) {
                    JSONObject c = categories.getJSONObject(i);
                    String id = c.getString("id");
                    String title = c.getString("title");
                    String newCount = c.getString("count");

                    NavListClass navListClass = new NavListClass(id, title, newCount);
                    adapter.add(navListClass);

                }
                // The adapter is attached only after the whole array parses. A parse error leaves
                // the current list as it was and shows a toast.
                listView.setAdapter(adapter);
            } catch (Exception ex) {
                showToastMessage("Error on Extract json." + ex.getMessage());
            }
        }
    }

    private void showToastMessage(String msg) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void testListView() {
        try {
            // One empty string in the hidden row layout is the placeholder shown when no
            // categories are cached.
            String from[] = new String[]{""};
            ArrayAdapter arrayAdapter = new ArrayAdapter(context, R.layout.hiden_layout, R.id.textViewHidden, from);
            listView.setAdapter(arrayAdapter);

        } catch (Exception ex) {
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


}
