// Stand-in for the Facebook Audience Network SDK's AdSize: the banner size the app asks for.
package com.facebook.ads;

public final class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();

    private AdSize() {
    }
}
