/*
 * Stand-in for Google Play services' analytics Tracker. No hit leaves the machine: each one is
 * written to the log under the tag "Analytics", with the tracking id, where a run can read it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", trackingId + " " + new TreeMap<String, String>(hit));
    }
}
