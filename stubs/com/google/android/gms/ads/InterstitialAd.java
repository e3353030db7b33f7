// Stand-in for Google Mobile Ads' InterstitialAd (the ad service can't be had here): an ad is
// loaded at once, and showing it opens it and closes it again as if the user closed it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String mAdUnitId;
    private AdListener mListener = new AdListener() {
    };
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    /**
     * This loads at once, unlike the real ad, which loads in the background.
     */
    public void loadAd(AdRequest request) {
        Log.i("Ads", "Interstitial requested for " + mAdUnitId);
        mLoaded = true;
        mListener.onAdLoaded();
    }

    public void show() {
        if (mLoaded) {
            mLoaded = false;
            mListener.onAdOpened();
            mListener.onAdClosed();
        }
    }
}
