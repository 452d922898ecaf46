/*
 * Feeds rows to a list view from its own list of NavListClass items. Each row shows a title, an id
 * and a badge that appears unless the item's count is "0". getView inflates a row only when no
 * recycled view is given, and keeps the row's three text views in a holder stored as its tag, so
 * later calls skip the lookups.
 */
package com.telvarix.ethiopian_music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NavListAdapter extends ArrayAdapter {
    /**
     * getCount and getItem read this list, not the ArrayAdapter's own, so only items added through
     * add(NavListClass) become rows.
     */
    private List list = new ArrayList();


    public NavListAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Adds to both lists; by default the ArrayAdapter call also tells the view that the data
     * changed.
     */
    public void add(NavListClass object) {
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
       final NavListClass navListClass =  (NavListClass) this.getItem(position);



        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = layoutInflater.inflate(R.layout.category_row, parent, false);
            imageHolder = new ImgHolder();
            imageHolder.textViewTitle = (TextView) row.findViewById(R.id.textViewCategoryName);
            imageHolder.textViewNum = (TextView) row.findViewById(R.id.textViewNum);
            imageHolder.textViewCategoryID = (TextView) row.findViewById(R.id.textViewCategoryID);
            row.setTag(imageHolder);
        } else {
            imageHolder = (ImgHolder) row.getTag();
        }
        imageHolder.textViewTitle.setText(navListClass.title);
        imageHolder.textViewCategoryID.setText(navListClass.id);
        // newCount must not be null, since equals is called on it. Any other value, such as "3",
        // shows the fixed new_ text, not the number.
        if(navListClass.newCount.equals("0")){
            imageHolder.textViewNum.setVisibility(View.GONE);
        }
        else {
            imageHolder.textViewNum.setText(getContext().getString(R.string.new_));
            imageHolder.textViewNum.setVisibility(View.VISIBLE);
        }
        return row;
    }


    static class ImgHolder {
        TextView textViewTitle ;
        TextView textViewCategoryID ;
        TextView textViewNum ;
    }

}
