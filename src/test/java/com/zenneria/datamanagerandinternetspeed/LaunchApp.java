/*
 * Runs as a single JUnit test, so any test invocation can start it. The activity class is looked
 * up by reflection in the app's Activity package, fed one mobile and one Wi-Fi bucket that started
 * a minute ago, and given about a second of main-looper and real time to settle. Its window is
 * then drawn with native graphics on a 360x640dp xhdpi screen into an ARGB bitmap.
 */
package com.zenneria.datamanagerandinternetspeed;

import android.app.Activity;
import android.app.usage.NetworkStats;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: opens an activity (HomeActivity unless -Dactivity names another) the
 * way Android would, playing only the host's part (the grants, one SIM, today's network
 * counters), saves target/screens/NAME.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        String name = System.getProperty("activity", "HomeActivity");
        // The SIM and the mobile bucket below share one subscriber id, so both describe the same
        // subscription.
        Host.grantAllWithSim("310260000000001");
        long now = System.currentTimeMillis();
        // Both buckets start one minute before now, so they fall on today except in the first
        // minute after midnight.
        DeviceNetworkStats.add(ConnectivityManager.TYPE_MOBILE, "310260000000001", 10001, NetworkStats.Bucket.STATE_FOREGROUND, now - 60000, 1200000, 372864);
        DeviceNetworkStats.add(ConnectivityManager.TYPE_WIFI, null, 10001, NetworkStats.Bucket.STATE_DEFAULT, now - 60000, 5242880, 1048576);
        // An unknown name throws ClassNotFoundException, and a class that is not an Activity
        // throws ClassCastException from asSubclass.
        Class<? extends Activity> type = Class.forName("com.zenneria.datamanagerandinternetspeed.Activity." + name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // Twenty rounds of running posted main-thread work, then sleeping 50 ms, give background
        // threads about a second of real time to post their results before the screen is drawn.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        // The decor view has been measured and laid out by now; xhdpi is two pixels per dp.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The result of mkdirs is ignored; an existing folder is fine, and any other failure
        // surfaces when the file is opened.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + name + " saved to target/screens/" + name + ".png; its texts:");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped together with its whole subtree, so only
        // what a user could see is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
