// Stand-in for the Facebook Audience Network SDK's NativeAd: there is no ad service here, so
// loadAd() answers the listener's onError on the main thread and no ad content ever exists.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeAd implements Ad {
    private AdListener adListener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd() {
        final AdListener listener = adListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(NativeAd.this, new AdError("No ad service"));
            }
        });
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        // No ad was loaded: there is nothing for clicks on these views to open.
    }

    public void unregisterView() {
        // Nothing was registered with an ad.
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        // No ad, no image to download: the view shows nothing.
        imageView.setImageDrawable(null);
    }

    public static class Image {
        private Image() {
        }
    }
}
