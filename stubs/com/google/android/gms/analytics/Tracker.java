// Stand-in for Google Analytics' Tracker (the analytics service can't be had here): each hit
// is logged instead of sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    /**
     * This only logs the hit, while the real tracker sends it.
     */
    public void send(Map<String, String> hit) {
        Log.i("Analytics", mTrackingId + " " + hit);
    }
}
