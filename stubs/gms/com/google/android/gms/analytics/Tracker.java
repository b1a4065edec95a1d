package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker: each hit sent is kept in hits, with the screen name
 * set at the time, where a run can read it.
 */
public class Tracker
{
    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String screenName;

    public void setScreenName(String name)
    {
        screenName = name;
    }

    public void send(Map<String, String> params)
    {
        Map<String, String> hit = new HashMap<String, String>(params);
        // Keyed screenName here; the library uses &cd and dispatches the hit.
        hit.put("screenName", screenName);
        hits.add(hit);
    }
}
