package com.google.android.gms.analytics;

/**
 * Stand-in for the Play services analytics Tracker (com.google.android.gms:play-services-analytics,
 * whose implementation part the registry does not serve). The app keeps a map of trackers but
 * CyraTixApplication.getTracker returns none, so this type only has to exist.
 */
public class Tracker {
}
