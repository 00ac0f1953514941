/*
 * Application subclass that declares a tracker identifier enum and a map of trackers keyed by it;
 * at startup it only runs the framework's default onCreate.
 */
package com.cyratix;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class CyraTixApplication extends Application {
	public enum TrackerId {
        APP_TRACKER
    }

    HashMap<TrackerId, Tracker> trackers = new HashMap<TrackerId, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    synchronized public Tracker getTracker(TrackerId trackerId) {
        return null;
    }
	
}
