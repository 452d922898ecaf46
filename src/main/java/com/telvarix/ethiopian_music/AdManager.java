/*
 * Shows one promotional ad as a ListView header built from a JSON string. The constructor inflates
 * the header views once. loadAD detaches the header, parses the "ads" array into shared fields,
 * fills in text, colours and icon, then re-attaches the header with a click handler. A tap reads
 * those fields to open a web page, open a store listing through openInstallAppIntent, or start a
 * Download. Parse failures are reported through showToastMessage.
 */
package com.telvarix.ethiopian_music;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {

    ViewGroup header;
    private Context context;
    private ListView listView;

    private ImageView imageViewAdIcon;
    private ImageView imageViewAdAction;

    private TextView textViewAdTitle;
    private TextView textViewAdMessage;

    LayoutInflater layoutinflater;
    Toast toast;


    /**
     * Package of an app to promote; when null, a tap on a valid url opens that url directly
     * instead of a store page.
     */
    String packaggeName = null;

    /**
     * Values of the last ad parsed; the click listener reads them at tap time, so a tap uses
     * whatever the latest loadAD left here.
     */
    String id;
    String title;
    String ring_tone_path;
    String image_path;
    String url;


    /**
     * Colour strings passed straight to Color.parseColor, for example "#FF0000" or "red".
     */
    String textColor;
    String bgColor;


    public AdManager(Context context, ListView listView) {
        this.listView = listView;
        this.context = context;
        try {
            layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing listView as parent with attachToRoot false gives the header ListView layout
            // params without adding it; loadAD adds it later.
            header = (ViewGroup) layoutinflater.inflate(R.layout.ad_layout, listView, false);
            textViewAdTitle = (TextView) header.findViewById(R.id.textViewAdTitle);
            textViewAdMessage = (TextView) header.findViewById(R.id.textViewAdMessage);
            // A marquee-ellipsized TextView only scrolls while selected, so this lets a long
            // message animate if the layout asks for it.
            textViewAdMessage.setSelected(true);
            imageViewAdIcon = (ImageView) header.findViewById(R.id.imageViewAD);
            imageViewAdAction = (ImageView) header.findViewById(R.id.imageViewAaAction);

        } catch (Exception e) {
        }
    }


    public void loadAD(String jsonStr) {
        try {
            // Detaching first keeps repeated calls from stacking headers; on null input, a missing
            // "ads" key, an empty array or any error, the header stays removed.
            listView.removeHeaderView(header);
            if (jsonStr != null) {
                JSONObject jsonObj = new JSONObject(jsonStr);
                if (jsonObj.has("ads")) {
                    JSONArray jsonArray = jsonObj.getJSONArray("ads");
                    if (jsonArray.length() > 0) {
                        // Every ad overwrites the same fields and views, so with several ads only
                        // the last one is displayed and clicked.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject ad = jsonArray.getJSONObject(i);
                            id = ad.getString("id");
                            title = ad.getString("title");
                            String description = ad.getString("description");
                            ring_tone_path = ad.getString("ring_tone_path");
                            // Required fields; a missing one aborts parsing
                            ad.getString("cat_id");
                            ad.getString("date_time");
                            image_path = ad.getString("image_path");
                            ad.getString("cat_name");
                            url = ad.getString("url");

                            textColor = ad.getString("text_color");
                            bgColor = ad.getString("bg_color");

                            if (ad.has("pkg")) {
                                packaggeName = ad.getString("pkg");
                            } else {
                                packaggeName = null;
                            }

                            textViewAdTitle.setText(title);
                            textViewAdMessage.setText(description);


                            // A valid url marks a link ad whose image_path is already absolute.
                            // Otherwise the ad is a downloadable item and image_path is relative:
                            // "img/a.png" becomes Config.DOMAIN_URL + "img/a.png".
                            if (URLUtil.isValidUrl(url)) {
                                imageViewAdAction.setImageResource(R.drawable.more);
                                setIcon(image_path);
                            } else {
                                imageViewAdAction.setImageResource(R.drawable.download_ad);
                                setIcon(Config.DOMAIN_URL + image_path);
                            }
                            if (textColor != null && bgColor != null) {
                                // parseColor throws on unknown strings, and this inner catch keeps
                                // a bad colour from aborting the ad; a valid background may
                                // already be applied before a bad text colour fails.
                                try {
                                    header.setBackgroundColor(Color.parseColor(bgColor));
                                    textViewAdTitle.setTextColor(Color.parseColor(textColor));
                                    textViewAdMessage.setTextColor(Color.parseColor(textColor));
                                } catch (Exception e) {
                                }
                            }
                        }
                        listView.addHeaderView(header);

                        header.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Link ads go to the store when pkg was given and to a browser
                                // otherwise; all other ads are downloaded.
                                if (URLUtil.isValidUrl(url)) {
                                    try {
                                        if (packaggeName == null) {
                                            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                            context.startActivity(browse);
                                        } else {
                                            openInstallAppIntent(packaggeName);
                                        }
                                    } catch (Exception e) {
                                    }
                                } else {
                                    Download download = new Download(context);
                                    // image_path is passed here without the DOMAIN_URL prefix that
                                    // the icon request adds.
                                    download.beginDownload(title, ring_tone_path, image_path, id);
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            // A missing required key throws JSONException here, so one incomplete ad drops the
            // whole header and shows this message.
            showToastMessage("Error on Extract Ad json." + e.getMessage());
        }
    }


    private void setIcon(String path) {
        try {
            // Clearing first keeps the previous ad's icon from showing while the new one loads, or
            // if it fails.
            imageViewAdIcon.setImageBitmap(null);
            ImageLoader imageLoader = AppSingleton.getInstance(context).getImageLoader();
            imageLoader.get(path, new ImageLoader.ImageListener() {
                public void onErrorResponse(VolleyError error) {
                }

                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley may call back immediately with no bitmap before the network result
                    // arrives, so only a real bitmap is applied.
                    if (response.getBitmap() != null) {
                        imageViewAdIcon.setImageBitmap(response.getBitmap());
                    }
                }
            });
        } catch (Exception e) {
        }
    }


    private void openInstallAppIntent(String appPackageName) {
        try {
            // Tries the store app's market scheme first; if no app handles it,
            // ActivityNotFoundException falls back to the web listing.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }


    private void showToastMessage(String msg) {
        // Cancelling the previous toast makes a new message replace it instead of queuing behind
        // it.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }



}
