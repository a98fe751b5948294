/*
 * Wraps the TELEPHONY_SERVICE manager fetched once at construction and answers three yes/no SIM
 * questions, checking the API level first because the per-slot calls exist only on newer releases.
 * Each answer is read live from the manager; nothing is cached. Instances come only from
 * getInstance, as the constructor is private.
 */
package com.zenneria.datamanagerandinternetspeed.ui;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * SIM facts from TelephonyManager: whether the phone has two SIM slots and whether each SIM is
 * ready.
 */
public class DeviceInfo {

    private final TelephonyManager telephonyManager;

    private DeviceInfo(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * A new instance on each call, so the answers follow the context passed in.
     */
    public static DeviceInfo getInstance(Context context) {
        return new DeviceInfo(context);
    }

    /**
     * True when the phone has more than one SIM slot. The phone count exists from API 23; before
     * that the phone is taken as single-SIM.
     */
    public boolean isDualSim() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getPhoneCount counts slots, so a two-slot phone with one SIM inserted still reports
            // dual.
            return telephonyManager.getPhoneCount() > 1;
        }
        return false;
    }

    /**
     * State of slot 0 from API 26, else the default SIM's state.
     */
    public boolean isSimOneReady() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only SIM_STATE_READY counts; absent, locked or unknown states all give false.
            return telephonyManager.getSimState(0) == TelephonyManager.SIM_STATE_READY;
        }
        return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * State of slot 1 from API 26. Older APIs have no per-slot state, so it is false there.
     */
    public boolean isSimTwoReady() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return telephonyManager.getSimState(1) == TelephonyManager.SIM_STATE_READY;
        }
        return false;
    }
}
