/*
 * Lives for the whole process as the Application object, so the tracker map below is shared by
 * every activity. Each TrackerName value is a key, and all of them get a tracker for the same
 * PROPERTY_ID.
 */
package com.blogspot.prilatro;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Keeps one analytics tracker per tracker name for the whole app.
 */
public class MyApplication extends Application
{
    // Placeholder analytics property id
    private static final String PROPERTY_ID = "UA-00000000-0";

    public enum TrackerName {
        APP_TRACKER // Tracker used only in this app
    }

    /**
     * Read and written only inside the synchronized getTracker.
     */
    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    // Makes the tracker for a name on first use and hands the same one out after that
    public synchronized Tracker getTracker(TrackerName trackerId)
    {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
        }
        return mTrackers.get(trackerId);
    }
}
