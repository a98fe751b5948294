/*
 * Registers a netstats binder service backed by a null proxy, then clears the DeviceNetworkStats
 * and DeviceTrafficStats counters, all before MainApplication.onCreate runs, so each test's
 * application starts with no traffic rows, callbacks or counter values.
 */
package com.zenneria.datamanagerandinternetspeed;

import android.net.INetworkStatsService;

import com.zenneria.datamanagerandinternetspeed.Application.MainApplication;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's own MainApplication on a device that publishes the "netstats" system service, which
 * Robolectric does not; DeviceNetworkStats answers its queries. Each test starts a new
 * application, and with it the device's counters start empty.
 */
public class DeviceApplication extends MainApplication {
    @Override
    public void onCreate() {
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService.class, ReflectionHelpers.createNullProxy(INetworkStatsService.class));
        DeviceNetworkStats.reset();
        DeviceTrafficStats.reset();
        super.onCreate();
    }
}
