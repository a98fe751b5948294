/*
 * Answers two permission questions, fresh on every call: a runtime permission through
 * ContextCompat, and the usage-stats app op through AppOpsManager.
 */
package com.zenneria.datamanagerandinternetspeed.ui;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.support.v4.content.ContextCompat;

/**
 * The two permission checks that gate the usage screens: phone state, for the subscriber ids, and
 * usage access, for NetworkStatsManager.
 */
public class UsageAccessHelper {

    /**
     * True when READ_PHONE_STATE is granted.
     */
    public static boolean hasPhoneStatePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the user allowed usage access to this app (AppOps GET_USAGE_STATS for the app's
     * own uid and package). Below API 19 there is no such check, so it is true.
     */
    public static boolean hasUsageAccess(Context context) {
        // AppOpsManager and checkOpNoThrow only exist from API 19, so older versions return before
        // they are touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode rather than throwing. Any mode other than MODE_ALLOWED,
        // MODE_DEFAULT included, counts as no access here.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
