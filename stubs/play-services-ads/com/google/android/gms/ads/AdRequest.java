package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdRequest (play-services-ads): a request with the default
 * targeting, made by its Builder. The ad service is not rebuilt, so it carries nothing further.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
