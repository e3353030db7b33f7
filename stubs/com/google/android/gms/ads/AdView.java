// Stand-in for Google Mobile Ads' banner AdView (the ad service can't be had here): an empty
// view that logs each banner request.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This only logs, while the real view fetches and shows a banner.
     */
    public void loadAd(AdRequest request) {
        Log.i("Ads", "Banner requested");
    }
}
