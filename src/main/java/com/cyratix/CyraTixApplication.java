package com.cyratix;

import android.app.Application;

import tracking.AnalyticsTracker;

import java.util.HashMap;

public class CyraTixApplication extends Application {
	public enum TrackerId {
        APP_TRACKER
    }

    HashMap<TrackerId, AnalyticsTracker> trackers = new HashMap<TrackerId, AnalyticsTracker>();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Always returns null, for every tracker id, so callers must handle a null tracker.
     */
    synchronized public AnalyticsTracker getTracker(TrackerId trackerId) {
        return null;
    }
	
}
