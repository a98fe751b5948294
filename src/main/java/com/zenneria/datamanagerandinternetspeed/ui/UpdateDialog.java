/*
 * Builds an AlertDialog on the given activity and shows it, unless the pref_update_popup
 * preference is false.
 */
package com.zenneria.datamanagerandinternetspeed.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.zenneria.datamanagerandinternetspeed.R;

/**
 * Tells the user a newer version is available. Update opens the app's store page
 * (R.string.package_name); Later only closes the dialog. With the "Update popup" setting off it shows nothing.
 */
public class UpdateDialog {

    public static void show(final Activity activity) {
        // The default of true means the dialog keeps appearing until the user turns the setting
        // off.
        if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_update_popup", true)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.update_dialog_title);
        builder.setMessage(R.string.update_dialog_message);
        builder.setPositiveButton(R.string.update_dialog_update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The string resource is parsed as the URI for ACTION_VIEW, so it must hold a full
                // URI that some installed activity can open; otherwise startActivity throws
                // ActivityNotFoundException.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.package_name))));
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // show creates and displays the dialog in one step, so the activity must still be running
        // when this is called.
        builder.show();
    }
}
