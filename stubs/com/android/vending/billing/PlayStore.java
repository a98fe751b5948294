// Stand-in for the app store's billing service (the remove-ads in-app purchase). There is no
// store here: it always answers "not purchased"; only a test's own markPurchasedForTest call
// can mark an item bought.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class PlayStore {
    public static final String REMOVE_ADS = "remove_ads";

    private static final Set<String> purchased = new HashSet<>();

    private PlayStore() {
    }

    public static synchronized boolean isPurchased(Context context, String sku) {
        return purchased.contains(sku);
    }

    /** No store to pay through: always false (unpaid), and nothing is marked. */
    public static boolean purchase(Activity activity, String sku) {
        return false;
    }

    public static synchronized void markPurchasedForTest(String sku) {
        purchased.add(sku);
    }

    public static synchronized void resetForTest() {
        purchased.clear();
    }
}
