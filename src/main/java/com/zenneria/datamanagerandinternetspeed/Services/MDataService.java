/*
 * Runs a background service that polls network usage every eight seconds and keeps usage and
 * data-plan records in SharedPreferences. onCreate loads the SIM and plan flags into static fields
 * and posts the service as a Runnable on its Handler. Each run, while the device is connected,
 * reads the billing-cycle window and starts a UsageUpdateTask. The task first calls checkPlans,
 * which raises validity and limit notifications through notifyUsageLevel and
 * showLimitNotification. It then stores the cycle's Wi-Fi and per-SIM byte totals as a JSON record
 * keyed by today's date. The service and the task share state only through the static fields.
 */
package com.zenneria.datamanagerandinternetspeed.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.zenneria.datamanagerandinternetspeed.Activity.DataLimitActivity;
import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.ui.ByteFormatter;
import com.zenneria.datamanagerandinternetspeed.ui.SubscriberInfoProvider;
import com.zenneria.datamanagerandinternetspeed.ui.NetworkUtils;
import com.zenneria.datamanagerandinternetspeed.ui.NetworkUsageReader;
import com.zenneria.datamanagerandinternetspeed.ui.LimitNotifier;
import com.zenneria.datamanagerandinternetspeed.ui.NotificationChannels;
import com.zenneria.datamanagerandinternetspeed.model.DataPlan;
import com.zenneria.datamanagerandinternetspeed.model.UsageRecord;
import com.zenneria.datamanagerandinternetspeed.model.TrafficBytes;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Implements Runnable so the same instance can be posted to its own Handler over and over; this
 * acts as a fixed-period polling loop.
 */
public class MDataService extends Service implements Runnable {

    /**
     * The no-argument Handler binds to the looper of the thread that creates the service, so every
     * run executes on that thread and only the AsyncTask work leaves it.
     */
    private Handler handler = new Handler();
    /**
     * Holds the most recently started task; a new one replaces it on every connected run.
     */
    private UsageUpdateTask usageTask;

    /**
     * Scratch holder for the last read; checkPlans and doInBackground both overwrite it, so it
     * carries no value from one read to the next.
     */
    private static TrafficBytes currentUsage;
    private static UsageRecord usageRecord;
    /**
     * Key under which today's UsageRecord is stored, built from dateFormat.
     */
    private static String dateKey;
    private static NetworkStatsManager networkStatsManager;
    /**
     * Loaded once in onCreate; checkPlans reads them to decide whether a stored plan is looked up
     * at all.
     */
    private static boolean mobilePlanDefined, wifiPlanDefined;

    /**
     * All of these are static, so onCreate must run before any UsageUpdateTask; the task reads
     * usagePrefs without checking for null.
     */
    private static SharedPreferences usagePrefs, simPrefs, mobilePlanPrefs, wifiPlanPrefs;
    private static SharedPreferences.Editor usageEditor, mobilePlanEditor, wifiPlanEditor;

    private static Calendar today;
    private static Gson gson;
    private static String json;
    /**
     * notifiedAt70 and notifiedAt100 are reloaded from the current plan's preferences before each
     * notifyUsageLevel call, so they hold the flags of whichever plan was checked last.
     */
    private static Boolean isDualSim, notifiedAt70, notifiedAt100;
    /**
     * Subscriber IDs that select which SIM's mobile usage is read; both may be null when nothing
     * was stored.
     */
    private static String imsiSimOne, imsiSimTwo;

    /**
     * Billing-cycle bounds taken in run from the first subscription entry and used as the window
     * for the daily usage record.
     */
    private static Calendar cycleStart, cycleEnd;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //Read Preferences
        usagePrefs = getSharedPreferences("SimpleViewMDataUsage", MODE_PRIVATE);
        simPrefs = getSharedPreferences("MultipleSim", MODE_PRIVATE);
        isDualSim = simPrefs.getBoolean("IsDualSim", false);

        SharedPreferences planPrefs = getSharedPreferences("DataPlanFlag", MODE_PRIVATE);
        mobilePlanDefined = planPrefs.getBoolean("MobilePlanDefined", false);
        wifiPlanDefined = planPrefs.getBoolean("WifiPlanDefined", false);

        imsiSimOne = simPrefs.getString("ImsiSimOne", null);
        imsiSimTwo = simPrefs.getString("ImsiSimTwo", null);

        // Posting rather than calling run directly lets the first poll happen after onCreate
        // returns, on the handler's looper.
        handler.post(this);
    }

    @Override
    public void onDestroy() {
        // The reference is only cleared; a task already executing still finishes its own write.
        if (usageTask != null) {
            usageTask = null;
        }
        super.onDestroy();
        // Removing the callbacks stops the eight-second loop; without it run would keep
        // rescheduling itself after the service is gone.
        handler.removeCallbacks(this);
    }

    public void run() {
        try {
            // When offline, no cycle window is read and no task starts, but the loop is still
            // rescheduled below.
            if(NetworkUtils.isConnected(getApplicationContext())) {
                // If the subscription list is empty or null, the resulting exception is swallowed
                // by the catch, so this run is skipped.
                cycleStart = SubscriberInfoProvider.getSubscriptionInfoList(getApplicationContext()).get(0).getStart();
                cycleEnd = SubscriberInfoProvider.getSubscriptionInfoList(getApplicationContext()).get(0).getEnd();

                // The application context is passed so the task does not hold the service itself.
                usageTask = new UsageUpdateTask(getApplicationContext());
                usageTask.execute();
            }
        } catch (Exception e) {
            // ignored, the update is retried on the next run
        }
        // Sits outside the try, so a failing or offline run still schedules the next one 8000 ms
        // later.
        handler.postDelayed(this, 8000);
    }

    /**
     * Static nested class, so it holds no implicit reference to the service; it reaches shared
     * state only through the static fields.
     */
    private static class UsageUpdateTask extends AsyncTask<Void, Void, Void> {

        /**
         * Dereferenced without a null check; if the context were gone, the call that needs it
         * would throw.
         */
        private final WeakReference<Context> contextRef; // weakly referenced

        UsageUpdateTask(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        /**
         * Rebuilds today's record from scratch each run, so the stored value always reflects the
         * whole cycle window, not an increment.
         */
        @Override
        protected Void doInBackground(Void... params) {
            //Instantiate usageRecord object to hold usage
            usageRecord = new UsageRecord();

            //Get current date eg: "01-Mar-2018"
            today = Calendar.getInstance();
            // Using a formatted day as the key means every run on the same day overwrites one
            // entry, and a new day starts a new entry.
            dateKey = dateFormat.format(today.getTime());

            //Open Preference to write data
            usageEditor = usagePrefs.edit();

            //Get NetStatsService To Read Usage From
            networkStatsManager = (NetworkStatsManager) contextRef.get().getSystemService(NETWORK_STATS_SERVICE);

            try {

                // Runs first so that plan thresholds and notifications are evaluated on every
                // poll; it reuses currentUsage, which the reads below then overwrite.
                checkPlans(contextRef.get(), networkStatsManager);

                // With two SIMs, both subscriber IDs are queried; otherwise only the first SIM's
                // usage is read and the SIM-two setters are not called.
                if (isDualSim) {
                    // Each read returns received and transmitted byte counts for the cycle window;
                    // here the reads are Wi-Fi, then SIM one, then SIM two.
                    currentUsage = NetworkUsageReader.readWifiUsage(cycleStart, cycleEnd, networkStatsManager);
                    usageRecord.setWifiRx(currentUsage.getRxBytes());
                    usageRecord.setWifiTx(currentUsage.getTxBytes());

                    currentUsage = NetworkUsageReader.readMobileUsage(cycleStart, cycleEnd, imsiSimOne, networkStatsManager);
                    usageRecord.setSimOneRx(currentUsage.getRxBytes());
                    usageRecord.setSimOneTx(currentUsage.getTxBytes());

                    currentUsage = NetworkUsageReader.readMobileUsage(cycleStart, cycleEnd, imsiSimTwo, networkStatsManager);
                    usageRecord.setSimTwoRx(currentUsage.getRxBytes());
                    usageRecord.setSimTwoTx(currentUsage.getTxBytes());
                } else {
                    currentUsage = NetworkUsageReader.readWifiUsage(cycleStart, cycleEnd, networkStatsManager);
                    usageRecord.setWifiRx(currentUsage.getRxBytes());
                    usageRecord.setWifiTx(currentUsage.getTxBytes());

                    currentUsage = NetworkUsageReader.readMobileUsage(cycleStart, cycleEnd, imsiSimOne, networkStatsManager);
                    usageRecord.setSimOneRx(currentUsage.getRxBytes());
                    usageRecord.setSimOneTx(currentUsage.getTxBytes());
                }
                // The date is stored inside the JSON as well as used as its key, so a record read
                // on its own still carries its day.
                usageRecord.setDate(dateKey);
                gson = new Gson();
                json = gson.toJson(usageRecord);
                usageEditor.putString(dateKey, json);
                // apply writes asynchronously, so the record is not guaranteed to be on disk when
                // doInBackground returns.
                usageEditor.apply();

            } catch (Exception e) {
                // ignored, the update is retried on the next run
            }
            return null;
        }
    }

    /**
     * Adds a ticker, a warning icon and a tap action that opens DataLimitActivity, then posts the
     * notification under the given code. The codes used are 2222, 3333, 4444, 5555 and 5545, so
     * each kind of alert replaces only an earlier alert with the same code.
     */
    private static void showLimitNotification(Notification.Builder builder, int notificationCode, Context context){

        Intent launchIntent = new Intent(context, DataLimitActivity.class);
        // FLAG_UPDATE_CURRENT with a fixed request code lets every alert share one PendingIntent,
        // refreshed with the latest intent.
        PendingIntent launchIntentPending = PendingIntent.getActivity(context, -1,
                launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setTicker(context.getResources().getString(R.string.data_limit_reached))
                .setSmallIcon(R.drawable.ic_warning_black_24dp)
                .setContentIntent(launchIntentPending)
                .setAutoCancel(true);

        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        assert manager != null;
        // Reusing a code replaces any notification still shown under that code instead of stacking
        // a new one.
        manager.notify(notificationCode, notification);
    }

    /**
     * Compares total bytes (rx plus tx) with the plan limit, notifies once per threshold using the
     * caller-loaded notifiedAt70 and notifiedAt100, then stores the plan with its used amount. The
     * flags and the plan JSON go through the same editor and are committed together by the final
     * apply.
     */
    private static void notifyUsageLevel(Context context, DataPlan plan, TrafficBytes totalBytes, SharedPreferences.Editor editor, String preferenceKey){
        // With the early warning enabled, the 90% alert fires first and the 99% check is nested
        // inside it; without it, only the 99% check runs.
        if(plan.isWarnAt90Percent()) {

            // Example: with a limit of 1,000,000,000 bytes and 950,000,000 used, 950,000,000 >
            // 900,000,000 passes, and the text shows (950,000,000 × 100) / 1,000,000,000 = 95, so
            // "(95%)".
            if (totalBytes.getRxBytes() + totalBytes.getTxBytes() > 0.9 * plan.getDataLimit()) {
                if (!notifiedAt70) {
                    // From Android O notifications need a channel, so a channel builder is used
                    // there; older versions go through LimitNotifier.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannels notificationChannels = new NotificationChannels(context);
                        Notification.Builder builder = notificationChannels.createSecondBuilder(
                                context.getResources().getString(R.string.warning_data_limit_reached),
                                context.getResources().getString(R.string.you_have_used)
                                + ByteFormatter.format(totalBytes.getRxBytes() + totalBytes.getTxBytes())
                                + " /" + ByteFormatter.format(plan.getDataLimit()) + "  : (" + (int) (((totalBytes.getRxBytes() + totalBytes.getTxBytes()) * 100) / plan.getDataLimit()) + "%)");
                        showLimitNotification(builder, 2222, context);
                    } else {
                        LimitNotifier.showDataLimitNotification(context, context.getResources().getString(R.string.you_have_used)
                                        + ByteFormatter.format(totalBytes.getRxBytes() + totalBytes.getTxBytes())
                                        + " /" + ByteFormatter.format(plan.getDataLimit()) + "  : (" + (int) (((totalBytes.getRxBytes() + totalBytes.getTxBytes()) * 100) / plan.getDataLimit()) + "%)",
                                context.getResources().getString(R.string.warning_data_limit_reached));
                    }
                    // The flag stored under "NotifiedAt70" guards the 90% alert; once set, later
                    // polls in the same plan skip it.
                    editor.putBoolean("NotifiedAt70", true);
                }
                // Checked on the same poll as the 90% alert, so a jump straight past 99% can raise
                // both notifications at once.
                if (totalBytes.getRxBytes() + totalBytes.getTxBytes() > 0.99 * plan.getDataLimit()) {
                    if (!notifiedAt100) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannels notificationChannels = new NotificationChannels(context);
                            Notification.Builder builder = notificationChannels.createSecondBuilder(
                                    context.getResources().getString(R.string.warning_data_limit_reached),
                                    context.getResources().getString(R.string.you_have_used)
                                            + ByteFormatter.format(totalBytes.getRxBytes() + totalBytes.getTxBytes())
                                            + " /" + ByteFormatter.format(plan.getDataLimit()) + "  : (" + (int) (((totalBytes.getRxBytes() + totalBytes.getTxBytes()) * 100) / plan.getDataLimit()) + "%)");
                            showLimitNotification(builder, 3333, context);
                        }else {
                            LimitNotifier.showDataLimitNotification(context, context.getResources().getString(R.string.you_have_used)
                                            + ByteFormatter.format(totalBytes.getRxBytes() + totalBytes.getTxBytes())
                                            + " /" + ByteFormatter.format(plan.getDataLimit()) + "  : (" + (int) (((totalBytes.getRxBytes() + totalBytes.getTxBytes()) * 100) / plan.getDataLimit()) + "%)",
                                    context.getResources().getString(R.string.warning_data_limit_reached));
                        }
                        // Marks the 99% alert as sent so it fires once, until something clears
                        // this flag.
                        editor.putBoolean("NotifiedAt100", true);
                    }
                }
            }
        }else {
            // Without the early warning, only crossing 99% of the limit triggers an alert; it uses
            // code 4444, distinct from the two above.
            if (totalBytes.getRxBytes() + totalBytes.getTxBytes() > 0.99 * plan.getDataLimit()) {
                if (!notifiedAt100) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannels notificationChannels = new NotificationChannels(context);
                        Notification.Builder builder = notificationChannels.createSecondBuilder(
                                context.getResources().getString(R.string.warning_data_limit_reached),
                                context.getResources().getString(R.string.you_have_used)
                                        + ByteFormatter.format(totalBytes.getRxBytes() + totalBytes.getTxBytes())
                                        + " /" + ByteFormatter.format(plan.getDataLimit()) + "  : (" + (int) (((totalBytes.getRxBytes() + totalBytes.getTxBytes()) * 100) / plan.getDataLimit()) + "%)");
                        showLimitNotification(builder, 4444, context);
                    } else {
                        LimitNotifier.showDataLimitNotification(context, context.getResources().getString(R.string.you_have_used)
                                        + ByteFormatter.format(totalBytes.getRxBytes() + totalBytes.getTxBytes())
                                        + " /" + ByteFormatter.format(plan.getDataLimit()) + "  : (" + (int) (((totalBytes.getRxBytes() + totalBytes.getTxBytes()) * 100) / plan.getDataLimit()) + "%)",
                                context.getResources().getString(R.string.warning_data_limit_reached));
                    }
                    editor.putBoolean("NotifiedAt100", true);
                }
            }
        }
        //Update Usage value in data plan and update in sharedpreferences
        plan.setUsedData(totalBytes.getRxBytes() + totalBytes.getTxBytes());
        // Used data is written on every call, even when no threshold is crossed, so the stored
        // plan follows current usage.
        gson = new Gson();
        json = gson.toJson(plan);
        editor.putString(preferenceKey, json);
        editor.apply();
    }

    /**
     * Checks the mobile plan, then the Wi-Fi plan. For each one it raises a one-time last-day
     * notice and, while the plan is active, measures usage over the plan's own dates and passes it
     * to notifyUsageLevel. Both plans share the static plan, rangeStart and rangeEnd, so the
     * second check overwrites what the first left.
     */
    private static void checkPlans(Context context, NetworkStatsManager networkStatsManager){
        if(mobilePlanDefined){
            mobilePlanPrefs = context.getSharedPreferences("MobileDataPlan", MODE_PRIVATE);
            gson = new Gson();
            json = mobilePlanPrefs.getString("MobilePlan", "");
            // The null check below skips the rest when no plan could be read.
            plan = gson.fromJson(json, DataPlan.class);

            if(plan != null) {
                mobilePlanEditor = mobilePlanPrefs.edit();

                // isToday compares the plan end timestamp with the current local day, so this
                // notice can only fire on the final calendar day.
                if(DateUtils.isToday(plan.getEndDate())){
                    // The NotifiedOnLastDay flag stored with the plan keeps the expiry notice to
                    // one per plan, not one every eight seconds.
                    if (!mobilePlanPrefs.getBoolean("NotifiedOnLastDay", false)){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannels notificationChannels = new NotificationChannels(context);
                            Notification.Builder builder = notificationChannels.createSecondBuilder(
                                    context.getResources().getString(R.string.warning_mobile_plan_validity),
                                    context.getResources().getString(R.string.plan_will_expire_today));
                            showLimitNotification(builder, 5555, context);
                        }else {
                            LimitNotifier.showValidityNotification(context, context.getResources().getString(R.string.plan_will_expire_today), context.getResources().getString(R.string.warning_mobile_plan_validity));
                        }
                        mobilePlanEditor.putBoolean("NotifiedOnLastDay", true);
                        mobilePlanEditor.apply();
                    }
                }
                if (plan.isActive()) {

                    // Loaded here because notifyUsageLevel reads the static flags instead of the
                    // plan's preferences.
                    notifiedAt70 = mobilePlanPrefs.getBoolean("NotifiedAt70", false);
                    notifiedAt100 = mobilePlanPrefs.getBoolean("NotifiedAt100", false);

                    // The window is widened by two minutes on each side; a plan starting at 09:00
                    // is measured from 08:58.
                    rangeStart.setTimeInMillis(plan.getStartDate());
                    rangeStart.add(Calendar.MINUTE, -2);
                    rangeEnd.setTimeInMillis(plan.getEndDate());
                    rangeEnd.add(Calendar.MINUTE, 2);

                    // On dual-SIM devices the plan's subscriber ID picks the SIM; if it matches
                    // neither stored ID, no usage is read and the plan is not updated.
                    if (isDualSim) {
                        if (plan.getImsi() != null) {
                            if (plan.getImsi().equals(imsiSimOne)) {
                                currentUsage = NetworkUsageReader.readMobileUsage(rangeStart, rangeEnd, imsiSimOne, networkStatsManager);
                                notifyUsageLevel(context, plan, currentUsage, mobilePlanEditor, "MobilePlan");
                            }else if (plan.getImsi().equals(imsiSimTwo)) {
                                currentUsage = NetworkUsageReader.readMobileUsage(rangeStart, rangeEnd, imsiSimTwo, networkStatsManager);
                                notifyUsageLevel(context, plan, currentUsage, mobilePlanEditor, "MobilePlan");
                            }
                        }
                    }else {
                        // On a single-SIM device the plan is always measured against the first
                        // SIM's ID.
                        currentUsage = NetworkUsageReader.readMobileUsage(rangeStart, rangeEnd, imsiSimOne, networkStatsManager);
                        notifyUsageLevel(context, plan, currentUsage, mobilePlanEditor, "MobilePlan");
                    }
                }
            }
        }
        if(wifiPlanDefined){
            wifiPlanPrefs = context.getSharedPreferences("WifiDataPlan", MODE_PRIVATE);
            // Unlike the mobile branch, the editor is opened before the plan is known to exist.
            wifiPlanEditor = wifiPlanPrefs.edit();
            gson = new Gson();
            json = wifiPlanPrefs.getString("WifiPlan", "");
            plan = gson.fromJson(json, DataPlan.class);

            if(plan != null) {
                if (DateUtils.isToday(plan.getEndDate())) {
                    if (!wifiPlanPrefs.getBoolean("NotifiedOnLastDay", false)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannels notificationChannels = new NotificationChannels(context);
                            Notification.Builder builder = notificationChannels.createSecondBuilder(
                                    context.getResources().getString(R.string.warning_wifi_plan_validity),
                                    context.getResources().getString(R.string.plan_will_expire_today));
                            // Uses its own code, 5545, so the Wi-Fi expiry notice does not replace
                            // the mobile one under 5555.
                            showLimitNotification(builder, 5545, context);
                        } else {
                            LimitNotifier.showValidityNotification(context, context.getResources().getString(R.string.plan_will_expire_today), context.getResources().getString(R.string.warning_wifi_plan_validity));
                        }
                        wifiPlanEditor.putBoolean("NotifiedOnLastDay", true);
                        wifiPlanEditor.apply();
                    }
                }

                if (plan.isActive()) {

                    notifiedAt70 = wifiPlanPrefs.getBoolean("NotifiedAt70", false);
                    notifiedAt100 = wifiPlanPrefs.getBoolean("NotifiedAt100", false);

                    rangeStart.setTimeInMillis(plan.getStartDate());
                    // The Wi-Fi window is widened by five minutes on each side instead of two; a
                    // plan ending at 18:00 is measured until 18:05.
                    rangeStart.add(Calendar.MINUTE, -5);
                    rangeEnd.setTimeInMillis(plan.getEndDate());
                    rangeEnd.add(Calendar.MINUTE, 5);

                    // Wi-Fi usage is read without a subscriber ID, as one total for the window.
                    currentUsage = NetworkUsageReader.readWifiUsage(rangeStart, rangeEnd, networkStatsManager);
                    notifyUsageLevel(context, plan, currentUsage, wifiPlanEditor, "WifiPlan");
                }
            }
        }
    }

    /**
     * Produces keys like "05-Jan-2024": day, short month name, four-digit year, in the default
     * locale.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
    /**
     * Holds whichever plan checkPlans read last; the mobile check and the Wi-Fi check reuse it in
     * turn.
     */
    private static DataPlan plan;
    /**
     * Shared Calendar instances mutated on each plan check instead of allocated per call, so their
     * values only hold for the check that set them.
     */
    private static Calendar rangeStart = Calendar.getInstance();
    private static Calendar rangeEnd = Calendar.getInstance();

}
