/*
 * Feeds rows to a list view from its own list of RingListClass items. Each row has a title, a
 * description, a round picture, a play button, and a category header shown for items whose id is
 * "c". Tapping the picture or the button asks MainActivity's instance to play the item. Pictures
 * load through the shared Volley ImageLoader: the picture's tag stops a late picture from landing
 * on a recycled row, and a network load redraws the list. The first time position 1 is drawn, a
 * tip points at that row's button.
 */
package com.telvarix.ethiopian_music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class RingListAdapter extends ArrayAdapter {
    /**
     * getCount and getItem read this list, so only items added through add(RingListClass) are
     * shown.
     */
    private List list = new ArrayList();
    /**
     * Set once the tip has been shown, so it appears once per adapter; later redraws of row 1,
     * including those the image callback triggers, skip it.
     */
    private boolean isTipShow = false;

    public RingListAdapter(Context context, int resource) {
        super(context, resource);
    }

    public void add(RingListClass object) {
        list.add(object);
        super.add(object);
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int position) {
        return this.list.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ImgHolder imageHolder;
        View row = convertView;
        final RingListClass ringListClass = (RingListClass) this.getItem(position);

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = layoutInflater.inflate(R.layout.single_row_title, parent, false);
            imageHolder = new ImgHolder();
            imageHolder.textViewTitle = (TextView) row.findViewById(R.id.textViewRingtoneTitle);
            imageHolder.profileIMG = (CircleImageView) row.findViewById(R.id.profile_image);
            imageHolder.imageViewDownloadButton = (ImageView) row.findViewById(R.id.imageButtonDownload);
            imageHolder.relativeLayoutHeader = (RelativeLayout) row.findViewById(R.id.relativeLayoutHeaderCategory);
            imageHolder.textViewCategory = (TextView) row.findViewById(R.id.textViewRatePoint);
            row.setTag(imageHolder);


        } else {
            imageHolder = (ImgHolder) row.getTag();
        }
        imageHolder.textViewTitle.setText(ringListClass.title);
        imageHolder.textViewCategory.setText(ringListClass.description);
        // Resets to the placeholder before the remote image loads, so a recycled row doesn't keep
        // the previous item's picture. The tag names the picture this row now waits for.
        imageHolder.profileIMG.setImageResource(R.drawable.ring);
        imageHolder.profileIMG.setTag(Config.DOMAIN_URL + ringListClass.imagePath);

        // Listeners are set on every call, so a recycled row plays its current item, not the one
        // it first showed. MainActivity.instance() must be non-null when a tap comes.
        imageHolder.profileIMG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity inst = MainActivity.instance();
                inst.play(ringListClass.ringtonePath, ringListClass.title, ringListClass.imagePath);
            }
        });


        // The button does exactly what a tap on the picture does.
        imageHolder.imageViewDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity inst = MainActivity.instance();
                inst.play(ringListClass.ringtonePath, ringListClass.title, ringListClass.imagePath);
            }
        });
        // Hidden first so a recycled row doesn't keep a header from an earlier item; id must not
        // be null.
        imageHolder.relativeLayoutHeader.setVisibility(View.GONE);
        if (ringListClass.id.equals("c")) {
            imageHolder.relativeLayoutHeader.setVisibility(View.VISIBLE);
            // On a header row the description text is replaced by categoryName.
            imageHolder.textViewCategory.setText(ringListClass.categoryName);
            // An empty listener still makes the header clickable, so taps on it stop there and do
            // nothing.
            imageHolder.relativeLayoutHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

        }
        // Position 1 is the second row, so a list with one item never shows the tip.
        if (position == 1) {
            if (isTipShow == false) {
                MainActivity inst = MainActivity.instance();
                inst.showTip(imageHolder.imageViewDownloadButton, "8", "How to Play Music?", "Press here to play a music.");
                isTipShow = true;
            }
        }

        // Paths of three or fewer characters keep the placeholder.
        if (ringListClass.imagePath.length() > 3) {
            ImageLoader imageLoader = AppSingleton.getInstance(getContext()).getImageLoader();
            String url = Config.DOMAIN_URL + ringListClass.imagePath;

            imageLoader.get(url, new ImageLoader.ImageListener() {

                // Errors leave the placeholder in place.
                @Override
                public void onErrorResponse(VolleyError error) {
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // A late picture is dropped once the row shows another item.
                    if (response.getBitmap() != null && url.equals(imageHolder.profileIMG.getTag())) {
                        imageHolder.profileIMG.setImageBitmap(response.getBitmap());
                        // Redraws the list once a bitmap arrives from the network, which calls
                        // getView again for the visible rows. A cached bitmap comes at once,
                        // inside getView, and needs no redraw.
                        if (!isImmediate) {
                            RingListAdapter.this.notifyDataSetChanged();
                        }
                    }
                }
            });

        }


        return row;
    }


    /**
     * textViewCategory shows the description, or categoryName on header rows.
     */
    static class ImgHolder {
        TextView textViewTitle;
        TextView textViewCategory;
        ImageView imageViewDownloadButton;
        CircleImageView profileIMG;
        RelativeLayout relativeLayoutHeader;

    }

}
