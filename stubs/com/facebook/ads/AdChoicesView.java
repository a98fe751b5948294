// Stand-in for the Facebook Audience Network SDK's AdChoicesView: the ad-choices badge; with no
// ad service it stays empty.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdChoicesView extends LinearLayout {

    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        // Adds no AdChoices icon, unlike the SDK's view.
        super(context);
    }
}
