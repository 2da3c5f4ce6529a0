// Stand-in for Google Mobile Ads' AdRequest: carries nothing, since no ad network is used.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
