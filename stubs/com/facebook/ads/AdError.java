// Stand-in for the Facebook Audience Network SDK's AdError: the reason a load failed.
package com.facebook.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
