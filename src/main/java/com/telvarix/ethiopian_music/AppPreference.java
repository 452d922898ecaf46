/*
 * Keeps two strings in the default SharedPreferences: a category value that callers save and read
 * back, and the user's name. loadName returns a saved name through OnNameListener at once. If none
 * is saved, it shows a dialog that collects, reports and saves one. showHelp only displays a help
 * dialog. Storage errors are swallowed, so readers get null instead of an exception.
 */
package com.telvarix.ethiopian_music;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class AppPreference {

    /**
     * Preference keys; other classes can use them to reach the same stored values.
     */
    public static String CATEGORY_INDEX = "cat";
    public static String RINGTONE_LIST_INDEX = "ring";

    public static void saveCategory(Context context, String str) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(CATEGORY_INDEX, str);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        } catch (Exception e) {

        }
    }

    public static String getCategory(Context context) {
        // Null means nothing was saved yet or the read failed.
        String index = null;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            index = preferences.getString(CATEGORY_INDEX, null);
        } catch (Exception e) {
        }
        return index;
    }

    private static void saveName(Context context, String str) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("name", str);
            editor.apply();
        } catch (Exception e) {

        }
    }

    private static String getName(Context context) {
        String index = null;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            index = preferences.getString("name", null);
        } catch (Exception e) {
        }
        return index;
    }


    public static void loadName(Context context, OnNameListener onNameListener) {

        // A saved name is delivered synchronously, with no UI.
        if (getName(context) != null) {
            onNameListener.onGetName(getName(context));
        } else {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.name_layout);
            // Back presses and outside taps cannot close this dialog; only its buttons can.
            dialog.setCancelable(false);
            // Stretches the dialog to the full screen width, with height fitting its content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final EditText editTextName = (EditText) dialog.findViewById(R.id.editTextName);
            Button btnOK = (Button) dialog.findViewById(R.id.dialog_btn_ok);
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At least two characters must remain once spaces are removed. "A B" becomes
                    // "AB" and passes, while " a " becomes "a" and is rejected. Other whitespace
                    // is not stripped.
                    if (editTextName.getText().toString().replace(" ", "").length() < 2) {
                        Toast.makeText(context, "Please enter a valid name", Toast.LENGTH_SHORT).show();
                    } else {
                        // The listener gets the text as typed, spaces included, and the same text
                        // is saved so later calls skip the dialog.
                        onNameListener.onGetName(editTextName.getText().toString());
                        saveName(context, editTextName.getText().toString());
                        dialog.dismiss();
                    }
                }
            });
            Button btnCancel = (Button) dialog.findViewById(R.id.dialog_btn_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel saves nothing and never calls the listener, so the next loadName
                    // shows the dialog again.
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }


    public static void showHelp(Context context) {
        try {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.activity_help);
            // Unlike the name dialog, help can be closed with back or an outside tap.
            dialog.setCancelable(true);
            Button buttonOk = (Button) dialog.findViewById(R.id.button_ok);
            buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
        }
    }


    public interface OnNameListener {
        void onGetName(String name);
    }

}
