// Stand-in for Crashlytics: crash reporting is not served here; this kit reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
