/*
 * Builds and immediately shows a dialog with no title from the help layout as soon as it is
 * constructed. Its button asks the current Downloads instance to open the permission settings and
 * then dismisses the dialog, so callers need nothing beyond the constructor.
 */
package com.telvarix.ethiopian_music;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class Help_Setting {
    private Context context;
    private Dialog dialog;
    public Help_Setting(Context context){
        this.context = context;

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.help_dialogs);

        dialog.show();

        Button buttonGO = (Button) dialog.findViewById(R.id.dialog_help_btn);
        buttonGO.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Downloads inst = Downloads.instance();
                inst.openSettingPermisstionIntent();
                dialog.dismiss();
            }
        });
    }
}
