/*
 * Feeds rows to a list view from its own list of ReviewClass items, showing the reviewer name,
 * comment, date and a star rating. A row is inflated only when no recycled view is given. Its four
 * views are kept in a holder stored as the row's tag, so recycled rows skip the lookups and have
 * every field overwritten.
 */
package com.telvarix.ethiopian_music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ReviewAdapter extends ArrayAdapter {
    /**
     * getCount and getItem read this list, not the ArrayAdapter's, so only items added through
     * add(ReviewClass) are shown.
     */
    private List list = new ArrayList();


    public ReviewAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Adds to both lists; by default the ArrayAdapter call also refreshes the view.
     */
    public void add(ReviewClass object) {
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
        ReviewClass reviewClass = (ReviewClass) this.getItem(position);


        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = layoutInflater.inflate(R.layout.review_row, parent, false);
            imageHolder = new ImgHolder();

            imageHolder.textViewUserName = (TextView) row.findViewById(R.id.textViewUserName);
            imageHolder.textViewComment = (TextView) row.findViewById(R.id.textViewUserComment);
            imageHolder.textViewReviewDate = (TextView) row.findViewById(R.id.textViewReviewDate);
            imageHolder.userRatingBar = (RatingBar) row.findViewById(R.id.rating);
            row.setTag(imageHolder);


        } else {
            imageHolder = (ImgHolder) row.getTag();
        }

        imageHolder.textViewUserName.setText(reviewClass.name);
        imageHolder.textViewComment.setText(reviewClass.comment);
        imageHolder.textViewReviewDate.setText(reviewClass.reviewDate);
        // numStars is a string. If it is null or not a number, the rating bar shows no stars, so a
        // recycled row doesn't keep the earlier review's stars.
        try {
            // Float.valueOf accepts decimal text, so "3.5" sets a rating of 3.5.
            imageHolder.userRatingBar.setRating(Float.valueOf(reviewClass.numStars));
        }
        catch (Exception e){
            imageHolder.userRatingBar.setRating(0);
        }
        return row;
    }

    static class ImgHolder {
        TextView textViewUserName;
        TextView textViewComment;
        TextView textViewReviewDate;
        RatingBar userRatingBar;
    }

}
