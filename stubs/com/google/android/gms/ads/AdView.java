// Stand-in for Google Mobile Ads' banner AdView: there is no ad service here, so a load brings
// no ad and the banner stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        // No ad service: nothing arrives.
    }

    public void destroy() {
        removeAllViews();
    }
}
