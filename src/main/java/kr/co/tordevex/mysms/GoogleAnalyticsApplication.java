/*
 * Application subclass that creates one analytics tracker from R.xml.analytics_tracker on first
 * request; synchronized so concurrent first calls share it.
 */
package kr.co.tordevex.mysms;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsApplication extends Application
{
    private Tracker mTracker;

    synchronized public Tracker getDefaultTracker()
    {
        if(mTracker == null)
        {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics_tracker);
        }

        return mTracker;
    }
}
