/*
 * Asks the user to confirm logout in a settings dialog. When the dialog closes with a positive
 * answer, it calls logout() on the SettingsActivity that was passed in through setActivity.
 */
package com.source;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.cyratix.SettingsActivity;

/**
 * The settings entry "app_logout": a confirmation dialog whose positive button logs the user out
 * through SettingsActivity.logout().
 */
public class AppLogoutDialogPreference extends DialogPreference {

    /**
     * Set by setActivity. While it is null, confirming the dialog does nothing, so the activity
     * has to be attached before the dialog can log out.
     */
    private SettingsActivity activity;

    public AppLogoutDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActivity(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult && activity != null) {
            activity.logout();
        }
    }
}
