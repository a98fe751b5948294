/*
 * Polls network traffic every eight seconds and adds it to a per-day usage record and to the
 * user's Wi-Fi or mobile data plan, warning as usage limits and end dates approach. run picks the
 * first connected network and hands off to recordWifiUsage or recordMobileUsage. These compare the
 * current traffic counters with baselines kept in the "DataUsageFragment" preferences and store
 * the difference. A positive difference goes to addWifiUsage or addMobileUsage, which load the
 * plan JSON, raise a last-day notice, add the bytes and pass the plan to saveAndNotifyPlan for
 * threshold warnings and saving. The plan-defined and first-run flags are read once in onCreate
 * and kept in fields.
 */
package com.zenneria.datamanagerandinternetspeed.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.model.DailyUsage;
import com.zenneria.datamanagerandinternetspeed.model.DataPlan;
import com.zenneria.datamanagerandinternetspeed.ui.ByteFormatter;
import com.zenneria.datamanagerandinternetspeed.ui.LimitNotifier;
import com.zenneria.datamanagerandinternetspeed.ui.NetworkUtils;
import com.zenneria.datamanagerandinternetspeed.ui.TrafficMeter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DataService extends Service implements Runnable {
    private SharedPreferences wifiPlanPrefs;
    private SharedPreferences mobilePlanPrefs;
    private SharedPreferences dataUsagePrefs;//store mobile and wifi historical data
    private boolean wifiPlanDefined;
    private boolean mobilePlanDefined;
    private SharedPreferences.Editor wifiEditor;
    private String json;
    /**
     * Loaded by addWifiUsage or addMobileUsage just before saveAndNotifyPlan reads them, so they
     * always hold the flags of the plan handled last.
     */
    private Boolean notifiedAt70, notifiedAt100;
    private long bytesDelta, totalBytesCurrent;
    private SharedPreferences.Editor prefsEditor;
    private Calendar calendar;
    private DailyUsage dailyUsage;
    private Gson gson;
    /**
     * Key for the current tick, in dd-MMM-yyyy form. The same key reads and writes the DailyUsage
     * JSON, so each calendar day gets its own entry.
     */
    private String todayKey;
    private NetworkInfo networkInfo;
    private ConnectivityManager connectivityManager;
    private SharedPreferences.Editor mobileEditor;
    private long mobileBytesCurrent;
    private long totalBytesSnapshot;

    private DataPlan currentPlan;

    /**
     * Stays true until the first pass for that network type stores its baseline counters. It is
     * persisted, so a restarted service does not store the baseline again.
     */
    private boolean isFirstMobileRun;
    private Network[] networks;
    private boolean isFirstWifiRun;
    private Handler handler = new Handler();
    /**
     * MMM is formatted in the default locale, so after a locale change the keys for the same day
     * differ.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");

    public DataService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dataUsagePrefs = getSharedPreferences("DataUsageFragment", MODE_PRIVATE);
        // Both first-run flags are cached here. The record methods update the field and the stored
        // value together.
        isFirstMobileRun = dataUsagePrefs.getBoolean("isFirstTimeDataServiceMobile", true);
        isFirstWifiRun = dataUsagePrefs.getBoolean("isFirstTimeDataServiceWifi", true);

        SharedPreferences dataFlagPrefs = getSharedPreferences("DataPlanFlag", MODE_PRIVATE);
        // Plan flags are read only here, so a plan defined after the service starts is not counted
        // until the service is created again.
        mobilePlanDefined = dataFlagPrefs.getBoolean("MobilePlanDefined", false);
        wifiPlanDefined = dataFlagPrefs.getBoolean("WifiPlanDefined", false);

        handler.post(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        try {
            // While disconnected nothing is counted and the baselines stay unchanged, so the next
            // delta covers traffic from the whole gap.
            if (!NetworkUtils.isConnected(getApplicationContext())) {
                handler.postDelayed(this, 8000L);
                return;
            }
            calendar = Calendar.getInstance();
            todayKey = dateFormat.format(calendar.getTime());
            gson = new Gson();
            // A missing entry yields an empty string, which Gson turns into null, sending control
            // to the else branch.
            json = dataUsagePrefs.getString(todayKey, "");
            dailyUsage = gson.fromJson(json, DailyUsage.class);

            if (dailyUsage != null) {
                connectivityManager = (ConnectivityManager)
                        getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        assert connectivityManager != null;
                        networks = connectivityManager.getAllNetworks();
                        // Only the first connected network of Wi-Fi or mobile type is counted. The
                        // break keeps one tick from counting both when both are up.
                        if (networks != null && networks.length > 0) {
                            for (Network network : networks) {
                                networkInfo = connectivityManager.getNetworkInfo(network);
                                if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED) && networkInfo.isConnected()) {
                                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                                        recordWifiUsage();
                                        break;
                                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                                        recordMobileUsage();
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        if (connectivityManager != null) {
                            // Before Lollipop the deprecated getAllNetworkInfo array is scanned
                            // with the same first-match rule.
                            @SuppressWarnings("deprecation") NetworkInfo networkInfoArray[] = connectivityManager.getAllNetworkInfo();
                            if (networkInfoArray != null) {
                                for (NetworkInfo netInfo : networkInfoArray) {
                                    if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                                        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                                            recordWifiUsage();
                                            break;
                                        } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                                            recordMobileUsage();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // The first tick of a day only creates a zeroed record. The baselines are left as
                // they were, so the traffic since the last reading is added to the new day on the
                // next tick.
                prefsEditor = dataUsagePrefs.edit();
                dailyUsage = new DailyUsage();
                dailyUsage.setDate(todayKey);
                dailyUsage.setMobileBytes(0);
                dailyUsage.setWifiBytes(0);
                dailyUsage.setTotalBytes(0);

                gson = new Gson();
                json = gson.toJson(dailyUsage);
                prefsEditor.putString(todayKey, json);
                prefsEditor.apply();
            }
            // Posted after both branches so polling continues every 8 seconds.
            handler.postDelayed(this, 8000L);
        } catch (Exception e) {
        }
    }

    /**
     * Counts total device traffic as Wi-Fi traffic. The first Wi-Fi pass only stores a total-bytes
     * baseline, and only if the mobile first pass has not already stored one. Later passes add the
     * growth since the stored baseline and move the baseline forward.
     */
    private void recordWifiUsage() {
        if (isFirstWifiRun) {
            prefsEditor = dataUsagePrefs.edit();
            if (isFirstMobileRun) {
                //wifi is ON but mobile data wasn't run before
                prefsEditor.putLong("StoreFirstTimeTotalData", TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes());
            }
            prefsEditor.putBoolean("isFirstTimeDataServiceWifi", false);
            isFirstWifiRun = false;
            prefsEditor.apply();
        } else {
            totalBytesCurrent = TrafficMeter.getTotalBytes();
            if (totalBytesCurrent > 0) {//good if you want to record wifi usage
                // Example: a stored baseline of 1,000,000 and a current reading of 1,250,000 give
                // 250,000 bytes, added to today's wifiBytes and to the plan. A negative delta,
                // when the counter is below the stored value, is dropped, but the baseline is
                // still reset to the current reading.
                bytesDelta = totalBytesCurrent - dataUsagePrefs.getLong("StoreFirstTimeTotalData", 0);
                prefsEditor = dataUsagePrefs.edit();
                prefsEditor.putLong("StoreFirstTimeTotalData", totalBytesCurrent);
                if (bytesDelta > 0) {
                    addWifiUsage(bytesDelta);
                    dailyUsage.setWifiBytes(dailyUsage.getWifiBytes() + bytesDelta);
                }
                gson = new Gson();
                prefsEditor.putString(todayKey, gson.toJson(dailyUsage));
                prefsEditor.commit();
            }
        }
    }

    /**
     * Applies a Wi-Fi byte delta to the stored Wi-Fi plan, returning unchanged when no plan is
     * flagged or stored. The last-day notice comes before the isActive check, so it can fire for
     * an inactive plan; the NotifiedOnLastDay flag keeps it from repeating.
     */
    private void addWifiUsage(long bytesDelta) {
        if (!wifiPlanDefined) {
            return;
        }
        //can do all the calculations on used, bytes remaining, percent used. do it here and store in shared prefs
        wifiPlanPrefs = getSharedPreferences("WifiDataPlan", MODE_PRIVATE);
        wifiEditor = wifiPlanPrefs.edit();

        gson = new Gson();
        json = wifiPlanPrefs.getString("WifiPlan", "");
        currentPlan = gson.fromJson(json, DataPlan.class);
        if (currentPlan == null) return;

        if (DateUtils.isToday(currentPlan.getEndDate()) && !wifiPlanPrefs.getBoolean("NotifiedOnLastDay", false)) {
            //warn once on the plan's last day
            LimitNotifier.showValidityNotification(getApplicationContext(),
                    getResources().getString(R.string.plan_will_expire_today),
                    getResources().getString(R.string.warning_wifi_plan_validity));
            //prevent showing a 2nd notification
            wifiEditor.putBoolean("NotifiedOnLastDay", true);
            //store plan
            gson = new Gson();
            json = gson.toJson(currentPlan);
            wifiEditor.putString("WifiPlan", json);
            wifiEditor.apply();
        }

        // An inactive plan keeps its usedData and gets no limit warnings.
        if (!currentPlan.isActive()) return;

        // These must be set before saveAndNotifyPlan, which reads the fields rather than the
        // preferences.
        notifiedAt70 = wifiPlanPrefs.getBoolean("NotifiedAt70", false);
        notifiedAt100 = wifiPlanPrefs.getBoolean("NotifiedAt100", false);
        currentPlan.setUsedData(currentPlan.getUsedData() + bytesDelta);
        saveAndNotifyPlan(currentPlan, wifiEditor, "WifiPlan");
    }

    /**
     * Counts mobile traffic from the mobile counters. The first pass stores a mobile baseline,
     * plus a total baseline if Wi-Fi has never run. Later passes add the mobile growth and also
     * move the total baseline forward, so bytes sent over mobile are not later counted as Wi-Fi by
     * recordWifiUsage.
     */
    public void recordMobileUsage() {
        if (isFirstMobileRun) {
            prefsEditor = dataUsagePrefs.edit();
            prefsEditor.putLong("StoreFirstTimeMobileData", TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes());
            //also update total data
            if (isFirstWifiRun) {
                //wifi is OFF but wifi data wasn't run before
                prefsEditor.putLong("StoreFirstTimeTotalData", TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes());
            }
            prefsEditor.putBoolean("isFirstTimeDataServiceMobile", false);
            isFirstMobileRun = false;
            prefsEditor.apply();
        } else {
            mobileBytesCurrent = TrafficMeter.getMobileBytes();
            if (mobileBytesCurrent > 0) {//good if you want to record mobile usage
                //also store total (wifi does it too)
                totalBytesSnapshot = TrafficMeter.getTotalBytes();

                // Example: a stored 5,000,000 and a current 5,400,000 give 400,000 bytes, added to
                // today's mobileBytes and to the mobile plan.
                long bytesDelta = mobileBytesCurrent - dataUsagePrefs.getLong("StoreFirstTimeMobileData", 0);
                prefsEditor = dataUsagePrefs.edit();
                prefsEditor.putLong("StoreFirstTimeTotalData", totalBytesSnapshot);
                prefsEditor.putLong("StoreFirstTimeMobileData", mobileBytesCurrent);
                if (bytesDelta > 0) {
                    addMobileUsage(bytesDelta);
                    dailyUsage.setMobileBytes(dailyUsage.getMobileBytes() + bytesDelta);
                }
                gson = new Gson();
                json = gson.toJson(dailyUsage);
                prefsEditor.putString(todayKey, json);
                prefsEditor.commit();
            }
        }
    }

    /**
     * Same steps as addWifiUsage, but over the "MobileDataPlan" preferences and the "MobilePlan"
     * key, with their own NotifiedOnLastDay and notified flags.
     */
    private void addMobileUsage(long bytesDelta) {
        if (!mobilePlanDefined) {
            return;
        }
        //can do all the calculations on used, bytes remaining, percent used. do it here and store in shared prefs
        mobilePlanPrefs = getSharedPreferences("MobileDataPlan", MODE_PRIVATE);
        mobileEditor = mobilePlanPrefs.edit();

        gson = new Gson();
        json = mobilePlanPrefs.getString("MobilePlan", "");
        currentPlan = gson.fromJson(json, DataPlan.class);
        if (currentPlan == null) return;

        if (DateUtils.isToday(currentPlan.getEndDate()) && !mobilePlanPrefs.getBoolean("NotifiedOnLastDay", false)) {
            //warn once on the plan's last day
            LimitNotifier.showValidityNotification(getApplicationContext(),
                    getResources().getString(R.string.plan_will_expire_today),
                    getResources().getString(R.string.warning_mobile_plan_validity));
            //prevent showing a 2nd notification
            mobileEditor.putBoolean("NotifiedOnLastDay", true);
            //store plan
            gson = new Gson();
            json = gson.toJson(currentPlan);
            mobileEditor.putString("MobilePlan", json);
            mobileEditor.apply();
        }

        if (!currentPlan.isActive()) return;

        notifiedAt70 = mobilePlanPrefs.getBoolean("NotifiedAt70", false);
        notifiedAt100 = mobilePlanPrefs.getBoolean("NotifiedAt100", false);
        currentPlan.setUsedData(currentPlan.getUsedData() + bytesDelta);
        saveAndNotifyPlan(currentPlan, mobileEditor, "MobilePlan");
    }

    /**
     * Compares used plus alreadyConsumed bytes against the plan limit. A limited plan warns once
     * above 90%, flagged as "NotifiedAt70", and once above 99%, flagged as "NotifiedAt100"; other
     * plans get only the 99% warning. The flags go into the same editor as the plan JSON, so the
     * final apply writes them together.
     */
    private void saveAndNotifyPlan(DataPlan plan, SharedPreferences.Editor editor, String planType) {
        //data limit check
        if (plan.isLimited()) {
            // Example: limit 1,000,000,000, used 850,000,000 and alreadyConsumed 60,000,000 sum to
            // 910,000,000, above 900,000,000, so the first warning fires. Its text shows 85%
            // because the percentage uses usedData alone.
            if (plan.getUsedData() + plan.getAlreadyConsumed() > plan.getDataLimit() * 0.9) {//check at 90% data used
                if (!notifiedAt70) {
                    LimitNotifier.showDataLimitNotification(getApplicationContext(),
                            getResources().getString(R.string.you_have_used) +
                                    ByteFormatter.format(plan.getUsedData()) + " /" + ByteFormatter.format(plan.getDataLimit()) + "  : (" +
                                    (int) ((plan.getUsedData() * 100) / plan.getDataLimit()) + "%)",
                            getResources().getString(R.string.warning_data_limit_reached));
                    editor.putBoolean("NotifiedAt70", true);
                }
                // Checked in the same call as the 90% warning, so one delta that crosses both
                // thresholds posts both notifications.
                if (plan.getUsedData() + plan.getAlreadyConsumed() > plan.getDataLimit() * 0.99 && !notifiedAt100) {
                    LimitNotifier.showDataLimitNotification(getApplicationContext(),
                            getResources().getString(R.string.you_have_used) +
                                    ByteFormatter.format(plan.getUsedData()) + " /" + ByteFormatter.format(plan.getDataLimit()) + " : (" +
                                    (int) ((plan.getUsedData() * 100) / plan.getDataLimit()) + "%)",
                            getResources().getString(R.string.warning_data_limit_reached));
                    editor.putBoolean("NotifiedAt100", true);
                }
            }
        } else {
            if (plan.getUsedData() + plan.getAlreadyConsumed() > plan.getDataLimit() * 0.99 && !notifiedAt100) {
                LimitNotifier.showDataLimitNotification(getApplicationContext(),
                        getResources().getString(R.string.you_have_used) +
                                ByteFormatter.format(plan.getUsedData()) + " /" + ByteFormatter.format(plan.getDataLimit()) + " : (" +
                                (int) ((plan.getUsedData() * 100) / plan.getDataLimit()) + "%)",
                        getResources().getString(R.string.warning_data_limit_reached));
                editor.putBoolean("NotifiedAt100", true);
            }
        }
        // The plan is saved on every call, even when no warning fires, so the updated usedData
        // persists each tick.
        gson = new Gson();
        json = gson.toJson(plan);
        editor.putString(planType, json);
        editor.apply();
    }
}
