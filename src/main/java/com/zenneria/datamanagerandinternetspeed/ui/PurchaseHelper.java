/*
 * Copies the store's remove-ads purchase state into the "Premium" preferences, and wraps the
 * purchase flow so that the flag is refreshed right after every attempt.
 */
package com.zenneria.datamanagerandinternetspeed.ui;

import android.app.Activity;
import android.content.Context;

import com.android.vending.billing.PlayStore;

/**
 * Keeps the "Premium" preferences in step with the store: IsPremium is true exactly when the
 * remove-ads item is purchased. Screens read that flag to decide whether to load ads.
 */
public class PurchaseHelper {

    public static void refreshPremiumStatus(Context context) {
        boolean isPremium = PlayStore.isPurchased(context, PlayStore.REMOVE_ADS);
        // apply writes to disk in the background, but readers in this process see the new value at
        // once.
        context.getSharedPreferences("Premium", Context.MODE_PRIVATE).edit()
                .putBoolean("IsPremium", isPremium)
                .apply();
    }

    /**
     * Asks the store to buy remove-ads, then refreshes IsPremium. Returns the store's answer
     * (false when unpaid).
     */
    public static boolean purchaseRemoveAds(Activity activity) {
        boolean purchased = PlayStore.purchase(activity, PlayStore.REMOVE_ADS);
        // Refreshed whatever the result of the purchase, so the flag always ends up matching the
        // store's answer.
        refreshPremiumStatus(activity);
        return purchased;
    }
}
