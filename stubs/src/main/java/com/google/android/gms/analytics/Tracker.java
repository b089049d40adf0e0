package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for the Google Analytics v4 tracker (play-services-analytics-impl is not served):
 * a tracker that records nothing.
 */
public class Tracker {
    public void send(Map<String, String> params) {
    }
}
