/*
 * Lets the user add or edit a single data plan, for mobile data or for Wi-Fi, as chosen by the
 * AddUpdateValue extra: values 0 and 2 open a blank form, and values 1 and 3 first fill it from
 * the plan stored in shared preferences. onCreate binds the views, sets which cards show for
 * limited and unlimited plans, and attaches a save listener. That listener runs validateInputs,
 * builds a fresh DataPlan with all amounts in bytes, and stores it as JSON together with reset
 * notification flags and a plan-defined flag. It then re-arms the limit alerts: static usage
 * callbacks on API 24 and up, or by stopping and starting a background service on older versions.
 * onResume sends the user to grant phone-state permission or usage access when either is missing.
 */
package com.zenneria.datamanagerandinternetspeed.Activity;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.Services.DataService;
import com.zenneria.datamanagerandinternetspeed.Services.MDataService;
import com.zenneria.datamanagerandinternetspeed.model.DataPlan;
import com.zenneria.datamanagerandinternetspeed.ui.LimitNotifier;
import com.zenneria.datamanagerandinternetspeed.ui.LocaleHelper;
import com.zenneria.datamanagerandinternetspeed.ui.NotificationChannels;
import com.zenneria.datamanagerandinternetspeed.ui.UsageAccessHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Screen to add or edit one mobile or one Wi-Fi data plan. The plan is saved as Gson JSON in
 * shared preferences. For a limited plan on API 24 and up, it also registers usage callbacks at
 * 50%, 90% (when ticked) and 100% of the limit.
 */
public class DataPlanActivity extends AppCompatActivity {

    /**
     * onCreate binds these views with findViewById, and loadPlanIntoViews, validateInputs and the
     * save listener all read them, so those lookups must run before any of those methods.
     * setupSimSelection looks up simSelectionCard again.
     */
    private TextView startDateText, endDateText, planNameText, errorsText;
    private EditText dataLimitInput, optionalDataInput;
    private CardView simSelectionCard, dataLimitCard, alreadyConsumedCard, warningCard, errorsCard, optionalDataCard;
    private RadioButton unlimitedRadio, limitedRadio;
    private Button saveButton;
    private RadioGroup planTypeGroup, dataLimitGroup, optionalDataLimitGroup;
    /**
     * The chosen plan window. Both stay null on the add path until a date is picked, and
     * loadPlanIntoViews sets them on the edit path. The pickers set the start to 00:01 and the end
     * to 23:59 of the chosen day.
     */
    private Calendar startCalendar, endCalendar;
    private CheckBox checkbox90, checkbox100, alreadyConsumedCheckbox;
    private ImageView startDateIcon, endDateIcon;
    private DateFormat dateFormat;
    /**
     * Comes from the AddUpdateValue extra and is 0 when the extra is absent. Values 0 and 1 are
     * mobile and 2 and 3 are Wi-Fi. Values 1 and 3 load the saved plan and remove the old callback
     * set before a new one is registered.
     */
    private int addUpdateValue;
    private RadioButton dataLimitMbRadio, optionalDataLimitMbRadio;
    /**
     * Decides which preference file and key the plan uses (MobileDataPlan or WifiDataPlan), which
     * callback set is registered, and whether SIM selection applies.
     */
    private boolean isMobilePlan;
    private SharedPreferences prefs;
    /**
     * setupSimSelection fills this and the IMSI and name fields from the MultipleSim preferences.
     * They stay false and null when it never runs, which is the case for Wi-Fi plans and on API 22
     * and below.
     */
    private boolean isDualSim;
    private String imsiSimOne, imsiSimTwo;
    private MaterialSpinner simSpinner;
    private String simOneName, simTwoName;
    /**
     * Rebuilt on each validateInputs call. The save listener shows it in the errors card when
     * validation fails.
     */
    private StringBuilder errorBuilder;
    /**
     * Only the end-date icon keeps its dialog here. The end-date text builds a local dialog
     * instead.
     */
    private DatePickerDialog datePickerDialog;
    /**
     * The save listener reuses these fields. Both editors are opened anew on each save, and the
     * plan editor's preference file depends on isMobilePlan.
     */
    Gson gson;
    String planJson;
    DataPlan dataPlan;
    SharedPreferences planPrefs;
    SharedPreferences flagPrefs;
    SharedPreferences.Editor planEditor;
    SharedPreferences.Editor flagEditor;

    /**
     * Static, and reassigned by every register and unregister call. The callbacks read it when
     * they unregister themselves after firing.
     */
    private static NetworkStatsManager statsManager;
    /**
     * Static so the static unregister methods, which receive only a Context, can reach callbacks
     * set up by an earlier instance of this screen. Each set of three is replaced on every
     * registerUsageCallbacks call for its network type.
     */
    public static NetworkStatsManager.UsageCallback mobile50Callback, mobile90Callback, mobile100Callback;
    public static NetworkStatsManager.UsageCallback wifi50Callback, wifi90Callback, wifi100Callback;

    /**
     * Reads the JSON stored under planName and parses it with Gson. When the key is missing, the
     * call is skipped and the default-constructed DataPlan is returned. A parse failure is printed
     * and swallowed, which also leaves the default, so callers get a blank plan rather than an
     * exception.
     */
    private DataPlan loadPlan(SharedPreferences sharedPreferences, String planName) {
        DataPlan dataPlan = new DataPlan();
        Gson gson = new Gson();
        String json;

        try {
            json = sharedPreferences.getString(planName, "");
            if (!(json.equals(""))) dataPlan = gson.fromJson(json, DataPlan.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dataPlan;
    }

    /**
     * imsi selects the SIM for mobile plans and is null for Wi-Fi. limitBytes is the limit in bytes.
     * Callers reach this only on API 24 and up, and any exception during registration is
     * swallowed.
     */
    private void registerUsageCallbacks(String imsi, int networkType, long limitBytes) {
        // Fetched before the callbacks are built, because each callback unregisters itself through
        // this static field once its threshold is reached.
        statsManager = (NetworkStatsManager) getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);

        try {
            if (networkType == ConnectivityManager.TYPE_MOBILE) {
                // Each callback posts a warning, through a NotificationChannels builder on API 26
                // and up or through LimitNotifier below that, then unregisters itself so its
                // threshold fires once. On API 26 and up all of them post under id 2222, so a
                // later level replaces the earlier notification instead of adding another.
                mobile50Callback = new NetworkStatsManager.UsageCallback() {
                    @Override
                    public void onThresholdReached(int networkType, String subscriberId) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            int notificationId = 2222;
                            NotificationChannels notificationChannels = new NotificationChannels(getApplicationContext());
                            Notification.Builder builder = notificationChannels.createSecondBuilder(getApplicationContext().getResources().getString(R.string.warning_data_limit_reached),
                                    getApplicationContext().getResources().getString(R.string.you_have_used) + " 50% of your data plan");

                            showDataLimitNotification(builder, notificationId, getApplicationContext());
                        } else
                            LimitNotifier.showDataLimitNotification(getApplicationContext(), getApplicationContext().getResources().getString(R.string.you_have_used) + " 50% of your mobile data plan", getApplicationContext().getResources().getString(R.string.warning_data_limit_reached));
                        statsManager.unregisterUsageCallback(mobile50Callback);
                    }
                };
                mobile90Callback = new NetworkStatsManager.UsageCallback() {
                    @Override
                    public void onThresholdReached(int networkType, String subscriberId) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            int notificationId = 2222;
                            NotificationChannels notificationChannels = new NotificationChannels(getApplicationContext());
                            Notification.Builder builder = notificationChannels.createSecondBuilder(getApplicationContext().getResources().getString(R.string.warning_data_limit_reached),
                                    getApplicationContext().getResources().getString(R.string.you_have_used) + " 90% of your data plan");
                            showDataLimitNotification(builder, notificationId, getApplicationContext());
                        } else
                            LimitNotifier.showDataLimitNotification(getApplicationContext(), getApplicationContext().getResources().getString(R.string.you_have_used) + " 90% of your mobile data plan", getApplicationContext().getResources().getString(R.string.warning_data_limit_reached));
                        statsManager.unregisterUsageCallback(mobile90Callback);
                    }
                };
                mobile100Callback = new NetworkStatsManager.UsageCallback() {
                    @Override
                    public void onThresholdReached(int networkType, String subscriberId) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            int notificationId = 2222;
                            NotificationChannels notificationChannels = new NotificationChannels(getApplicationContext());
                            Notification.Builder builder = notificationChannels.createSecondBuilder(getApplicationContext().getResources().getString(R.string.warning_data_limit_reached),
                                    getApplicationContext().getResources().getString(R.string.you_have_used) + " 100% of your data plan");
                            showDataLimitNotification(builder, notificationId, getApplicationContext());
                        } else
                            LimitNotifier.showDataLimitNotification(getApplicationContext(), getApplicationContext().getResources().getString(R.string.you_have_used) + " 100% of your mobile data plan", getApplicationContext().getResources().getString(R.string.warning_data_limit_reached));
                        statsManager.unregisterUsageCallback(mobile100Callback);
                    }
                };
                // Sits after all three objects are assigned, so the single null check on the 50%
                // field in unregisterMobileCallbacks holds even when registration stops here.
                if (statsManager == null) return;
                // Thresholds are fractions of the plan in bytes. A 500 MB plan (524288000 bytes)
                // gives 262144000, 471859200 and 524288000. The 90% value is truncated by the long
                // cast, so 1 GB (1073741824) gives 966367641. The 90% callback is registered only
                // when its warning is ticked.
                statsManager.registerUsageCallback(ConnectivityManager.TYPE_MOBILE, imsi, limitBytes / 2, mobile50Callback, null);
                if (checkbox90.isChecked())
                    statsManager.registerUsageCallback(ConnectivityManager.TYPE_MOBILE, imsi, (long) (limitBytes * 0.9), mobile90Callback, null);
                statsManager.registerUsageCallback(ConnectivityManager.TYPE_MOBILE, imsi, limitBytes, mobile100Callback, null);
            } else {
                // Any network type other than TYPE_MOBILE lands here. imsi is passed on as given,
                // and the Wi-Fi save path passes null.
                wifi50Callback = new NetworkStatsManager.UsageCallback() {
                    @Override
                    public void onThresholdReached(int networkType, String subscriberId) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            int notificationId = 2222;
                            NotificationChannels notificationChannels = new NotificationChannels(getApplicationContext());
                            Notification.Builder builder = notificationChannels.createSecondBuilder(getApplicationContext().getResources().getString(R.string.warning_data_limit_reached),
                                    getApplicationContext().getResources().getString(R.string.you_have_used) + " 50% of your data plan");

                            showDataLimitNotification(builder, notificationId, getApplicationContext());
                        } else
                            LimitNotifier.showDataLimitNotification(getApplicationContext(), getApplicationContext().getResources().getString(R.string.you_have_used) + " 50% of your Wi-Fi data plan", getApplicationContext().getResources().getString(R.string.warning_data_limit_reached));
                        statsManager.unregisterUsageCallback(wifi50Callback);
                    }
                };
                wifi90Callback = new NetworkStatsManager.UsageCallback() {
                    @Override
                    public void onThresholdReached(int networkType, String subscriberId) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            int notificationId = 2222;
                            NotificationChannels notificationChannels = new NotificationChannels(getApplicationContext());
                            Notification.Builder builder = notificationChannels.createSecondBuilder(getApplicationContext().getResources().getString(R.string.warning_data_limit_reached),
                                    getApplicationContext().getResources().getString(R.string.you_have_used) + " 90% of your data plan");
                            showDataLimitNotification(builder, notificationId, getApplicationContext());
                        } else
                            LimitNotifier.showDataLimitNotification(getApplicationContext(), getApplicationContext().getResources().getString(R.string.you_have_used) + " 90% of your Wi-Fi data plan", getApplicationContext().getResources().getString(R.string.warning_data_limit_reached));
                        statsManager.unregisterUsageCallback(wifi90Callback);
                    }
                };
                wifi100Callback = new NetworkStatsManager.UsageCallback() {
                    @Override
                    public void onThresholdReached(int networkType, String subscriberId) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            int notificationId = 2222;
                            NotificationChannels notificationChannels = new NotificationChannels(getApplicationContext());
                            Notification.Builder builder = notificationChannels.createSecondBuilder(getApplicationContext().getResources().getString(R.string.warning_data_limit_reached),
                                    getApplicationContext().getResources().getString(R.string.you_have_used) + " 100% of your data plan");
                            showDataLimitNotification(builder, notificationId, getApplicationContext());
                        } else
                            LimitNotifier.showDataLimitNotification(getApplicationContext(), getApplicationContext().getResources().getString(R.string.you_have_used) + " 100% of your Wi-Fi data plan", getApplicationContext().getResources().getString(R.string.warning_data_limit_reached));
                        statsManager.unregisterUsageCallback(wifi100Callback);
                    }
                };
                if (statsManager == null) return;
                // Same thresholds as the mobile branch. For example, a 2 GB limit of 2147483648
                // bytes gives 1073741824 at 50%, 1932735283 at 90% after the long cast, and
                // 2147483648 at 100%.
                statsManager.registerUsageCallback(networkType, imsi, limitBytes / 2, wifi50Callback, null);
                if (checkbox90.isChecked())
                    statsManager.registerUsageCallback(networkType, imsi, (long) (limitBytes * 0.9), wifi90Callback, null);
                statsManager.registerUsageCallback(networkType, imsi, limitBytes, wifi100Callback, null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the dual-SIM flag, both IMSIs and the SIM names from the MultipleSim preferences, with
     * SIM 1 and SIM 2 as default names. The SIM card is shown only for dual SIM, with the spinner
     * filled from the names. With isStartUp true, the entry whose IMSI equals selectedImsi is
     * preselected, and if neither matches no index is set. Any exception is printed and swallowed,
     * keeping whatever fields were already assigned.
     */
    private void setupSimSelection(boolean isStartUp, String selectedImsi) {
        try {
            prefs = getSharedPreferences("MultipleSim", Context.MODE_PRIVATE);
            isDualSim = prefs.getBoolean("IsDualSim", false);
            imsiSimOne = prefs.getString("ImsiSimOne", null);
            imsiSimTwo = prefs.getString("ImsiSimTwo", null);
            // Hides the already-consumed option card on every call. limitedRadio shows it again
            // only below API 23, and this method runs only on API 23 and up.
            optionalDataCard.setVisibility(View.GONE);
            if (!isDualSim) {
                simSelectionCard = findViewById(R.id.simSelectionCardView);
                simSelectionCard.setVisibility(View.GONE);
            } else {
                simSelectionCard = findViewById(R.id.simSelectionCardView);
                simSelectionCard.setVisibility(View.VISIBLE);
                simOneName = prefs.getString("SimOneName", "SIM 1");
                simTwoName = prefs.getString("SimTwoName", "SIM 2");
                String[] simNames = new String[]{simOneName, simTwoName};
                simSpinner = findViewById(R.id.spinnerSimSelection);
                simSpinner.setItems(simNames);

                // Only loadPlanIntoViews passes true. onCreate passes null with false, so the
                // equals calls are skipped on that path.
                if (isStartUp) {
                    if (selectedImsi.equals(imsiSimOne)) simSpinner.setSelectedIndex(0);
                    else if (selectedImsi.equals(imsiSimTwo)) simSpinner.setSelectedIndex(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Completes the given builder with a ticker, a warning icon and a tap action that opens
     * DataLimitActivity, then posts it under notificationId. Request code -1 with
     * FLAG_UPDATE_CURRENT makes every alert share one PendingIntent that is updated in place, and
     * auto-cancel removes the notification once it is tapped. It is static so the callbacks can
     * call it with the application context.
     */
    private static void showDataLimitNotification(Notification.Builder builder, int notificationId, Context context) {

        Intent resultIntent = new Intent(context, DataLimitActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context,
                -1,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        builder.setTicker(context.getResources().getString(R.string.data_limit_reached))
                .setSmallIcon(R.drawable.ic_warning_black_24dp)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true);

        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assert notificationManager != null;
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Public and static so it works from any Context. The save path calls it when editing a mobile
     * plan (value 1) to drop the previous set before registering a new one or switching to
     * unlimited.
     */
    public static void unregisterMobileCallbacks(Context context) {
        try {
            statsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);

            // The three callbacks are always assigned together, so checking the 50% one covers all
            // three. The 90% one comes last: it is registered only when its warning is ticked, and
            // unregistering one never registered throws. Errors while unregistering are ignored.
            if (statsManager != null && mobile50Callback != null) {
                statsManager.unregisterUsageCallback(mobile50Callback);
                statsManager.unregisterUsageCallback(mobile100Callback);
                statsManager.unregisterUsageCallback(mobile90Callback);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The Wi-Fi counterpart. Here getSystemService runs outside the try block, so only the
     * unregister calls are guarded.
     */
    public static void unregisterWifiCallbacks(Context context) {
        statsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);

        try {
            // Same rule as the mobile set: the three are assigned together, the 90% one goes
            // last, and errors are ignored.
            if (statsManager != null && wifi50Callback != null) {
                statsManager.unregisterUsageCallback(wifi50Callback);
                statsManager.unregisterUsageCallback(wifi100Callback);
                statsManager.unregisterUsageCallback(wifi90Callback);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Fills the form from the saved mobile or Wi-Fi plan. Stored bytes are shown as whole
     * megabytes through integer division: a 2 GB limit of 2147483648 bytes shows 2048, and a
     * consumed amount below 1048576 bytes shows 0, which keeps the consumed section closed. Both
     * calendars come from the stored dates, so validateInputs treats them as picked. An unlimited
     * plan gets the unlimited radio checked and its limit, SIM, option and warning cards hidden.
     */
    private void loadPlanIntoViews(boolean isMobilePlan) {
        DataPlan dataPlan;
        if (isMobilePlan) {
            planPrefs = getSharedPreferences("MobileDataPlan", Context.MODE_PRIVATE);
            dataPlan = loadPlan(planPrefs, "MobilePlan");
        } else {
            planPrefs = getSharedPreferences("WifiDataPlan", Context.MODE_PRIVATE);
            dataPlan = loadPlan(planPrefs, "WifiPlan");
            // The Wi-Fi edit path hides the option card here, because setupSimSelection, which
            // also hides it, runs only for mobile plans.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                optionalDataCard.setVisibility(View.GONE);
        }

        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();

        startCalendar.setTimeInMillis(dataPlan.getStartDate());
        endCalendar.setTimeInMillis(dataPlan.getEndDate());

        startDateText.setText(dateFormat.format(new Date(dataPlan.getStartDate())));
        endDateText.setText(dateFormat.format(new Date(dataPlan.getEndDate())));

        if (dataPlan.isLimited()) {
            // Data Plan is not unlimited
            limitedRadio.setEnabled(true);
            // The spinner is preselected from the stored IMSI only for limited mobile plans on API
            // 23 and up, the only case where the SIM card exists.
            if (isMobilePlan && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) setupSimSelection(true, dataPlan.getImsi());
            dataLimitMbRadio = findViewById(R.id.radioDataLimitMB);
            optionalDataLimitMbRadio = findViewById(R.id.radioOptionalDataLimitMB);
            // The limit is written back in megabytes, whatever unit was chosen when the plan was
            // saved.
            dataLimitInput.setText(String.valueOf((dataPlan.getDataLimit() / (1024 * 1024))));
            dataLimitMbRadio.setEnabled(true);
            // The consumed value is restored only when it is at least 1 MB. Otherwise the checkbox
            // and the card keep their layout defaults.
            if ((dataPlan.getAlreadyConsumed() / (1024 * 1024)) > 0) {
                alreadyConsumedCheckbox.setChecked(true);
                optionalDataLimitMbRadio.setEnabled(true);
                optionalDataInput.setText(String.valueOf((dataPlan.getAlreadyConsumed() / (1024 * 1024))));
                alreadyConsumedCard.setVisibility(View.VISIBLE);
            }
            // Restores the optional 90% warning. The 100% box is always ticked by
            // setupHundredPercentCheckbox.
            checkbox90.setChecked(dataPlan.isWarnAt90Percent());
        } else {
            unlimitedRadio.setChecked(true);
            simSelectionCard.setVisibility(View.GONE);
            dataLimitCard.setVisibility(View.GONE);
            optionalDataCard.setVisibility(View.GONE);
            warningCard.setVisibility(View.GONE);
        }
    }

    /**
     * On API 23 and up, opens the phone-state screen when that permission is missing, and
     * otherwise the usage-access screen when usage access is missing. At most one screen starts
     * per call, and because onResume calls this, the next check runs when the user comes back.
     */
    private void checkUsageAccess() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!UsageAccessHelper.hasPhoneStatePermission(getApplicationContext())) {
                Intent intent = new Intent(DataPlanActivity.this, PhoneStateActivity.class);
                startActivity(intent);
            } else if (!UsageAccessHelper.hasUsageAccess(getApplication())) {
                Intent intent = new Intent(DataPlanActivity.this, UsageAccessActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * The 100% warning is always ticked and cannot be changed, which matches
     * registerUsageCallbacks registering the 100% callback in every case. It also hides the option
     * card on API 23 and up.
     */
    private void setupHundredPercentCheckbox() {
        checkbox100 = findViewById(R.id.checkbox100Percentage);
        checkbox100.setChecked(true);
        checkbox100.setEnabled(false);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            optionalDataCard.setVisibility(View.GONE);
    }

    /**
     * Checks every rule and collects all failures in errorBuilder, each message followed by a line
     * separator, instead of stopping at the first. It returns true only when none fail. Limit and
     * consumed checks apply only when the unlimited radio is not checked, while the date checks
     * apply to both plan types.
     */
    private boolean validateInputs() {
        errorBuilder = new StringBuilder();
        String dataPlanInput, optionalDataPlanInput;
        boolean validInputs = true;
        dataPlanInput = dataLimitInput.getText().toString();

        if (!unlimitedRadio.isChecked()) {
            // Empty is tested first, so parseLong never sees an empty string. A value of zero or
            // below counts as invalid.
            if (dataPlanInput.isEmpty() || Long.parseLong(dataPlanInput) < 1) {
                errorBuilder.append(getResources().getString(R.string.data_plan_please_enter_valid_data_limit));
                // System.lineSeparator exists from API 19. Older versions read the same value from
                // the line.separator property.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    errorBuilder.append(System.lineSeparator());
                else errorBuilder.append(System.getProperty("line.separator"));
                validInputs = false;
            }
            if (alreadyConsumedCheckbox.isChecked()) {
                optionalDataPlanInput = optionalDataInput.getText().toString();
                if (optionalDataPlanInput.isEmpty() || Long.parseLong(optionalDataPlanInput) < 1) {
                    errorBuilder.append(getResources().getString(R.string.optional_data_please_enter_valid_optional_data));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        errorBuilder.append(System.lineSeparator());
                    else errorBuilder.append(System.getProperty("line.separator"));
                    validInputs = false;
                }
                // Both inputs are re-checked so the byte comparison runs only when both parse to
                // at least 1. In each unit group, child 0 is megabytes and the other choice is
                // gigabytes.
                if (!dataPlanInput.isEmpty() && Long.parseLong(dataPlanInput) >= 1 && !optionalDataPlanInput.isEmpty() && Long.parseLong(optionalDataPlanInput) >= 1) {
                    long limitBytes;
                    long consumedBytes;
                    if (dataLimitGroup.getCheckedRadioButtonId() == dataLimitGroup.getChildAt(0).getId())
                        limitBytes = Long.parseLong(dataLimitInput.getText().toString()) * (1024 * 1024);
                    else
                        limitBytes = Long.parseLong(dataLimitInput.getText().toString()) * (1024 * 1024 * 1024);
                    if (optionalDataLimitGroup.getCheckedRadioButtonId() == optionalDataLimitGroup.getChildAt(0).getId())
                        consumedBytes = Long.parseLong(optionalDataInput.getText().toString()) * (1024 * 1024);
                    else consumedBytes = Long.parseLong(optionalDataInput.getText().toString()) * (1024 * 1024 * 1024);
                    // The consumed amount must stay strictly below the limit. A 1 GB limit
                    // (1073741824 bytes) against 1024 MB consumed (1073741824 bytes) is equal and
                    // rejected, while 1023 MB passes.
                    if (consumedBytes >= limitBytes) {
                        errorBuilder.append(getResources().getString(R.string.optional_data_cannot_be_more_than_data_limit));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            errorBuilder.append(System.lineSeparator());
                        else errorBuilder.append(System.getProperty("line.separator"));
                        validInputs = false;
                    }
                }
            }
        }

        // Null only on the add path before a date has been picked. The edit path gets both
        // calendars from loadPlanIntoViews.
        if (startCalendar == null) {
            errorBuilder.append(getResources().getString(R.string.validity_please_enter_valid_start_date));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                errorBuilder.append(System.lineSeparator());
            else errorBuilder.append(System.getProperty("line.separator"));
            validInputs = false;
        }

        if (endCalendar == null) {
            errorBuilder.append(getResources().getString(R.string.validity_please_enter_valid_end_date));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                errorBuilder.append(System.lineSeparator());
            else errorBuilder.append(System.getProperty("line.separator"));
            validInputs = false;
        }

        if (startCalendar != null && endCalendar != null) {
            // Calendar.compareTo gives 0 for the same instant and 1 when the start comes after the
            // end, and both are rejected. Only -1, a start before the end, passes. With the
            // pickers setting 00:01 and 23:59, choosing the same day for both is accepted.
            switch (startCalendar.compareTo(endCalendar)) {
                case 0:
                    errorBuilder.append(getResources().getString(R.string.validity_start_date_and_end_date_should_not_be_equal));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        errorBuilder.append(System.lineSeparator());
                    } else {
                        errorBuilder.append(System.getProperty("line.separator"));
                    }
                    validInputs = false;
                    break;
                case 1:
                    errorBuilder.append(getResources().getString(R.string.validity_end_date_should_not_be_greater_than_start_date));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        errorBuilder.append(System.lineSeparator());
                    } else {
                        errorBuilder.append(System.getProperty("line.separator"));
                    }
                    validInputs = false;
                    break;
                default:
                    break;
            }
        }
        return validInputs;
    }

    /**
     * Sets up both date pickers and the consumed checkbox. now is captured once, so every picker
     * opens on the date this method ran, not the date the dialog is shown.
     */
    private void setupListeners() {
        final Calendar now = Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // A fresh Calendar keeps the current seconds and milliseconds. Only the date, hour
                // and minute are replaced, which gives 00:01 of the picked day.
                startCalendar = Calendar.getInstance();
                startCalendar.set(Calendar.YEAR, year);
                startCalendar.set(Calendar.MONTH, month);
                startCalendar.set(Calendar.DATE, day);
                startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                startCalendar.set(Calendar.MINUTE, 1);
                startDateText.setText(dateFormat.format(startCalendar.getTime()));
            }
        };
        startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(DataPlanActivity.this, startDateListener, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE)).show();
            }
        });
        startDateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(DataPlanActivity.this, startDateListener, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE)).show();
            }
        });
        final DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Set to 23:59 so the whole end day counts toward the plan.
                endCalendar = Calendar.getInstance();
                endCalendar.set(Calendar.YEAR, year);
                endCalendar.set(Calendar.MONTH, month);
                endCalendar.set(Calendar.DATE, day);
                endCalendar.set(Calendar.HOUR_OF_DAY, 23);
                endCalendar.set(Calendar.MINUTE, 59);
                endDateText.setText(dateFormat.format(endCalendar.getTime()));
            }
        };

        // Shows the consumed-amount card only while the box is ticked. validateInputs and the save
        // listener read the same checkbox.
        alreadyConsumedCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                alreadyConsumedCard.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The end date cannot be before today, because the minimum is now less one second.
                // The start picker has no such minimum.
                DatePickerDialog dialog = new DatePickerDialog(DataPlanActivity.this, endDateListener, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
                dialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis() - 1000);
                dialog.show();
            }
        });

        endDateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same dialog as the end-date text, but kept in the datePickerDialog field.
                datePickerDialog = new DatePickerDialog(DataPlanActivity.this, endDateListener, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
                datePickerDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis() - 1000);
                datePickerDialog.show();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the one LocaleHelper.applyLocale returns before the activity
        // inflates anything, so all strings on this screen load through it.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    public void onBackPressed() {
        // Only passes through to the default back behaviour. The home arrow in
        // onOptionsItemSelected routes here.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_plan);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The two-argument getColor with a theme exists from API 23. Older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.selectedTabIndicatorColor, null));
        } else {
            toolbar.setTitleTextColor(getResources().getColor(R.color.selectedTabIndicatorColor));
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.data_plan);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // The display format for both date labels: day, short month name and four-digit year.
        dateFormat = new SimpleDateFormat("dd-MMM-yyyy");

        startDateText = (TextView) findViewById(R.id.txtViewSelectStartDate);

        unlimitedRadio = findViewById(R.id.radioPlanTypeUnLimited);
        dataLimitCard = findViewById(R.id.dataLimitCardView);
        alreadyConsumedCard = findViewById(R.id.dataAlreadyConsumedCardView);
        warningCard = findViewById(R.id.warningCardView);
        limitedRadio = findViewById(R.id.radioPlanTypeLimited);
        saveButton = findViewById(R.id.saveDataPlan);
        endDateText = findViewById(R.id.txtViewSelectEndDate);

        planTypeGroup = findViewById(R.id.radioPlanTypeRadioGroup);
        dataLimitGroup = findViewById(R.id.radioDataLimitRadioGroup);
        optionalDataLimitGroup = findViewById(R.id.radioOptionalDataLimitRadioGroup);

        dataLimitInput = findViewById(R.id.txtDataLimitInput);
        optionalDataInput = findViewById(R.id.optionalDataLimitInput);

        checkbox90 = findViewById(R.id.checkbox90Percentage);

        errorsCard = findViewById(R.id.errorsCardView);
        errorsText = findViewById(R.id.txtErrors);

        alreadyConsumedCheckbox = findViewById(R.id.checkboxAlreadyConsumedData);

        startDateIcon = findViewById(R.id.imageStartDateCalender);
        endDateIcon = findViewById(R.id.imageEndDateCalender);
        optionalDataCard = findViewById(R.id.checkBoxOptionalDataCardView);
        simSelectionCard = findViewById(R.id.simSelectionCardView);

        planNameText = findViewById(R.id.dataPlanName);

        // With no extras, addUpdateValue keeps its default of 0, a new mobile plan.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            addUpdateValue = bundle.getInt("AddUpdateValue", 0);
        }

        // The mobile cases set up SIM selection before loadPlanIntoViews, which relies on the
        // spinner and IMSI fields for limited plans. Any value outside 0 to 3 leaves isMobilePlan
        // false and the form blank.
        switch (addUpdateValue) {
            case 0:
                isMobilePlan = true;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) setupSimSelection(false, null);
                break;
            case 1:
                isMobilePlan = true;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) setupSimSelection(false, null);
                loadPlanIntoViews(true);
                break;
            case 2:
                isMobilePlan = false;
                break;
            case 3:
                isMobilePlan = false;
                loadPlanIntoViews(false);
                break;
        }

        if (!isMobilePlan) planNameText.setText(R.string.wifi_data_plan);

        // Hides every limit-related card. The SIM card is touched only for dual-SIM mobile plans,
        // the only case where it was shown.
        unlimitedRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataLimitCard.setVisibility(View.GONE);
                alreadyConsumedCard.setVisibility(View.GONE);
                warningCard.setVisibility(View.GONE);
                optionalDataCard.setVisibility(View.GONE);
                if (isMobilePlan && isDualSim) simSelectionCard.setVisibility(View.GONE);
            }
        });

        // The option card comes back only below API 23, matching where the other setup methods
        // hide it. The consumed card returns only if its box is still ticked.
        limitedRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataLimitCard.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    optionalDataCard.setVisibility(View.VISIBLE);
                warningCard.setVisibility(View.VISIBLE);
                if (isMobilePlan && isDualSim)
                    simSelectionCard.setVisibility(View.VISIBLE);
                if (alreadyConsumedCheckbox.isChecked())
                    alreadyConsumedCard.setVisibility(View.VISIBLE);
            }
        });

        // Runs after the switch, so it also hides the option card on API 23 and up for Wi-Fi
        // plans.
        setupHundredPercentCheckbox();

        // If validation fails, the collected errors are shown. If it passes, a new plan is built
        // and stored, and the alerts are re-armed. Any exception, such as a failed parse, is
        // printed, and the screen stays as it is.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (validateInputs()) {
                        errorsCard.setVisibility(View.GONE);
                        flagPrefs = getSharedPreferences("DataPlanFlag", Context.MODE_PRIVATE);
                        flagEditor = flagPrefs.edit();
                        if (isMobilePlan) {
                            planPrefs = getSharedPreferences("MobileDataPlan", Context.MODE_PRIVATE);
                            planEditor = planPrefs.edit();
                            // Child 0 of the plan type group is the limited option. A limited plan
                            // gets a limit in bytes, an optional consumed amount, the dates, zero
                            // used data, an IMSI and the 90% flag.
                            if (planTypeGroup.getCheckedRadioButtonId() == planTypeGroup.getChildAt(0).getId()) {
                                dataPlan = new DataPlan();
                                dataPlan.setLimited(planTypeGroup.getCheckedRadioButtonId() == planTypeGroup.getChildAt(0).getId());
                                // Megabytes give value × 1048576 and gigabytes give value ×
                                // 1073741824. For example, 3 GB becomes 3221225472 bytes.
                                if (dataLimitGroup.getCheckedRadioButtonId() == dataLimitGroup.getChildAt(0).getId())
                                    dataPlan.setDataLimit(Long.parseLong(dataLimitInput.getText().toString()) * (1024 * 1024));
                                else
                                    dataPlan.setDataLimit(Long.parseLong(dataLimitInput.getText().toString()) * (1024 * 1024 * 1024));
                                if (alreadyConsumedCheckbox.isChecked()) {
                                    String optUsage = optionalDataInput.getText().toString();
                                    // Same guard as validateInputs. When the box is unticked,
                                    // setAlreadyConsumed is never called.
                                    if (!optUsage.isEmpty() && Long.parseLong(optUsage) >= 1) {
                                        if (optionalDataLimitGroup.getCheckedRadioButtonId() == optionalDataLimitGroup.getChildAt(0).getId())
                                            dataPlan.setAlreadyConsumed(Long.parseLong(optionalDataInput.getText().toString()) * (1024 * 1024));
                                        else
                                            dataPlan.setAlreadyConsumed(Long.parseLong(optionalDataInput.getText().toString()) * (1024 * 1024 * 1024));
                                    }
                                }
                                dataPlan.setStartDate(startCalendar.getTimeInMillis());
                                dataPlan.setEndDate(endCalendar.getTimeInMillis());
                                dataPlan.setUsedData(0L);
                                // On API 23 and up, the IMSI follows the spinner for dual SIM and
                                // is SIM one otherwise. Callbacks are registered only from API 24,
                                // after the old mobile set is removed when editing. Below API 23
                                // only the IMSI is set.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                                    if (isDualSim) {
                                        if (simSpinner.getSelectedIndex() == 0) {
                                            dataPlan.setImsi(imsiSimOne);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                // Not child 0 means gigabytes, so the limit given to
                                                // the callbacks equals the one stored in the plan
                                                // above.
                                                if (!(dataLimitGroup.getCheckedRadioButtonId() == dataLimitGroup.getChildAt(0).getId())) {
                                                    if (addUpdateValue == 1) unregisterMobileCallbacks(getApplicationContext());
                                                    registerUsageCallbacks(imsiSimOne, ConnectivityManager.TYPE_MOBILE, Long.parseLong(dataLimitInput.getText().toString()) * (1024 * 1024 * 1024));
                                                } else {
                                                    if (addUpdateValue == 1) unregisterMobileCallbacks(getApplicationContext());
                                                    registerUsageCallbacks(imsiSimOne, ConnectivityManager.TYPE_MOBILE, Long.parseLong(dataLimitInput.getText().toString()) * (1024 * 1024));
                                                }
                                            }
                                        } else {
                                            dataPlan.setImsi(imsiSimTwo);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                if (!(dataLimitGroup.getCheckedRadioButtonId() == dataLimitGroup.getChildAt(0).getId())) {
                                                    if (addUpdateValue == 1) unregisterMobileCallbacks(getApplicationContext());
                                                    registerUsageCallbacks(imsiSimTwo, ConnectivityManager.TYPE_MOBILE, Long.parseLong(dataLimitInput.getText().toString()) * (1024 * 1024 * 1024));
                                                } else {
                                                    if (addUpdateValue == 1) unregisterMobileCallbacks(getApplicationContext());
                                                    registerUsageCallbacks(imsiSimTwo, ConnectivityManager.TYPE_MOBILE, Long.parseLong(dataLimitInput.getText().toString()) * (1024 * 1024));
                                                }
                                            }
                                        }
                                    } else {
                                        dataPlan.setImsi(imsiSimOne);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            if (!(dataLimitGroup.getCheckedRadioButtonId() == dataLimitGroup.getChildAt(0).getId())) {
                                                if (addUpdateValue == 1) unregisterMobileCallbacks(getApplicationContext());
                                                registerUsageCallbacks(imsiSimOne, ConnectivityManager.TYPE_MOBILE, Long.parseLong(dataLimitInput.getText().toString()) * (1024 * 1024 * 1024));
                                            } else {
                                                if (addUpdateValue == 1) unregisterMobileCallbacks(getApplicationContext());
                                                registerUsageCallbacks(imsiSimOne, ConnectivityManager.TYPE_MOBILE, Long.parseLong(dataLimitInput.getText().toString()) * (1024 * 1024));
                                            }
                                        }
                                    }
                                } else dataPlan.setImsi(imsiSimOne);
                                dataPlan.setWarnAt90Percent(checkbox90.isChecked());
                            } else {
                                // An unlimited mobile plan keeps only the IMSI, the dates and zero
                                // used data. No limit, consumed amount or 90% flag is set.
                                dataPlan = new DataPlan();
                                dataPlan.setLimited(false);
                                // An edited plan's limit warnings go with its limit.
                                if (addUpdateValue == 1) unregisterMobileCallbacks(getApplicationContext());
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                                    if (isDualSim) {
                                        if (simSpinner.getSelectedIndex() == 0)
                                            dataPlan.setImsi(imsiSimOne);
                                        else
                                            dataPlan.setImsi(imsiSimTwo);
                                    } else
                                        dataPlan.setImsi(imsiSimOne);
                                } else dataPlan.setImsi(imsiSimOne);
                                dataPlan.setStartDate(startCalendar.getTimeInMillis());
                                dataPlan.setEndDate(endCalendar.getTimeInMillis());
                                dataPlan.setUsedData(0L);
                            }

                            // Each save clears the three notification flags stored next to the
                            // plan, whatever the previous plan left in them, and replaces the plan
                            // JSON.
                            gson = new Gson();
                            planJson = gson.toJson(dataPlan);
                            planEditor.putBoolean("NotifiedAt70", false);
                            planEditor.putBoolean("NotifiedAt100", false);
                            planEditor.putBoolean("NotifiedOnLastDay", false);
                            planEditor.putString("MobilePlan", planJson);
                            // This flag is committed later, by flagEditor.apply after the service
                            // stop, not with planEditor.
                            flagEditor.putBoolean("MobilePlanDefined", true);
                            planEditor.apply();
                        } else {
                            // Wi-Fi plans carry no IMSI. On API 24 and up, callbacks are
                            // registered with a null subscriber, whatever the SIM setup is.
                            planPrefs = getSharedPreferences("WifiDataPlan", Context.MODE_PRIVATE);
                            flagEditor.putBoolean("WifiPlanDefined", true);
                            planEditor = planPrefs.edit();
                            if (planTypeGroup.getCheckedRadioButtonId() == planTypeGroup.getChildAt(0).getId()) {
                                dataPlan = new DataPlan();
                                dataPlan.setLimited(planTypeGroup.getCheckedRadioButtonId() == planTypeGroup.getChildAt(0).getId());
                                if (dataLimitGroup.getCheckedRadioButtonId() == dataLimitGroup.getChildAt(0).getId()) {
                                    dataPlan.setDataLimit(Long.parseLong(dataLimitInput.getText().toString()) * (1024 * 1024));
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        // When editing a Wi-Fi plan (value 3), the old Wi-Fi set
                                        // is removed before the new thresholds are registered.
                                        if (addUpdateValue == 3) unregisterWifiCallbacks(getApplicationContext());
                                        registerUsageCallbacks(null, ConnectivityManager.TYPE_WIFI, Long.parseLong(dataLimitInput.getText().toString()) * (1024 * 1024));
                                    }
                                } else {
                                    dataPlan.setDataLimit(Long.parseLong(dataLimitInput.getText().toString()) * (1024 * 1024 * 1024));
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        if (addUpdateValue == 3) unregisterWifiCallbacks(getApplicationContext());
                                        registerUsageCallbacks(null, ConnectivityManager.TYPE_WIFI, Long.parseLong(dataLimitInput.getText().toString()) * (1024 * 1024 * 1024));
                                    }
                                }
                                if (alreadyConsumedCheckbox.isChecked()) {
                                    String optUsage = optionalDataInput.getText().toString();
                                    if (!optUsage.isEmpty() && Long.parseLong(optUsage) >= 1) {
                                        if (optionalDataLimitGroup.getCheckedRadioButtonId() == optionalDataLimitGroup.getChildAt(0).getId())
                                            dataPlan.setAlreadyConsumed(Long.parseLong(optionalDataInput.getText().toString()) * (1024 * 1024));
                                        else
                                            dataPlan.setAlreadyConsumed(Long.parseLong(optionalDataInput.getText().toString()) * (1024 * 1024 * 1024));
                                    }
                                }
                                dataPlan.setStartDate(startCalendar.getTimeInMillis());
                                dataPlan.setEndDate(endCalendar.getTimeInMillis());
                                dataPlan.setUsedData(0L);
                                dataPlan.setWarnAt90Percent(checkbox90.isChecked());
                            } else {
                                dataPlan = new DataPlan();
                                dataPlan.setLimited(false);
                                // Switching an edited Wi-Fi plan to unlimited removes its
                                // callbacks, and no new ones are registered.
                                if (addUpdateValue == 3) unregisterWifiCallbacks(getApplicationContext());
                                dataPlan.setStartDate(startCalendar.getTimeInMillis());
                                dataPlan.setEndDate(endCalendar.getTimeInMillis());
                                dataPlan.setUsedData(0L);
                            }
                            gson = new Gson();
                            planJson = gson.toJson(dataPlan);
                            planEditor.putBoolean("NotifiedAt70", false);
                            planEditor.putBoolean("NotifiedAt100", false);
                            planEditor.putBoolean("NotifiedOnLastDay", false);
                            planEditor.putString("WifiPlan", planJson);
                            flagEditor.putBoolean("WifiPlanDefined", true);
                            planEditor.apply();
                        }
                        // API 23 restarts MDataService and API 22 and below restart DataService.
                        // API 24 and up use the usage callbacks and start neither. The service is
                        // stopped before flagEditor.apply and started after it, so the flag write
                        // happens between the two.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                                stopService(new Intent(getApplicationContext(), MDataService.class));
                        } else
                            stopService(new Intent(getApplicationContext(), DataService.class));
                        flagEditor.apply();
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                                startService(new Intent(getApplicationContext(), MDataService.class));
                        } else startService(new Intent(getApplicationContext(), DataService.class));
                        // Opens DataLimitActivity after a successful save. This screen is not
                        // finished.
                        startActivity(new Intent(DataPlanActivity.this, DataLimitActivity.class));
                        Toast.makeText(DataPlanActivity.this, R.string.data_plan_saved, Toast.LENGTH_SHORT).show();
                    } else {
                        // The form stays open and shows every message collected by validateInputs.
                        errorsCard.setVisibility(View.VISIBLE);
                        errorsText.setText(errorBuilder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        setupListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow acts like the back button. Every other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {

        // check if usage access is granted
        checkUsageAccess();
        // The permission check runs before the superclass call on every resume, so coming back
        // from a settings screen checks again and may open the next one.
        super.onResume();
    }
}
