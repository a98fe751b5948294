/*
 * Sets the app-wide locale to English and starts crash reporting through Fabric with Crashlytics
 * when the process launches.
 */
package com.zenneria.datamanagerandinternetspeed.Application;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.zenneria.datamanagerandinternetspeed.ui.LocaleHelper;

import io.fabric.sdk.android.Fabric;

public class MainApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context here, before onCreate runs, gives every later component the
        // English configuration.
        super.attachBaseContext(LocaleHelper.setLocale(base, "en"));
    }

    @Override
    public void onCreate() {
        Fabric.with(this, new Crashlytics());
        super.onCreate();
    }

}
