/*
 * Static helpers used across screens: two device lookups that return an empty string instead of
 * failing, and two dialogs built from app layouts. The lookups swallow every exception, so callers
 * should treat an empty string as meaning the value is not available. The yes/no dialog reports
 * the choice through OnActionListener and closes only when a listener was given.
 */
package com.telvarix.ethiopian_music;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

public class UtilityGetter {

    //Get email address
    public static String getEmailAddress(Context context) {
        String dEmail = "" ;
        try {
            AccountManager accountManager = AccountManager.get(context);
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
                return dEmail;

            Account[] accounts = accountManager.getAccountsByType("com.google");
            List<String> gList = new LinkedList<String>();
            for (Account account : accounts) {
                gList.add(account.name);
            }

            // Return
            dEmail = (gList.isEmpty() || gList.get(0) == null) ? "" : gList.get(0);

        } catch (Exception e) {}

        // Return
        return dEmail;
    }

    /**
     * Returns the SIM country ISO code as TelephonyManager reports it, or an empty string if the
     * lookup throws.
     */
    public static String getCountryCode(Context context) {

        String countryCode = "";

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            countryCode = tm.getSimCountryIso();
        } catch (Exception e) {}

        // Return
        return countryCode;
    }

    /**
     * Builds a full-width dialog that can be cancelled; cancelling it with back closes it without
     * calling either listener method.
     */
    public static void showYesNoDialog(final Context context, String title, String message,
                                       final OnActionListener onActionListener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_yes_no);
        dialog.setCancelable(true);
        // Setting the window width to match the parent makes the dialog span the screen, while its
        // height follows the content.
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        ((TextView)dialog.findViewById(R.id.textViewYesNoDialogTitle)).setText(title);
        ((TextView)dialog.findViewById(R.id.textViewYesNoDialogMessage)).setText(message);

        dialog.findViewById(R.id.button_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null listener the button does nothing, and does not even dismiss the
                // dialog.
                if(onActionListener != null) {
                    onActionListener.onYes();
                    dialog.dismiss();
                }
            }
        });

        dialog.findViewById(R.id.button_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onActionListener != null) {
                    onActionListener.onNo();
                    dialog.dismiss();
                }
            }
        });

        dialog.show();

    }

    /**
     * Shows a single-button message dialog with its icon hidden, where OK only dismisses it. The
     * views are filled in after show(), because setContentView has already inflated them.
     */
    public static void showMessageBox(Context context, String message) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.message_layout);
        dialog.show();

        TextView textViewMessage = (TextView) dialog.findViewById(R.id.dialog_textView_message);
        textViewMessage.setText(message);

        //Hide icon
        ImageView imageView3MessageBoxIcon = (ImageView) dialog.findViewById(R.id.imageView3MessageBoxIcon);
        imageView3MessageBoxIcon.setVisibility(View.GONE);

        // Okay button
        Button btnOK = (Button) dialog.findViewById(R.id.dialog_btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


    }

    /**
     * Callback for showYesNoDialog; a button press runs exactly one method, before the dialog is
     * dismissed.
     */
    public interface OnActionListener {
        void onYes();
        void onNo();
    }

}
