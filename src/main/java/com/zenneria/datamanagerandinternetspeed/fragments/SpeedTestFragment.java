/*
 * Shows the user's mobile or Wi-Fi data plan, switched by a two-item bottom navigation, and lets
 * the user set, update, delete or refresh it. Plan-defined flags live in the "DataPlanFlag"
 * preferences, and each plan is a JSON DataPlan in its own preferences file. A tab switch reads
 * the flag and either fills the plan cards through showPlan or shows only the set-plan card. The
 * mobileSelected and wifiSelected fields carry the active tab to showPlan and to the button
 * listeners. onCreateView must run first, because bindViews looks up every view in rootView.
 */
package com.zenneria.datamanagerandinternetspeed.fragments;

import android.app.AlertDialog;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.gson.Gson;
import com.zenneria.datamanagerandinternetspeed.Activity.DataLimitActivity;
import com.zenneria.datamanagerandinternetspeed.Activity.DataPlanActivity;
import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.Services.DataService;
import com.zenneria.datamanagerandinternetspeed.Services.MDataService;
import com.zenneria.datamanagerandinternetspeed.model.DataPlan;
import com.zenneria.datamanagerandinternetspeed.model.TrafficBytes;
import com.zenneria.datamanagerandinternetspeed.ui.ByteFormatter;
import com.zenneria.datamanagerandinternetspeed.ui.NetworkUtils;
import com.zenneria.datamanagerandinternetspeed.ui.NetworkUsageReader;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;


/**
 * Holds the view references, tab state and preferences handles shared by the tab handlers,
 * showPlan and the button listeners; bindViews reassigns every view field before each redraw.
 */
public class SpeedTestFragment extends Fragment {
    /**
     * Pattern for the start and end date text: two-digit day, short month name and four-digit year
     * joined by dashes, with the month name taken from the default locale.
     */
    DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
    /**
     * Whole days between plan start and end, truncated by TimeUnit; the display adds one, so a
     * plan whose end is 29 days after its start is shown as 30 days.
     */
    private long totalDays;
    private Date startDate, endDate;
    /**
     * Whole days from the plan start to the current clock, truncated, and recomputed on every
     * showPlan call.
     */
    private long elapsedDays;
    private StringBuilder warningBuilder;
    private Button setPlanButton, updateButton, deletePlanButton,refreshButton;
    private CardView setDataPlanCardView, progressCardView, buttonCardView,
             detailsCardView;
    private ArcProgress dataPlanProgress, dayLeftProgress;
    private TextView dataLeftText, daysLeftText, planTypeText, startDateText, endDateText, dataLimitText,
            adjustmentText, warningText, planTitleText;
    private LinearLayout adjustmentLayout, warningLayout;
    /**
     * planPrefs points at "MobileDataPlan" or "WifiDataPlan", whichever was refreshed last;
     * flagPrefs points at "DataPlanFlag", which holds both plan flags and the rating counter.
     */
    private SharedPreferences planPrefs, flagPrefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Read from "DataPlanFlag" in onCreate and again on each tab switch; setListeners checks them
     * to decide whether update and delete get listeners at all.
     */
    private boolean mobilePlanDefined=false,wifiPlanDefined=false;
    /**
     * Active tab, set by the navigation listener, the refresh methods and onCreateView, and read
     * at click time by every button to pick the mobile or Wi-Fi action.
     */
    private boolean mobileSelected,wifiSelected;
    private BottomNavigationView navigation;
    private View rootView;
    private NativeAd nativeAd;

    private LinearLayout nativeAdContainer;
    private LinearLayout customAdView;


    public SpeedTestFragment() {
        // Required empty public constructor
    }


    /**
     * Records the new tab in both selection flags before redrawing, so showPlan and later clicks
     * see it; returning true marks the item selected, and any other item id returns false.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener =
            new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.navigation_mobile_data:
                            mobileSelected=true;
                            wifiSelected=false;
                            showMobileData();
                            return true;
                        case R.id.navigation_wifi_data:
                            wifiSelected=true;
                            mobileSelected=false;
                            showWifiData();
                            return true;
                    }
                    return false;
                }
            };

    /**
     * Reads the plan stored as JSON under planName. A missing key or empty string leaves the
     * default-constructed DataPlan, and a parse exception is printed and also leaves that default
     * in place.
     */
    private DataPlan loadPlan(SharedPreferences planPrefs, String planName){
        Gson gson = new Gson();
        DataPlan savedPlan=new DataPlan();
        try{
            String planString = planPrefs.getString(planName, "");
            if (!planString.equals("")) savedPlan= gson.fromJson(planString, DataPlan.class);
        }catch (Exception e){
            e.printStackTrace();
        }
        return savedPlan;
    }

    /**
     * Rebinds the views, hides the set-plan card, loads "MobilePlan" and shows it, then advances
     * the rating counter kept in dataFlagPrefs. An exception anywhere, including inside showPlan,
     * is printed and ends the method early, so the counter step is then skipped.
     */
    private void refreshMobilePlan(SharedPreferences dataFlagPrefs) {
        try{
                bindViews();
                mobileSelected=true;
                setDataPlanCardView.setVisibility(View.GONE);
                // If getActivity() returns null, planPrefs keeps whatever it held before.
                if(getActivity()!=null){
                    planPrefs = getActivity().getSharedPreferences(
                            "MobileDataPlan", Context.MODE_PRIVATE);
                }
                    DataPlan savedPlan = loadPlan(planPrefs,"MobilePlan");
                    planTitleText.setText(R.string.mobile_data_plan);
                    showPlan(savedPlan);

                    // Ask for a rating at the 15th count and whenever the count has passed 35
                    int count = dataFlagPrefs.getInt("RateUsCount", 0);
                    // Trace of the counter: at 15 the dialog shows and promptRating stores 16;
                    // plain refreshes raise it to 36, the next refresh prompts and stores 6, and
                    // nine more refreshes bring it back to 15. The prompt therefore recurs after
                    // 21 and then 10 further mobile refreshes, in turn.
                    if (count == 15 || count > 35) {
                        promptRating(count);
                    } else {
                        SharedPreferences.Editor editor = dataFlagPrefs.edit();
                        editor.putInt("RateUsCount", count + 1);
                        editor.apply();
                    }



        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Makes the three plan cards visible and fills them from the given plan. The day arc is set
     * for both plan types, but the data arc only for limited plans; the remaining-days text is
     * totalDays - elapsedDays + 1 over totalDays + 1.
     */
    private void showPlan(DataPlan savedPlan){
        progressCardView.setVisibility(View.VISIBLE);
        buttonCardView.setVisibility(View.VISIBLE);
        detailsCardView.setVisibility(View.VISIBLE);
        startDate=new Date(savedPlan.getStartDate());
        endDate=new Date(savedPlan.getEndDate());
        // Truncating conversion: a span of 29 days and some hours counts as 29.
        totalDays = TimeUnit.MILLISECONDS.toDays(savedPlan.getEndDate() - savedPlan.getStartDate());

        elapsedDays = TimeUnit.MILLISECONDS.toDays(Calendar.getInstance().getTimeInMillis()-savedPlan.getStartDate());

        // On API 23 and above the adjustment row is always hidden. Below that it is shown for
        // limited plans; the unlimited branch hides it again.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            adjustmentLayout.setVisibility(View.GONE);
        } else {
            adjustmentLayout.setVisibility(View.VISIBLE);
        }
        if (savedPlan.isLimited()){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Below API 24 the percentage comes from the stored used and already-consumed
                // figures: 1.5 GB used plus a 0.5 GB adjustment on a 4 GB limit gives 2 * 100 / 4
                // = 50. Anything above 100 is drawn as a full arc.
                int usedPercent=(int)(((savedPlan.getUsedData() + savedPlan.getAlreadyConsumed()) * 100 / savedPlan.getDataLimit()));
                if (usedPercent<=100) dataPlanProgress.setProgress(usedPercent);
                else dataPlanProgress.setProgress(100);
            }
            if (totalDays != 0){
                // Day arc as a share of totalDays + 1: with totalDays 29 and elapsedDays 10 it is
                // 10 * 100 / 30 = 33 after integer division. A plan that starts and ends on the
                // same day (totalDays 0) is drawn at 0.
                dayLeftProgress.setProgress((int) (elapsedDays * 100 / (totalDays + 1)));
            }else {
                dayLeftProgress.setProgress(0);
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
                // With totalDays 29 and elapsedDays 10 this reads 20 remaining of 30 days. On API
                // 24 and above only the days text is set here; the data text and data arc keep
                // their earlier contents until the NetworkStatsTask finishes.
                String daysLeft = String.valueOf(totalDays - elapsedDays + 1) + " "
                        + getResources().getString(R.string.days) + " / "
                        + String.valueOf(totalDays + 1) + " "
                        + getResources().getString(R.string.days);
                // If neither selection flag is set, no task starts and the data text and data arc
                // stay as they were.
                daysLeftText.setText(daysLeft);
                // Which kind of reading the task does depends on the selected tab. The boolean
                // passed in selects mobile usage when true and Wi-Fi usage when false.
                if (mobileSelected) {
                    NetworkStatsTask statsTask = new NetworkStatsTask(getActivity(), savedPlan, true,dataLeftText,dataPlanProgress);
                    statsTask.execute();
                }else if (wifiSelected){
                    NetworkStatsTask statsTask = new NetworkStatsTask(getActivity(), savedPlan, false,dataLeftText,dataPlanProgress);
                    statsTask.execute();
                }
            }else {
                // Below API 24 the data text is stored usage plus the adjustment, over the limit,
                // both formatted by ByteFormatter.
                String dataLeft = ByteFormatter.format(savedPlan.getUsedData() + savedPlan.getAlreadyConsumed())
                        + " / " + ByteFormatter.format(savedPlan.getDataLimit());
                String daysLeft = String.valueOf(totalDays - elapsedDays + 1) + " "
                        + getResources().getString(R.string.days) + " / "
                        + String.valueOf(totalDays + 1) + " "
                        + getResources().getString(R.string.days);
                dataLeftText.setText(dataLeft);
                daysLeftText.setText(daysLeft);
            }

            planTypeText.setText(R.string.limited_plan);
            startDateText.setText(dateFormat.format(startDate));
            endDateText.setText(dateFormat.format(endDate));
            dataLimitText.setText(ByteFormatter.format(savedPlan.getDataLimit()));
            adjustmentText.setText(ByteFormatter.format(savedPlan.getAlreadyConsumed()));

            // The warning line always lists the 100 percent level and adds the 90 percent level
            // only when the plan enables it; it is rebuilt from scratch on each call.
            warningBuilder = new StringBuilder();
            warningBuilder.append(getResources().getString(R.string.hundred_percentage));
            if (savedPlan.isWarnAt90Percent()) {
                warningBuilder.append(", ").append(getResources().getString(R.string.ninety_percentage));

            }
            warningText.setText(warningBuilder.toString());
            warningLayout.setVisibility(View.VISIBLE);
        }else {
            // Unlimited plans use the same day-arc formula, leave the data arc untouched, and show
            // the unlimited label in place of a usage figure.
            if (totalDays != 0){
                dayLeftProgress.setProgress((int) (elapsedDays * 100 / (totalDays + 1)));
            }else {
                dayLeftProgress.setProgress(0);
            }

            dataLeftText.setText(R.string.unlimited_plan);
            String daysLeft = String.valueOf(totalDays - elapsedDays + 1)
                    + getResources().getString(R.string.days)
                    + "/ " + String.valueOf(totalDays + 1) + " "
                    + getResources().getString(R.string.days);
            daysLeftText.setText(daysLeft);

            planTypeText.setText(R.string.unlimited_plan);
            startDateText.setText(dateFormat.format(startDate));
            endDateText.setText(dateFormat.format(endDate));
            dataLimitText.setText(R.string.its_unlimited_plan_enjoy_downloading);
            adjustmentText.setText(R.string.not_applicable);
            // Hides the adjustment row even below API 23, where the version check above showed it,
            // and hides the warning row, since neither applies without a limit.
            adjustmentLayout.setVisibility(View.GONE);
            warningLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up every view in rootView, so it needs onCreateView to have inflated rootView first;
     * each redraw calls it and overwrites all the view fields.
     */
    private void bindViews(){
        setDataPlanCardView = (CardView) rootView.findViewById(R.id.setDataPlanButtonCardView);
        setPlanButton = (Button) rootView.findViewById(R.id.btnSetDataPlan);
        progressCardView = (CardView) rootView.findViewById(R.id.progressShowCardView);
        buttonCardView = (CardView) rootView.findViewById(R.id.buttonCardView);
        detailsCardView = (CardView) rootView.findViewById(R.id.detailsDataPlanCardView);

        dataPlanProgress = (ArcProgress) rootView.findViewById(R.id.dataPlanProgress);
        dayLeftProgress = (ArcProgress) rootView.findViewById(R.id.dayLeftProgress);
        dataLeftText = (TextView) rootView.findViewById(R.id.txtDataLeft);
        daysLeftText = (TextView) rootView.findViewById(R.id.daysLeft);

        updateButton = (Button) rootView.findViewById(R.id.btnUpdateDataPlan);
        deletePlanButton = (Button) rootView.findViewById(R.id.btnShowDeletePlan);
        refreshButton=(Button)rootView.findViewById(R.id.btnRefresh);

        adjustmentLayout = (LinearLayout) rootView.findViewById(R.id.detailsDataPlanAdjustmentLayout);
        warningLayout = (LinearLayout) rootView.findViewById(R.id.detailsDataPlanWarningLayout);

        planTypeText = (TextView) rootView.findViewById(R.id.detailsPlanType);
        startDateText = (TextView) rootView.findViewById(R.id.detailsStartDate);
        endDateText = (TextView) rootView.findViewById(R.id.detailsEndDate);
        dataLimitText = (TextView) rootView.findViewById(R.id.detailsDataLimit);
        adjustmentText = (TextView) rootView.findViewById(R.id.detailsAdjustment);
        warningText = (TextView) rootView.findViewById(R.id.detailsWarning);
        planTitleText = (TextView) rootView.findViewById(R.id.PlanDetailsTitle);


    }
    /**
     * Update and delete receive listeners only if a plan was defined when this runs from
     * onCreateView; set-plan and refresh always receive one. Every listener reads the selection
     * flags when clicked, not when registered.
     */
    private void setListeners(){
        if (mobilePlanDefined || wifiPlanDefined) {

            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens DataPlanActivity with AddUpdateValue 1 for mobile or 3 for Wi-Fi; with
                    // no tab selected the click does nothing.
                    Intent dataPlanIntent;
                    if(mobileSelected){
                         dataPlanIntent = new Intent(getActivity(), DataPlanActivity.class);
                        dataPlanIntent.putExtra("AddUpdateValue",1);
                    }else if(wifiSelected){
                         dataPlanIntent = new Intent(getActivity(), DataPlanActivity.class);
                        dataPlanIntent.putExtra("AddUpdateValue",3);
                    }else return;

                    startActivity(dataPlanIntent);

                }
            });

            // Asks for confirmation in a dialog that back or an outside touch cannot dismiss; only
            // the Delete button changes anything.
            deletePlanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
                        alertBuilder.setTitle(R.string.are_you_sure);
                        alertBuilder.setCancelable(false);
                        alertBuilder.setMessage(R.string.do_you_want_to_delete_plan);
                        alertBuilder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                prefsEditor = flagPrefs.edit();
                                // On API 23 alone MDataService is stopped, and on every other
                                // level DataService is stopped; this happens whichever tab's plan
                                // is being removed.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                                        && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                    if(getActivity()!=null) getActivity().stopService(new Intent(getContext(), MDataService.class));
                                } else {
                                    if(getActivity()!=null) getActivity().stopService(new Intent(getContext(), DataService.class));
                                }

                                // Only the selected tab's flag is cleared; the plan JSON stays in
                                // its own preferences file, and since the flag decides what a tab
                                // shows, the tab then shows the set-plan card. On API 24 and above
                                // the matching network callbacks are also unregistered.
                                if(mobileSelected){
                                    prefsEditor.putBoolean("MobilePlanDefined", false);
                                    Toast.makeText(getContext(), R.string.mobile_plan_deleted, Toast.LENGTH_SHORT).show();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        DataPlanActivity.unregisterMobileCallbacks(getActivity());
                                    }
                                }else if(wifiSelected){
                                    prefsEditor.putBoolean("WifiPlanDefined", false);
                                    Toast.makeText(getContext(), R.string.wifi_plan_deleted, Toast.LENGTH_SHORT).show();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        DataPlanActivity.unregisterWifiCallbacks(getActivity());
                                    }
                                }
                                // apply updates the in-memory preferences at once and writes to
                                // disk later, so the next flag read already sees false.
                                prefsEditor.apply();

                                // After deletion the user is sent on to DataLimitActivity.
                                Intent dataIntent = new Intent(getActivity(), DataLimitActivity.class);
                                startActivity(dataIntent);
                            }
                        });
                        alertBuilder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        alertBuilder.show();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            });

        }

        // Opens DataPlanActivity with AddUpdateValue 0 for mobile or 2 for Wi-Fi, values distinct
        // from the update button's 1 and 3; with no tab selected the click does nothing.
        setPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dataPlanIntent;
                if(mobileSelected){
                     dataPlanIntent = new Intent(getActivity(), DataPlanActivity.class);
                    dataPlanIntent.putExtra("AddUpdateValue",0);
                }else if(wifiSelected){
                     dataPlanIntent = new Intent(getActivity(), DataPlanActivity.class);
                    dataPlanIntent.putExtra("AddUpdateValue",2);
                }else return;
                startActivity(dataPlanIntent);

            }
        });

        // Re-reads the selected tab's plan and redraws it, and a mobile refresh also advances the
        // rating counter. The toast shows even when the redraw caught an exception.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mobileSelected){refreshMobilePlan(flagPrefs);}
                else if(wifiSelected){refreshWifiPlan();}
                else return;

                Toast.makeText(getActivity(), R.string.refreshed, Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Re-reads the mobile flag on every switch, so a plan added or deleted since onCreate is
     * reflected, and stores it for setListeners' later checks.
     */
    private void showMobileData(){
        flagPrefs = getActivity().getSharedPreferences(
                "DataPlanFlag", Context.MODE_PRIVATE);
        mobilePlanDefined = flagPrefs.getBoolean("MobilePlanDefined",false);
        if (mobilePlanDefined) {
            refreshMobilePlan(flagPrefs);
        }else {
            showNoPlan();
        }
    }
    /**
     * Wi-Fi counterpart of showMobileData; showing the Wi-Fi plan never touches the rating
     * counter.
     */
    private void showWifiData(){
        flagPrefs = getActivity().getSharedPreferences(
                "DataPlanFlag", Context.MODE_PRIVATE);

        wifiPlanDefined = flagPrefs.getBoolean("WifiPlanDefined",false);
        if (wifiPlanDefined) {
            refreshWifiPlan();
        }else {
               showNoPlan();
        }
    }

    /**
     * Wi-Fi counterpart of refreshMobilePlan, reading "WifiPlan" from "WifiDataPlan" with no
     * rating step; an exception is printed and ends the redraw.
     */
    private void refreshWifiPlan() {
        try{
            bindViews();
            wifiSelected=true;
            setDataPlanCardView.setVisibility(View.GONE);
            if(getActivity()!=null){
                planPrefs = getActivity().getSharedPreferences(
                        "WifiDataPlan", Context.MODE_PRIVATE);
            }

            DataPlan savedPlan = loadPlan(planPrefs,"WifiPlan");
            planTitleText.setText(R.string.wifi_data_plan);
            showPlan(savedPlan);

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Leaves only the set-plan card visible by hiding the progress, button and details cards.
     */
    private void showNoPlan(){
        bindViews();
        progressCardView.setVisibility(View.GONE);
        buttonCardView.setVisibility(View.GONE);
        detailsCardView.setVisibility(View.GONE);
        setDataPlanCardView.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the next counter value before showing the dialog: above 35 it resets to 6, otherwise
     * it rises by one, so 15 becomes 16 and the next refresh does not prompt again.
     */
    private void promptRating(int count) {
        if (count > 35) {
            count = 6;
        } else {
            count++;
        }

        SharedPreferences.Editor editor = flagPrefs.edit();
        editor.putInt("RateUsCount", count);
        editor.apply();


        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                getActivity());
        alertBuilder.setIcon(R.mipmap.ic_launcher);
        alertBuilder.setTitle(getResources().getString(R.string.we_need_your_support));
        alertBuilder.setCancelable(false);
        alertBuilder.setMessage(getResources().getString(
                R.string.five_star_rating_help_us));
        // OK opens the URI held in the R.string.package_name resource with ACTION_VIEW, and Later
        // only closes the dialog; neither button changes the counter already stored.
        alertBuilder.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getResources().getString(R.string.package_name))));
                    }
                });
        alertBuilder.setNegativeButton(getResources().getString(R.string.later),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertBuilder.show();
    }
    /**
     * Reads both plan flags before onCreateView runs, so the initial tab choice and setListeners
     * can use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        if(getActivity()!=null){flagPrefs = getActivity().getSharedPreferences("DataPlanFlag", Context.MODE_PRIVATE);}
        mobilePlanDefined= flagPrefs.getBoolean("MobilePlanDefined",false);
        wifiPlanDefined  = flagPrefs.getBoolean("WifiPlanDefined",false);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    /**
     * Inflates the layout, sets the tab listener, loads a native ad only for non-premium users
     * with a connection, then shows the mobile plan if one is defined, else the set-plan card.
     * mobileSelected is true either way, so the buttons act on mobile until the user switches
     * tabs. Any exception is swallowed and the inflated view is still returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_speed_test, container, false);
        try {
            navigation = rootView.findViewById(R.id.navigation);
                navigation.setOnNavigationItemSelectedListener(navListener);
                if (getActivity()!= null && !getActivity().getApplicationContext().getSharedPreferences("Premium", Context.MODE_PRIVATE).
                        getBoolean("IsPremium", false)) {
                    if (NetworkUtils.isConnected(getActivity())) {
                        loadNativeAd();
                    }
                }
            if(mobilePlanDefined){mobileSelected=true;wifiSelected=false; refreshMobilePlan(flagPrefs);}
            else{showNoPlan(); mobileSelected=true;}

            setListeners();
        }catch (Exception e){

        }
        return rootView;
    }

    /**
     * Starts an asynchronous ad load; the ad layout is built only in onAdLoaded. Errors, clicks
     * and impressions are ignored, and a failure to construct the ad or start the load is
     * swallowed.
     */
    public void loadNativeAd(){
        try {
            // Instantiate a NativeAd class.
            nativeAd = new NativeAd(getActivity(),getString(R.string.facebook_native_ad_data_dataPlan));

            // Set a listener to get notified when the ad was loaded.
            nativeAd.setAdListener(new AdListener() {

                @Override
                public void onLoggingImpression(Ad ad) {
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onError(Ad ad, AdError error) {
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Detaches any earlier view registration before the ad is registered again
                    // below.
                    if (nativeAd != null) {
                        nativeAd.unregisterView();
                    }
                    // Skipped when the fragment has no activity, so an ad that loads late leaves
                    // the screen untouched.
                    if(getActivity()!=null){
                        nativeAdContainer=rootView.findViewById(R.id.native_ad_container);
                        LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
                        // Inflated with the container supplying layout parameters but attached by
                        // addView, so each successful load adds one more ad view to the container.
                        customAdView=(LinearLayout) inflater.inflate(R.layout.custom_native_ad, nativeAdContainer, false);
                        nativeAdContainer.addView(customAdView);
                        ImageView nativeAdIcon = customAdView.findViewById(R.id.native_ad_icon);
                        TextView nativeAdTitle = customAdView.findViewById(R.id.native_ad_title);
                        MediaView nativeAdMedia = customAdView.findViewById(R.id.native_ad_media);
                        TextView nativeAdSocialContext = customAdView.findViewById(R.id.native_ad_social_context);
                        TextView nativeAdBody =customAdView. findViewById(R.id.native_ad_body);
                        Button nativeAdCallToAction = customAdView.findViewById(R.id.native_ad_call_to_action);

                        // Set the Text.
                        nativeAdTitle.setText(nativeAd.getAdTitle());
                        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                        nativeAdBody.setText(nativeAd.getAdBody());
                        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

                        // Download and display the ad icon.
                        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);
                        nativeAdMedia.setNativeAd(nativeAd);
                        LinearLayout adChoicesContainer = rootView.findViewById(R.id.ad_choices_container);
                        AdChoicesView adChoicesView = new AdChoicesView(getActivity(), nativeAd, true);
                        adChoicesContainer.addView(adChoicesView);

                        // Create a list of clickable views
                        List<View> clickableViews = new ArrayList<>();
                        // Only the title and call-to-action are passed as clickable views, while
                        // the whole container is the registered view.
                        clickableViews.add(nativeAdTitle);
                        clickableViews.add(nativeAdCallToAction);

                        // Register the Title and CTA button to listen for clicks.
                        nativeAd.registerViewForInteraction(nativeAdContainer, clickableViews);

                    }}
            });

            nativeAd.loadAd();
        }catch (Exception e){}
    }

    /**
     * Reads the traffic for the plan's period off the main thread and writes the used amount and
     * percentage into the data text and data arc. It is static and keeps only weak references, so
     * it does not hold the activity or views alive while it runs.
     */
    private static class NetworkStatsTask extends AsyncTask<Void, Void, TrafficBytes>{
        private final WeakReference<Context> contextRef;
        private WeakReference<TextView> textRef;
        private final WeakReference<ArcProgress> progressRef;
        private DataPlan plan;
        private boolean readMobile;
        public NetworkStatsTask(Context context, DataPlan plan, boolean readMobile, TextView dataLeftText,
                                ArcProgress dataPlanProgress)  {
            this.contextRef = new WeakReference<>(context);
            this.textRef = new WeakReference<>(dataLeftText);
            this.progressRef = new WeakReference<>(dataPlanProgress);
            this.plan = plan;
            this.readMobile = readMobile;


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected TrafficBytes doInBackground(Void... params) {
            // Starts from an empty TrafficBytes, which is returned as is when the context has been
            // collected or the read throws.
            TrafficBytes dataUsedBytes = new TrafficBytes();
            if (contextRef.get() != null) {
                NetworkStatsManager manager = (NetworkStatsManager)
                        contextRef.get()
                                .getSystemService(Context.NETWORK_STATS_SERVICE);
                try {
                    // The window runs from the plan's start to the current time; the plan's end
                    // date is not used. Mobile usage is filtered by the IMSI stored in the plan.
                    Calendar startCalendar = Calendar.getInstance();
                    startCalendar.setTimeInMillis(plan.getStartDate());
                    Calendar endCalendar = Calendar.getInstance();
                    if (readMobile) {
                        dataUsedBytes = NetworkUsageReader.readMobileUsage(startCalendar,
                                endCalendar,plan.getImsi(), manager);
                    } else {
                        dataUsedBytes = NetworkUsageReader.readWifiUsage(startCalendar, endCalendar,
                                manager);
                    }


                } catch (Exception e) {
                }
            }
            return dataUsedBytes;
        }
        /**
         * Shows received plus transmitted bytes over the limit, and the same total as a percentage
         * capped at 100: 3 GB used on a 2 GB limit draws 100. If either view has been collected,
         * get returns null and the resulting exception is swallowed, leaving the screen unchanged.
         */
        @Override
        protected void onPostExecute(TrafficBytes dataUsedBytes) {
           try {
               String dataLeft = ByteFormatter.format(dataUsedBytes.getRxBytes()
                       + dataUsedBytes.getTxBytes()) + " / "
                       + ByteFormatter.format(plan.getDataLimit());
               textRef.get().setText(dataLeft);

               int usedPercent=(int) ((dataUsedBytes.getTxBytes() + dataUsedBytes.getRxBytes()) * 100
                       / plan.getDataLimit());
               if (usedPercent<=100) progressRef.get().setProgress(usedPercent);
               else progressRef.get().setProgress(100);
           } catch (Exception ex) {

           }
            super.onPostExecute(dataUsedBytes);
        }

    }
}
