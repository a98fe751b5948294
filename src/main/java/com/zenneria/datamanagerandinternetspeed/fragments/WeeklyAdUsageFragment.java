package com.zenneria.datamanagerandinternetspeed.fragments;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.Ad;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zenneria.datamanagerandinternetspeed.R;
import com.zenneria.datamanagerandinternetspeed.ui.UsageLoadTask;
import com.zenneria.datamanagerandinternetspeed.ui.NetworkUtils;
import com.zenneria.datamanagerandinternetspeed.ui.SubscriberInfoProvider;
import com.zenneria.datamanagerandinternetspeed.ui.ViewAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills fragment_single_item_data_usage through an UsageLoadTask fed by
 * SubscriberInfoProvider.getWeeklyItemInfo, and shows a native and a banner ad unless the user is
 * premium or offline.
 */
public class WeeklyAdUsageFragment extends android.support.v4.app.Fragment {

    private LinearLayout nativeAdContainer;
    private LinearLayout nativeAdView;
    private ProgressBar progressBar;
    private NativeAd nativeAd;
    private UsageLoadTask loadTask;
    private View contentView;
    private RelativeLayout rootView;
    private FloatingActionButton fab;
    private AdView mAdView;

    private void loadAdIfAllowed() {
        if(getActivity() != null){
            // Mode 0 is private; a missing "IsPremium" value counts as not premium, so ads load by
            // default.
            SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("Premium", 0);
            boolean isPremium = sharedPreferences.getBoolean("IsPremium", false);

            if(!isPremium && NetworkUtils.isConnected(getActivity())){
                loadNativeAd();
                loadBannerAd();
            }
        }
    }

    private void loadBannerAd() {
        // Reads the contentView field, so loadData must not run before contentView is inflated.
        mAdView = (AdView) contentView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Loads the ads if allowed, then starts the background task that loads the usage data into the given view.
     */
    private void loadData(View view) {
        // Runs on every load, including each fab click, so each refresh requests both ads again.
        loadAdIfAllowed();
        if(getActivity() != null){
            // When getActivity() returns null no task starts and loadTask keeps its previous value.
            // A refresh replaces the running task, so that one is cancelled first.
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new UsageLoadTask(view, getActivity().getApplicationContext(), progressBar, SubscriberInfoProvider.getWeeklyItemInfo(getContext()), 2);
            loadTask.execute();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_single_item_data_usage, container, false);
        // Must be looked up before loadData, because the task is handed progressBar as it is at
        // that moment.
        progressBar = (ProgressBar) contentView.findViewById(R.id.dataUsageMProgressBar);
        loadData(contentView);

        fab = (FloatingActionButton) contentView.findViewById(R.id.datUsageMFab);
        rootView = (RelativeLayout) contentView.findViewById(R.id.dataUsageRootView);

        // Each click cancels the running task and starts a new one, so onDestroy has only the
        // latest to cancel.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the animation depends on the API level; the reload runs on every version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    rootView = (RelativeLayout) contentView.findViewById(R.id.dataUsageRootView);
                    ViewAnimator.animate(rootView, rootView.getContext());
                }

                loadData(contentView);
            }
        });
        
        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // findItem returns null if the menu lacks graph. This screen hides graph and leaves
        // barChart and pieChart as they are.
        MenuItem  graph = menu.findItem(R.id.graph);
        graph.setVisible(false);

        super.onPrepareOptionsMenu(menu);
    }

    public void loadNativeAd() {
        //Facebook native ads
        try {
            // Any exception while creating or requesting the ad is swallowed, leaving the screen
            // without a native ad.
            nativeAd = new NativeAd(getActivity().getApplicationContext(), getString(R.string.facebook_native_ad_data_usage_activity));

            nativeAd.setAdListener(new com.facebook.ads.AdListener() {
                @Override
                public void onAdLoaded(Ad ad) {
                    // An ad that loadNativeAd has since replaced is not shown; the newer one
                    // shows when it loads.
                    if (nativeAd != ad) {
                        return;
                    }
                    if (nativeAd != null) {
                        nativeAd.unregisterView();
                    }
                    // Nothing is built when getActivity() returns null, since getActivity() supplies the inflater
                    // context and the AdChoicesView context.
                    if (getActivity() != null) {
                        nativeAdContainer = (LinearLayout) contentView.findViewById(R.id.native_ad_container);
                        LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
                        // Add the Ad view into the ad container.
                        nativeAdView = (LinearLayout) inflater.inflate(R.layout.custom_native_ad, nativeAdContainer, false);
                        // The new ad view takes the place of the one an earlier load added.
                        nativeAdContainer.removeAllViews();
                        nativeAdContainer.addView(nativeAdView);

                        // Create native UI using the ad metadata.
                        ImageView nativeAdIcon = (ImageView) nativeAdView.findViewById(R.id.native_ad_icon);
                        TextView nativeAdTitle = (TextView) nativeAdView.findViewById(R.id.native_ad_title);
                        MediaView nativeAdMedia = (MediaView) nativeAdView.findViewById(R.id.native_ad_media);
                        TextView nativeAdSocialContext = (TextView) nativeAdView.findViewById(R.id.native_ad_social_context);
                        TextView nativeAdBody = (TextView) nativeAdView.findViewById(R.id.native_ad_body);
                        Button nativeAdCallToAction = (Button) nativeAdView.findViewById(R.id.native_ad_call_to_action);

                        // Set the Text.
                        nativeAdTitle.setText(nativeAd.getAdTitle());
                        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                        nativeAdBody.setText(nativeAd.getAdBody());
                        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

                        // Download and display the ad icon.
                        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);

                        // Download and display the cover image.
                        nativeAdMedia.setNativeAd(nativeAd);

                        LinearLayout adChoicesContainer = (LinearLayout) contentView.findViewById(R.id.ad_choices_container);
                        AdChoicesView adChoicesView = new AdChoicesView(getActivity(), nativeAd, true);
                        adChoicesContainer.addView(adChoicesView);

                        // Register the Title and CTA button to listen for clicks.
                        List<View> clickableViews = new ArrayList<>();
                        clickableViews.add(nativeAdTitle);
                        clickableViews.add(nativeAdCallToAction);

                        nativeAd.registerViewForInteraction(nativeAdContainer, clickableViews);
                    }
                }

                @Override
                public void onError(Ad ad, com.facebook.ads.AdError adError) {}

                @Override
                public void onAdClicked(Ad ad) {}

                @Override
                public void onLoggingImpression(Ad ad) {}
            });

            // Request an ad
            nativeAd.loadAd();

        } catch (Exception ignored) {
        }
    }
    
    @Override
    public void onDestroy() {
        // Still null if getActivity() returned null at every load.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Stays null when the user is premium or was offline, because no banner was ever
        // requested.
        if(mAdView != null){
            mAdView.destroy();
        }

        super.onDestroy();
    }

}
