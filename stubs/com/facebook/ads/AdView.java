// Stand-in for the Facebook Audience Network SDK's banner AdView: there is no ad service here,
// so a load brings no ad and the banner stays empty.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdView extends LinearLayout implements Ad {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    @Override
    public void loadAd() {
        // No ad service: nothing arrives, and no listener is set on banners in this app.
    }

    public void destroy() {
        removeAllViews();
    }
}
