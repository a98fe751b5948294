/*
 * Fakes, through Robolectric's shadows of the one test application, what the user and the device
 * would provide: the phone-state permission, usage access and a single ready SIM. Each helper
 * changes only shadow state, so a grant holds for whatever the same test starts afterwards.
 */
package com.zenneria.datamanagerandinternetspeed;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that the tests and the launcher play: the user's grants and the device's SIM.
 */
public final class Host {
    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantPhoneState() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    public static void grantUsageAccess() {
        // Usage access is an app-op rather than a runtime permission, so it is allowed on the
        // AppOpsManager shadow for this process's uid and package.
        AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /** Both grants and one ready SIM with the given subscriber id. */
    public static void grantAllWithSim(String subscriberId) {
        grantPhoneState();
        grantUsageAccess();
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // One slot, slot 0, reported as ready, so the code sees exactly one usable SIM carrying
        // the given subscriber id.
        shadowOf(tm).setPhoneCount(1);
        shadowOf(tm).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSubscriberId(subscriberId);
    }
}
