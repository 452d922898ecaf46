/*
 * Binds the activity's file entries to list rows and keeps its own item list, from which row count
 * and items are read. Each new row is inflated once and its views are cached in an ImgHolder in
 * the row's tag, and every bind refreshes the title, size, path and icon. The set-ringtone button
 * asks Downloads.instance() for the write-settings permission and then hands the path and title
 * shown in that row to RingtoneSetter. When the view for position 0 is first inflated, it also
 * asks the activity to show a usage tip.
 */
package com.telvarix.ethiopian_music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadsAdapter extends ArrayAdapter {
    private List list = new ArrayList();

    public DownloadsAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Stores the entry both in this list and in ArrayAdapter's own storage, but count and item
     * lookups read only this list.
     */
    public void add(DownloadsClass object) {
        list.add(object);

        super.add(object);
    }

    /**
     * Removes only from this list; because getCount and getItem read this list, the notify call is
     * enough to drop the row.
     */
    public void removeRow(int i) {
        list.remove(i);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row;
        row = convertView;
        final ImgHolder imageHolder;
        final DownloadsClass downloadsClass = (DownloadsClass) this.getItem(position);

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = layoutInflater.inflate(R.layout.row_downloads, parent, false);
            imageHolder = new ImgHolder();

            imageHolder.textViewTitle = (TextView) row.findViewById(R.id.textViewRingtoneTitle);
            imageHolder.textViewSize = (TextView) row.findViewById(R.id.textViewRatePoint);
            imageHolder.textViewRingtonePath = (TextView) row.findViewById(R.id.textViewRingtonePath);
            imageHolder.imageViewIcon = (CircleImageView) row.findViewById(R.id.profile_image);
            imageHolder.imageViewRingtoneSetter = (ImageView) row.findViewById(R.id.imageButtonDownload);

            // Only runs when a row for position 0 is newly inflated, and it needs
            // Downloads.instance() to be non-null, so the activity must have passed onStart.
            if (position == 0) {
                //Set the tip
                Downloads ins = Downloads.instance();
                ins.showTip(imageHolder.imageViewRingtoneSetter,"1","How to set Ringtone?", "Press here to change your ringtone");

            }

            // Attached once per inflated row. At click time it reads the path and title from the
            // row's text views, so a recycled row acts on the item it currently shows.
            imageHolder.imageViewRingtoneSetter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Downloads inst = Downloads.instance();

                        if (inst.settingCanWritePermission()) {
                            new RingtoneSetter(getContext(), imageHolder.textViewRingtonePath.getText().toString(), imageHolder.textViewTitle.getText().toString());

                        }

                }
            });

            row.setTag(imageHolder);
        } else {
            imageHolder = (ImgHolder) row.getTag();
        }
        // Rebinding on every call is needed because a recycled row still shows its previous item.
        imageHolder.textViewTitle.setText(downloadsClass.title);
        imageHolder.textViewSize.setText(downloadsClass.size);
        imageHolder.textViewRingtonePath.setText(downloadsClass.ringtonePath);

        try {
            //Set the icon here
            File sdCardRoot = Environment.getExternalStorageDirectory();
            // The icon file is expected in the icons subfolder, named by title plus the icon
            // extension, and it is decoded at full size on every bind.
            File fileIcon = new File(sdCardRoot, Config.RINGTONE_PATH + "/icons/" + downloadsClass.title + Config.ICON_EXTENSION);
            if (fileIcon.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(fileIcon.getAbsolutePath());
                imageHolder.imageViewIcon.setImageBitmap(myBitmap);
            } else {
                // The default picture must be set explicitly, or a recycled row would keep the
                // previous item's bitmap.
                imageHolder.imageViewIcon.setImageResource(R.drawable.ring);
            }
        } catch (Exception ex) {

        }


        return row;
    }

    static class ImgHolder {
        TextView textViewTitle;
        TextView textViewSize;
        TextView textViewRingtonePath;
        CircleImageView imageViewIcon;
        ImageView imageViewRingtoneSetter;
    }
}
