package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (no registry serves Google's library): it only hands out
 * Trackers, which keep their hits in memory and send nothing anywhere.
 */
public class GoogleAnalytics
{
    public static GoogleAnalytics getInstance(Context context)
    {
        // A new object each call; the library's getInstance returns one shared instance.
        return new GoogleAnalytics();
    }

    /**
     * @param configResId the tracker's settings (an xml resource); the stand-in has none to read
     */
    public Tracker newTracker(int configResId)
    {
        return new Tracker();
    }
}
