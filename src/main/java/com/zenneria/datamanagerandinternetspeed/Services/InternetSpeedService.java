/*
 * Keeps an ongoing status-bar notification that shows live download and upload speed, a speed
 * icon, the Wi-Fi name and signal, and today's mobile and Wi-Fi totals. run() reposts itself on
 * mainHandler every 980 ms and checks the preferences. updateTraffic() then turns the cumulative
 * byte counters into per-tick deltas, and refreshNotification() rebuilds the notification from
 * them and calls startForeground. On API 23 and up, a second loop on usageHandler queries
 * NetworkStatsManager every 12 s and stores today's totals as JSON, which refreshNotification
 * reads back every fourth tick. All state is static, so it survives from one service instance to
 * the next within a process.
 */
package com.zenneria.datamanagerandinternetspeed.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.NetworkStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.zenneria.datamanagerandinternetspeed.Activity.HomeActivity;
import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.Receiver.RestarterServiceBroadcastReceiver;
import com.zenneria.datamanagerandinternetspeed.ui.ByteFormatter;
import com.zenneria.datamanagerandinternetspeed.ui.SubscriberInfoProvider;
import com.zenneria.datamanagerandinternetspeed.ui.NetworkUtils;
import com.zenneria.datamanagerandinternetspeed.ui.NetworkUsageReader;
import com.zenneria.datamanagerandinternetspeed.ui.NotificationChannels;
import com.zenneria.datamanagerandinternetspeed.ui.TrafficMeter;
import com.zenneria.datamanagerandinternetspeed.model.DailyUsage;
import com.zenneria.datamanagerandinternetspeed.model.DateRange;
import com.zenneria.datamanagerandinternetspeed.model.TrafficBytes;
import com.zenneria.datamanagerandinternetspeed.model.UsageRecord;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class InternetSpeedService extends Service implements Runnable {


    /**
     * Set to true by run() whenever the notification is shown; the usage loop writes stats only
     * while it is true.
     */
    private static boolean running;
    private static SharedPreferences settings;
    /**
     * False until the first updateTraffic call; decides whether that call computes deltas or only
     * seeds the previous counters.
     */
    private static boolean initialized;
    private static Handler mainHandler = new Handler();
    private static Handler usageHandler = new Handler();
    /**
     * Counters read on the last tick, plus the deltas between ticks that drive the speed text and
     * the icon.
     */
    private static long prevReceivedBytes, prevSentBytes, receivedBytes, sentBytes, upDelta, downDelta, totalDelta;
    private static WifiManager wifiManager;
    private static Notification.Builder notificationBuilder; //Builder of notification to show in statusbar
    private static Boolean dualSim;




    private static PowerManager powerManager;
    /**
     * onCreate sets these by API level: deviceIdleMode on 23 and up, idleOnlyMode on 26 and up,
     * nonInteractiveMode on 21 and 22 only.
     */
    private static boolean deviceIdleMode;
    private static boolean nonInteractiveMode;
    private static boolean idleOnlyMode;
    /**
     * Counts ticks on which the device was idle, non-interactive or had its screen off. It is
     * reset to zero when it reaches the stop threshold, and in device-idle mode also on any tick
     * where the device is not idle.
     */
    private static int idleCount;
    /**
     * Holds the text from the last formatBytes/formatBits call; a rate outside every range leaves
     * the previous text in place.
     */
    public static String speedText;


    private static String  notificationText,todayKey, wifiText = "";

    private static PendingIntent homePendingIntent;




    private static NotificationManager notificationManager;
    private static Notification notification;
    /**
     * Ticks since the usage text was last reloaded from SharedPreferences.
     */
    private static int refreshCount;
    private static int ssidMaxLength = 14;
    private static CharSequence ssid;
    private static int  signalPercent;
    private static String usageText =" Calculating.....";
    private static String signalLabel;
    /**
     * Last resolved drawable id; it is kept when the rate falls outside every range or the lookup
     * throws.
     */
    static int speedIconRes;
    private static float megabytesFloat;
    private static DailyUsage usageSummary;
    private static UsageRecord usageRecord;
    private static Gson gson, usageGson;
    private static NotificationChannels notificationFactory;
    private static String savedUsageJson;
    private static String imsiSimOne, imsiSimTwo;
    private static SharedPreferences.Editor prefsEditor;
    private static String dateKey, usageJson;
    private static BroadcastReceiver screenOffReceiver;
    private static SharedPreferences multiSimPrefs;
    private static NetworkStatsManager statsManager;
    private Runnable usageRunnable;
    private static SharedPreferences usagePrefs;
    private static DateRange todayRange;
    private static TrafficBytes usageSnapshot;
    private static Intent homeIntent;
    /**
     * Day key used both to write and to read the stored usage JSON, so both sides must format the
     * same way; Locale.US keeps the month abbreviation independent of the device language.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);





    /**
     * Half-open range check: true when low <= value < high, so each boundary value belongs to the higher
     * bucket (1024 counts as KB, not B).
     */
    public static boolean inRange(double value, double low, double high) {
        return low <= value && value < high;
    }

    /**
     * Uses 1024-based steps with integer division, so fractions are dropped: 1536 gives "1 KB/s"
     * and 3,000,000 gives "2 MB/s". Negative rates and rates of 1 GiB/s or more match no branch
     * and return the previous speedText.
     */
    private static String formatBytes(long rate) {
        if (inRange(rate, 0.0d, 1024.0d)) {
            speedText = rate + " B/s";
        } else if (inRange(rate, 1024.0d, 1048576.0d)) {
            speedText = (rate / 1024) + " KB/s";
        } else if (inRange(rate, 1048576.0d, 1.073741824E9d)) {
            speedText = (rate / 1048576) + " MB/s";
        }
        return speedText;
    }
    /**
     * The caller has already multiplied bytes by 8, and the same 1024-based thresholds apply: 200
     * bytes per tick becomes 1600, shown as "1 Kb/s".
     */
    private static String formatBits(long rate) {
        if (inRange(rate, 0.0d, 1024.0d)) {
            speedText = rate + " b/s";
        } else if (inRange(rate, 1024.0d, 1048576.0d)) {
            speedText = (rate / 1024) + " Kb/s";
        } else if (inRange(rate, 1048576.0d, 1.073741824E9d)) {
            speedText = (rate / 1048576) + " Mb/s";
        }

        return speedText;
    }
    /**
     * Pads a number to three characters for drawable names, e.g. "5" becomes "005" and "42"
     * becomes "042"; longer strings are returned unchanged.
     */
    private String padLeadingZeros(String number) {
        if (number.length() == 1) {
            return "00" + number;
        }
        return number.length() == 2 ? "0" + number : number;
    }

    /**
     * TrafficMeter returns cumulative totals, so the speed is the growth since the previous tick.
     * A tick lasts about 980 ms, which lets each delta be shown as a per-second rate.
     */
    private void updateTraffic() {
        // Initialize previous on first run,
        receivedBytes = TrafficMeter.getReceivedBytes();
        sentBytes = TrafficMeter.getSentBytes();
        // Bytes transferred since last update
        if (initialized) {
            downDelta = receivedBytes - prevReceivedBytes;
            upDelta = sentBytes - prevSentBytes;
            totalDelta = downDelta + upDelta;
            prevReceivedBytes = receivedBytes;
            prevSentBytes = sentBytes;
            refreshNotification();
        } else {
            // A new process starts prev at zero, so adding seeds prev with the current totals. The
            // deltas are not recomputed here, so this first notification uses whatever deltas are
            // held, which are zero at process start.
            prevReceivedBytes = prevReceivedBytes + receivedBytes;
            prevSentBytes = prevSentBytes + sentBytes;
            refreshNotification();
            initialized = true;
        }
    }

    /**
     * Runs once per tick to update the idle counter, possibly stop the services, then rebuild and
     * post the notification.
     */
    private void refreshNotification() {
        try {
            // Count the seconds the device has been idle or had its screen off
            powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                // On API 23 and up, Doze ticks are counted and the count resets when Doze ends. On
                // 21–22, non-interactive ticks are counted; any other case counts screen-off
                // ticks. These last two paths never reset the counter here.
                if (deviceIdleMode) {
                    if (powerManager.isDeviceIdleMode()) {
                        idleCount++;
                    } else {
                        idleCount = 0;
                    }
                } else if (nonInteractiveMode && !powerManager.isInteractive()) {
                    idleCount++;
                } else if (!powerManager.isScreenOn()) {
                    idleCount++;
                }
            }

            // The stop threshold is 3600 ticks (about 59 minutes at 980 ms) on API 26 and up, and
            // 180 ticks (about 3 minutes) elsewhere. The check is for equality, so the stop
            // happens on exactly the tick that reaches the value.
            if (idleOnlyMode) {
                if (idleCount == 3600) {
                    idleCount = 0;
                    stopForeground(true);
                    stopService(new Intent(getApplicationContext(), InternetSpeedService.class));
                    mainHandler.removeCallbacks(this);
                    usageHandler.removeCallbacks(usageRunnable);
                }
            } else {
                if (idleCount == 180) {
                    idleCount = 0;
                    stopForeground(true);
                    stopService(new Intent(getApplicationContext(), InternetSpeedService.class));
                    mainHandler.removeCallbacks(this);

                    // Below API 23 the DataService is stopped as well; on exactly API 23 it is
                    // MDataService, after the usage loop's pending post is removed.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        Intent serviceIntent = new Intent(getApplicationContext(), DataService.class);
                        stopService(serviceIntent);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            usageHandler.removeCallbacks(usageRunnable);
                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                                Intent mDataServiceIntent = new Intent(getApplicationContext(), MDataService.class);
                                stopService(mDataServiceIntent);
                            }
                        }
                    }
                }
            }
            // Built with the same format as the usage loop's dateKey, so the read finds today's
            // entry.
            todayKey = dateFormat.format(Calendar.getInstance().getTime());
            if (NetworkUtils.isWifiConnected(getApplicationContext())) {
                ssid = wifiManager.getConnectionInfo().getSSID();

                // When the system reports the unknown-SSID placeholder, this block is skipped and
                // wifiText keeps its value from the previous tick.
                if (!wifiManager.getConnectionInfo().getSSID().contains("unknown ssid")) {
                    // Maps RSSI linearly so that -100 dBm is 0% and -55 dBm is 100%; for example,
                    // -70 gives 30*100/45 = 66. Stronger signals exceed 100 and show the
                    // hundred-percent string, while below -100 the value is negative and the label
                    // is empty.
                    signalPercent = (100 + wifiManager.getConnectionInfo().getRssi()) * 100 / 45;

                    signalLabel = signalPercent > 100 ? getResources().getString(R.string.hundred_percentage) : signalPercent < 0 ? "" : signalPercent + getResources().getString(R.string.percentage_symbol);

                    wifiText = ssid.toString();
                    // An empty SSID becomes two spaces.
                    if (wifiText.equals("")) {
                        wifiText = "  ";
                    }
                    // The limit is 14 characters, or 19 below API 21. A longer quoted name first
                    // loses its quotes and is then cut to limit-3 characters plus "..". For
                    // example, a 20-character quoted SSID becomes 18 characters, then 11
                    // characters plus "..". Short names keep their quotes.
                    int maxLength = ssidMaxLength;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        maxLength += 5;
                    }
                    if (wifiText.length() > maxLength) {
                        if (wifiText.charAt(0) == '"') {
                            wifiText = wifiText.subSequence(1, (wifiText.length() - 1)).toString();
                        }
                        wifiText = wifiText.subSequence(0, maxLength - 3) + "..";
                    }
                    wifiText = getString(R.string.wifi) + " : " + wifiText + " " + signalLabel;
                }
            } else {
                wifiText = "";
            }
            // refreshCount starts at 0 and is incremented after this check, so the first reload
            // happens on the fifth tick and every fourth tick after that. The placeholder
            // usageText shows until then.
            if (refreshCount == 4) {
                gson = new Gson();
                // Below API 23 the entry is read as a DailyUsage from "DataUsageFragment". From 23
                // on it is read as the UsageRecord that the usage loop writes to
                // "SimpleViewMDataUsage". With no entry for today, usageText is left unchanged.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    SharedPreferences dailyUsagePrefs = getSharedPreferences("DataUsageFragment", MODE_PRIVATE);
                    savedUsageJson = dailyUsagePrefs.getString(todayKey, "");
                } else {
                    SharedPreferences usageRecordPrefs = getSharedPreferences("SimpleViewMDataUsage", MODE_PRIVATE);
                    savedUsageJson = usageRecordPrefs.getString(todayKey, "");
                }
                if (!savedUsageJson.equals("")) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        usageSummary = gson.fromJson(savedUsageJson, DailyUsage.class);
                        usageText = getString(R.string.mobile) + " : " + ByteFormatter.format(usageSummary.getMobileBytes()) + "   " + getString(R.string.wifi) + " : " + ByteFormatter.format(usageSummary.getWifiBytes());
                    } else {
                        usageRecord = gson.fromJson(savedUsageJson, UsageRecord.class);
                        // The mobile figure adds received and sent bytes for both SIMs; Wi-Fi adds
                        // its own received and sent bytes.
                        usageText = getString(R.string.mobile) + " : " + ByteFormatter.format(usageRecord.getSimOneRx() + usageRecord.getSimOneTx() + usageRecord.getSimTwoRx() + usageRecord.getSimTwoTx()) + "   " + getString(R.string.wifi) + " : " + ByteFormatter.format(usageRecord.getWifiRx() + usageRecord.getWifiTx());
                    }
                }
                refreshCount = 0;
            }
            refreshCount++;
            // On API 26 and up the builder comes from NotificationChannels. Older versions map the
            // preference string "-2" to "2" onto the priority constants, and other numbers leave
            // the default. A non-numeric value throws, and the catch skips this tick's update.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                notificationBuilder = notificationFactory.createBuilder();
            else {
                notificationBuilder = new Notification.Builder(getApplicationContext());
                switch (Integer.valueOf(settings.getString("pref_notification_priority", "1"))) {
                    case -2:
                        notificationBuilder.setPriority(Notification.PRIORITY_MIN);
                        break;
                    case -1:
                        notificationBuilder.setPriority(Notification.PRIORITY_LOW);
                        break;
                    case 0:
                        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
                        break;
                    case 1:
                        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
                        break;
                    case 2:
                        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
                        break;
                }
            }
            homeIntent = new Intent(this, HomeActivity.class);
            homePendingIntent = PendingIntent.getActivity(this, 0, homeIntent, PendingIntent
                    .FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(homePendingIntent);

            // In bit mode the deltas are multiplied by 8 for both the icon and the text; the icon
            // thresholds and names stay the same.
            if (settings.getBoolean("pref_notification_speed_unit", false)) {
                notificationBuilder.setSmallIcon(getSpeedIcon(totalDelta * 8));
                notificationText = getString(R.string.down) + " " + (formatBits(downDelta * 8)) + "  " + getString(R.string.up) + " " + (formatBits(upDelta * 8)) + "   " + wifiText;
            } else {
                notificationBuilder.setSmallIcon(getSpeedIcon(totalDelta));
                notificationText = getString(R.string.down) + "  " + (formatBytes(downDelta)) + "   " + getString(R.string.up) + "  " + (formatBytes(upDelta)) + "   " + wifiText;
            }
            notificationBuilder.setContentTitle(notificationText)
                    .setContentText(usageText);

            notificationBuilder.setOngoing(true);
            notificationBuilder.setAutoCancel(false);
            notification = notificationBuilder.build();

            // Uses id 1, the same id that run() and onDestroy cancel; posting again each tick
            // replaces the notification in place.
            startForeground(1, notification);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a drawable name from the rate and resolves it with getIdentifier, which returns 0 if
     * no such drawable exists. Under 1024 the name is "wkb000". In the KB range it is "wkb" plus
     * whole KB: 5000 gives 4, so "wkb004". From 1000 KB up to 1 MiB it is "wmb010". In the MB
     * range, see below.
     */
    public int getSpeedIcon(long rate) {
        try {
            if (inRange(rate, 0.0d, 1024.0d)) {
                speedIconRes = getResources().getIdentifier("wkb" + padLeadingZeros("0"), "drawable", getPackageName());
            }
            else if (inRange(rate, 1024.0d, 1048576.0d)) {
                int kilobytes = (int) (rate / 1024);
                if (kilobytes >= 1000) {
                    speedIconRes = getResources().getIdentifier("wmb010", "drawable", getPackageName());
                }
                else {
                    String iconName = "wkb" + padLeadingZeros("" + kilobytes);
                    speedIconRes = getResources().getIdentifier(iconName, "drawable", getPackageName());
                }
            } else if (inRange(rate, 1048576.0d, 1.073741824E9d)) {
                megabytesFloat = rate / 1048576.0f;
                // Up to 10 MiB, tenths of a MiB are used: 2.5 MiB gives 25, so "wmb025", and
                // exactly 1 MiB gives "wmb010". Above that, whole MiB plus 90 is used: 15.7 gives
                // 105, so "wmb105". The name is capped at "wmb291" from 201 MiB.
                if (megabytesFloat <= 10.0d) {
                    megabytesFloat *= 10.0f;
                    int tenthsOfMegabytes = (int) megabytesFloat;
                    String iconName = "wmb" + padLeadingZeros("" + tenthsOfMegabytes);
                    speedIconRes = getResources().getIdentifier(iconName, "drawable", getPackageName());
                }
                else {
                    int iconNumber = ((int) megabytesFloat) + 90;
                    if (iconNumber >= 291) {
                        speedIconRes = getResources().getIdentifier("wmb291", "drawable", getPackageName());
                    }
                    else {
                        String iconName = "wmb" + padLeadingZeros("" + iconNumber);
                        speedIconRes = getResources().getIdentifier(iconName, "drawable", getPackageName());
                    }
                }
            }
        } catch (Exception ex) {


        }
        return speedIconRes;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The screen-off receiver is registered only below API 26. Unless the lock-screen
            // preference is on, it stops this service and, by API level, DataService (below 23) or
            // MDataService (23–24).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                screenOffReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_lock_screen_notification", false)) {
                                stopForeground(true);
                                context.getApplicationContext().stopService(new Intent(context, InternetSpeedService.class));
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                    Intent serviceIntent = new Intent(context, DataService.class);
                                    context.getApplicationContext().stopService(serviceIntent);
                                } else {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                        Intent serviceIntent = new Intent(context, MDataService.class);
                                        context.getApplicationContext().stopService(serviceIntent);
                                    }
                                }
                            }
                        }
                    }
                };

                registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            }
            settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                deviceIdleMode = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    idleOnlyMode = true;
                    notificationFactory = new NotificationChannels(this);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                nonInteractiveMode = true;
            }
            // The dual-SIM flag and both IMSIs are read once here, so later changes in
            // "MultipleSim" take effect only when the service is created again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                statsManager = (NetworkStatsManager) this.getSystemService(Context.
                        NETWORK_STATS_SERVICE);
                usageRecord = new UsageRecord();
                multiSimPrefs = getSharedPreferences("MultipleSim", MODE_PRIVATE);
                dualSim = multiSimPrefs.getBoolean("IsDualSim", false);
                imsiSimOne = multiSimPrefs.getString("ImsiSimOne", null);
                imsiSimTwo = multiSimPrefs.getString("ImsiSimTwo", null);
                // Every 12 s it queries today's Wi-Fi bytes and SIM-one bytes, plus SIM-two bytes
                // on dual-SIM devices, and stores the record as JSON under today's date. It
                // reposts itself whether or not running is set and even after an exception.
                usageRunnable = new Runnable() {
                    public void run() {
                        try {
                            // running is set by run() while the notification is on; the
                            // when-connected mode clears it while offline.
                            if (running) {
                                dateKey = dateFormat.format(Calendar.getInstance().getTime());
                                todayRange = SubscriberInfoProvider.getDailyItemInfo(getApplicationContext());
                                if (dualSim) {
                                    usageSnapshot = NetworkUsageReader.readWifiUsage(todayRange.getStart(),
                                            todayRange.getEnd(), statsManager);
                                    usageRecord.setWifiRx(usageSnapshot.getRxBytes());
                                    usageRecord.setWifiTx(usageSnapshot.getTxBytes());
                                    usageSnapshot = NetworkUsageReader.readMobileUsage(todayRange.getStart(),
                                            todayRange.getEnd(), imsiSimOne, statsManager);
                                    usageRecord.setSimOneRx(usageSnapshot.getRxBytes());
                                    usageRecord.setSimOneTx(usageSnapshot.getTxBytes());
                                    usageSnapshot = NetworkUsageReader.readMobileUsage(todayRange.getStart(),
                                            todayRange.getEnd(), imsiSimTwo, statsManager);
                                    usageRecord.setSimTwoRx(usageSnapshot.getRxBytes());
                                    usageRecord.setSimTwoTx(usageSnapshot.getTxBytes());
                                } else {
                                    usageSnapshot = NetworkUsageReader.readWifiUsage(todayRange.getStart(),
                                            todayRange.getEnd(), statsManager);
                                    usageRecord.setWifiRx(usageSnapshot.getRxBytes());
                                    usageRecord.setWifiTx(usageSnapshot.getTxBytes());
                                    usageSnapshot = NetworkUsageReader.readMobileUsage(todayRange.getStart(),
                                            todayRange.getEnd(), imsiSimOne, statsManager);
                                    usageRecord.setSimOneRx(usageSnapshot.getRxBytes());
                                    usageRecord.setSimOneTx(usageSnapshot.getTxBytes());
                                }
                                // Rewriting the same date key replaces the entry, so it always
                                // holds the totals from the latest query.
                                usageRecord.setDate(dateKey);
                                usageGson = new Gson();
                                usageJson = usageGson.toJson(usageRecord);
                                usagePrefs = getSharedPreferences("SimpleViewMDataUsage",
                                        MODE_PRIVATE);
                                prefsEditor = usagePrefs.edit();
                                prefsEditor.putString(dateKey, usageJson);
                                prefsEditor.apply();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        usageHandler.postDelayed(usageRunnable, 12000);
                    }
                };
                // The first usage query runs right away; later ones follow every 12 s.
                usageHandler.post(usageRunnable);
            }
            // Assigned before the tick loop starts because run() may call cancel on it.
            notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Starts the 980 ms notification loop on mainHandler.
            mainHandler.post(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the pending posts of both loops, unregisters the receiver (only registered below API
     * 26; an unregistered receiver throws IllegalArgumentException, which is caught) and removes
     * notification 1.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        mainHandler.removeCallbacks(this);
        usageHandler.removeCallbacks(usageRunnable);
        Log.i("Service", "onDestroy Called in ISM Service: ");
        if (screenOffReceiver != null) {
            try {
                unregisterReceiver(screenOffReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        notificationManager.cancel(1);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what a START_STICKY service receives when the system re-creates it
        // after killing it; in that case a restart broadcast is sent to
        // RestarterServiceBroadcastReceiver.
        if (intent == null) {
            Intent restartService = new Intent(getApplicationContext(), RestarterServiceBroadcastReceiver.class);
            restartService.setAction("com.tecdev.RestartService");
            sendBroadcast(restartService);
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed, the same restart broadcast is sent so the receiver can
        // start the service again.
        Intent restartService = new Intent(getApplicationContext(), RestarterServiceBroadcastReceiver.class);
        restartService.setAction("com.tecdev.RestartService");
        sendBroadcast(restartService);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The main tick. If the notification preference is off, it removes the foreground
     * notification. On API 26 and up the when-connected preference is ignored. Otherwise that
     * preference hides the notification while offline and clears running, which pauses the usage
     * loop's writes.
     */
    @Override
    public void run() {
        try {
            if (settings.getBoolean("pref_notification_enable_notification", false)) {
                if (idleOnlyMode) {
                    running = true;
                    updateTraffic();
                } else if (settings.getBoolean("pref_enable_when_connected_notification", false)) {
                    if (!NetworkUtils.isConnected(getApplicationContext())) {
                        running = false;
                        stopForeground(true);
                        notificationManager.cancel(1);
                    } else {
                        running = true;
                        updateTraffic();
                    }
                } else {
                    running = true;
                    updateTraffic();
                }
            } else {
                stopForeground(true);
                //Cancel notification
                notificationManager.cancel(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reposts on every tick, whatever the branch taken above and even after an exception.
        mainHandler.postDelayed(this, 980);
    }
}
