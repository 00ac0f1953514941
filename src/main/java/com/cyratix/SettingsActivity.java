/*
 * Hosts the app's settings screen. It picks a light or dark theme from a stored night-mode value
 * and shows a preference fragment. The fragment's listeners keep the two autoscroll switches
 * mutually exclusive, move article storage between internal and external locations after a
 * confirmation, switch dark mode by saving a flag and restarting the activity, and allow full
 * search only for premium users. The activity and fragment share state through static fields,
 * chiefly activeInstance, progressDialog, the preference screens and storageLocation, so
 * activeInstance must be set before the fragment is created. Logout clears stored articles and
 * preferences on a background task, then starts the intro screen in a fresh task.
 */
package com.cyratix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.download.StorageLocation;
import app.search.ArticleIndex;
import app.storage.StorageFiles;
import app.storage.SyncScheduler;

import com.cyratix.kindle.KindleSetupActivity;
import com.cyratix.premium.PremiumActivity;
import premium.PremiumManager;
import premium.UpgradeReason;
import com.source.AppLogoutDialogPreference;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cyratix.intro.CyraTixIntro;
import org.apache.commons.lang3.StringUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields below let the static SettingsFragment and its anonymous listeners reach the
 * current activity, its dialogs and its preferences; onCreate and the fragment's onCreate
 * overwrite them each time the screen is built.
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * Held in a field because SharedPreferences does not keep a strong reference to registered
     * listeners; without this reference the listener registered in the fragment could be garbage
     * collected and summaries would stop updating.
     */
    static SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceListener;
    /**
     * Shared by the logout flow and both storage-move callbacks; whichever started last owns the
     * reference, and onDestroy dismisses it if it is still showing.
     */
    static ProgressDialog progressDialog;
    static PreferenceScreen preferenceScreen;
    static PreferenceScreen downloadStatusScreen;
    static Preference.OnPreferenceChangeListener preferenceChangeListener;
    /**
     * The storage value last applied, as the same string a ListPreference value takes; the change
     * listener compares new values against it, and it is updated only when a move is confirmed.
     */
    static String storageLocation = "";
    static Preference darkModePreference;
    static Preference fullSearchPreference;
    public static SettingsActivity activeInstance;
    private static String screenName = "SettingsScreen";
    /**
     * Set to true only when onCreate applies the dark theme.
     */
    boolean darkTheme = false;

    /**
     * Runs on LogoutTask's background thread, so it does not block the UI while stored articles
     * are deleted.
     */
    private void clearCache() {
        StorageFiles.deleteAllArticles(getApplicationContext());
    }

    /**
     * Estimates index size at about 15 KB per file in the current storage root. It returns null
     * when the directory cannot be listed or holds fewer than 30 files, and the caller then shows
     * no confirmation.
     */
    private String getStorageUsageMessage() {
        String messageText = null;
        Context context = getApplicationContext();
        int location = StorageFiles.getStorageLocation(context);
        File dir = StorageFiles.getStorageRoot(location, context);
        File[] files = dir.listFiles();
        if (files != null && files.length >= 30) {
            int approxSize = 15 * files.length;
            double approxSizemb = approxSize / 1024.0;
            // if more than 1 MB
            String fileSizeMsg = approxSizemb > 1 ? Integer.toString((int) approxSizemb) + " MB" : String.valueOf(approxSize) + " KB";
            messageText = String.format(this.getResources().getString(R.string.ckbox_fullsearch_chosen_message),
                    String.valueOf(fileSizeMsg));
        }
        return messageText;
    }

    // Resync after the storage location changed
    private static void scheduleResync(Context c) {
        // Called only from the positive button of either storage-move dialog, after the new
        // location has been written to preferences.
        SyncScheduler.scheduleSync(c, true, "", 12376);
    }

    private void trackScreen(String screen) {
        ((CyraTixApplication) getApplication()).getTracker(CyraTixApplication.TrackerId.APP_TRACKER);
    }

    /**
     * The writable handle is requested only to open the search index database; the returned object
     * is discarded.
     */
    public void openArticleDatabase() {
        ArticleIndex articleIndex = ArticleIndex.getInstance(this, true);
        articleIndex.getDatabase().getWritableDatabase();
    }

    /**
     * Shows an indeterminate, cancelable progress dialog that LogoutTask.onPostExecute dismisses
     * once the clearing work is finished.
     */
    public void logout() {
        progressDialog = ProgressDialog.show(this, "",
                getString(R.string.logout_progress), true,
                true);
        new SettingsActivity.LogoutTask().execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A null night-mode value means light; any non-null value selects the dark theme. setTheme
        // must run before super.onCreate so the views use it.
        String nightMode = ArticleUtils.getNightModeJson(getApplicationContext(), MODE_PRIVATE);
        if (nightMode == null) {
            setTheme(R.style.Theme_Preference_Ps_Light);
        } else {
            setTheme(R.style.Theme_Ps_dark);
            darkTheme = true;
        }
        // SettingsFragment builds its intents, dialogs and listeners around activeInstance. After
        // process death super.onCreate restores the fragment and runs its onCreate, so this is set
        // first.
        this.activeInstance = this;
        super.onCreate(savedInstanceState);
        // With readAgain false, XML defaults are written only the first time, so values the user
        // already chose are not reset.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // After a configuration change or process restore the fragment manager brings the fragment
        // back itself; adding another here would stack a duplicate.
        if(savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }

        ActionBar ab = getSupportActionBar();
        // The status bar changes are applied only when an action bar exists.
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark_regular));
            ab.setElevation(2.0f);

        }
        this.setTitle(this.getString(R.string.title_settings));

        trackScreen(screenName);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_activity_actions, menu);
        MenuItem upgrade = menu.findItem(R.id.ic_action_settings_upgrade);
        // Premium users get no Upgrade item. Others see its title coloured with a span, because a
        // plain MenuItem title has no text colour setting.
        if (PremiumManager.isPremium(this)) {
            upgrade.setVisible(false);
        } else {
            SpannableString styledString = new SpannableString("Upgrade");
            styledString.setSpan(new ForegroundColorSpan(Color.parseColor("#c75042")),0,styledString.length(),0);
            upgrade.setTitle(styledString);
        }
        super.onCreateOptionsMenu(menu);
        // Returns true so the menu is displayed.
        return true;
    }

    @Override
    public void onDestroy() {
        // Nested preference screens show their own dialogs. Cancelling any that are open before
        // the activity goes keeps their windows from outliving it.
        if (downloadStatusScreen != null && downloadStatusScreen.getDialog() != null && downloadStatusScreen.getDialog().isShowing()) {
            downloadStatusScreen.getDialog().cancel();
        }

        if (preferenceScreen != null && preferenceScreen.getDialog() != null && preferenceScreen.getDialog().isShowing()) {
            preferenceScreen.getDialog().cancel();
        }

        // A logout still running keeps its progress dialog; its window goes with this activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        } else if (id == R.id.ic_action_settings_upgrade) {
            Intent intent = new Intent(activeInstance, PremiumActivity.class);
            startActivity(intent);
        }

        // Any item other than home is also reported as handled, including unknown ids.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Night mode is stored as a key inside a JSON string kept under "readingposition" in the
     * "readingpagesps" file. Putting a null value removes the key from the JSON object, so false
     * deletes "nightmodejson" rather than storing a value.
     */
    public void saveNightMode(boolean mode) {
        SharedPreferences sharedPreferences = getSharedPreferences("readingpagesps", MODE_PRIVATE);
        String defaultFontProperties = sharedPreferences.getString("readingposition", null);
        JSONObject jsonPref = null;
        try {
            // When nothing is stored yet, it starts from an empty object so the first save still
            // succeeds.
            if (defaultFontProperties != null)
                jsonPref = new JSONObject(defaultFontProperties);
            else
                jsonPref = new JSONObject();
            jsonPref.put("nightmodejson", mode ? "nightmode" : null);
            SharedPreferences.Editor prefs = sharedPreferences.edit();
            prefs.putString("readingposition", jsonPref.toString());
            // commit writes synchronously. The dark-mode listener finishes and restarts the
            // activity right after this call, and the new onCreate reads the value back. If JSON
            // handling throws, the stored string is left unchanged.
            prefs.commit();
        } catch (JSONException e1) {
        }
    }

    /**
     * Runs the logout clearing off the main thread and returns to the UI thread only to change
     * screens.
     */
    private class LogoutTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            clearCache();
            ArticleUtils.clearAllPreferences(getApplicationContext());
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismisses the dialog that logout() stored in the static field before this task
            // started.
            progressDialog.dismiss();
            Intent i = new Intent(SettingsActivity.this, CyraTixIntro.class);
            // CLEAR_TASK together with NEW_TASK clears the existing back stack, so pressing Back
            // on the intro screen cannot return to settings or other signed-in screens.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
            // The toast is tied to the activity context, but it stays visible after finish().
            Toast.makeText(SettingsActivity.this, getString(R.string.message_loggedout), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the preference hierarchy and wires every listener. It reads activeInstance
     * throughout, so the activity must have assigned it before this onCreate runs.
     */
    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The fragment survives configuration changes, but the static fields it fills are
            // still reassigned whenever its onCreate runs again.
            setRetainInstance(true);
            addPreferencesFromResource(R.xml.preferences);
            // Kept statically so the activity's onDestroy can cancel a dialog this screen has
            // open.
            preferenceScreen = getPreferenceScreen();

            SharedPreferences sharedPrefs = getPreferenceScreen().getSharedPreferences();
            SharedPreferences generalSharedPrefs = PreferenceManager.getDefaultSharedPreferences(activeInstance);


            // Each of the three download-status items shows stored text only when that text is
            // non-empty; otherwise the summary from the XML stays.
            Preference downloadStatusOrignalPref = findPreference("download_status_original");
            String downloadStatusOriginalText = sharedPrefs.getString("download_status_original", "");
            if (downloadStatusOrignalPref != null && !StringUtils.isEmpty(downloadStatusOriginalText)) {
                downloadStatusOrignalPref.setSummary(downloadStatusOriginalText);

            }

            Preference downloadStatusTextviewPref = findPreference("download_status_textview");
            String downloadStatusTextviewText = sharedPrefs.getString("download_status_textview", "");
            if (downloadStatusTextviewPref != null && !StringUtils.isEmpty(downloadStatusTextviewText)) {
                downloadStatusTextviewPref.setSummary(downloadStatusTextviewText);
            }

            downloadStatusScreen = (PreferenceScreen) findPreference("download_status");
            String downloadStatusText = sharedPrefs.getString("download_status", "");
            if (downloadStatusScreen != null && !StringUtils.isEmpty(downloadStatusText)) {
                downloadStatusScreen.setSummary(downloadStatusText);
            }

            final Preference storagePreference = findPreference("storage_location");
            if (storagePreference != null) {
                // The default "1" applies when nothing is stored. The summary reads external only
                // when the stored value equals the EXTERNAL value; any other value reads internal.
                String storageLocation = generalSharedPrefs.getString("storage_location", "1");
                storagePreference.setSummary(getString(
                        storageLocation.equals(StorageLocation.EXTERNAL.getValue()) ? R.string.external_storage : R.string.internal_storage));
                // Seeds the comparison value that the change listener uses to ignore re-selecting
                // the current location.
                SettingsActivity.storageLocation = storageLocation;
            }

            final Preference tiltUpPreference = findPreference("autoscroll_tiltup");
            final Preference continuousPreference = findPreference("autoscroll_continuous");
            findPreference("scroll_volume");

            findPreference("kindle_setup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(activeInstance, KindleSetupActivity.class);
                    startActivity(intent);
                    // Returning false leaves the normal click handling in place after the activity
                    // starts.
                    return false;
                }
            });
            findPreference("premium_item").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(activeInstance, PremiumActivity.class);
                    startActivity(intent);
                    return false;
                }
            });


            // Stored statically so the shared change listener can recognise these preferences by
            // identity.
            SettingsActivity.darkModePreference = findPreference("dark_mode");
            SettingsActivity.fullSearchPreference = findPreference("full_search");

            // The account name comes from the "uName" key in the "authe" preferences; the summary
            // is set only when that name is non-empty.
            SharedPreferences myPrefs = activeInstance.getSharedPreferences("authe", Context.MODE_PRIVATE);

            String accountName = myPrefs.getString("uName", "");

            Preference accountNamePreference = findPreference("account_name");
            if (!StringUtils.isEmpty(accountName)) {
                accountNamePreference.setSummary(accountName);
            }

            final AppLogoutDialogPreference logoutDialogPreference = (AppLogoutDialogPreference) findPreference("app_logout");
            // The logout preference is given the activity instance before the screen is used.
            logoutDialogPreference.setActivity(activeInstance);
            // A single listener serves five preferences and branches on which one changed.
            // Returning true lets the preference save newValue; returning false rejects it.
            SettingsActivity.preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    newValue.toString().equals("true");


                    // Turning either autoscroll switch on turns the other off. Turning one off
                    // leaves the other as it is, so both may be off but never both on.
                    if (preference.equals(tiltUpPreference)) {
                        if (newValue.toString().equals("true")) {
                            ((SwitchPreference) continuousPreference).setChecked(false);
                        }
                    }
                    if (preference.equals(continuousPreference)) {
                        if (newValue.toString().equals("true")) {
                            ((SwitchPreference) tiltUpPreference).setChecked(false);
                        }
                    }

                    // Selecting the location already applied does nothing. Otherwise the listener
                    // returns true before the user answers, so the ListPreference has already
                    // saved the new value and each negative button must set the old value back.
                    if (preference.equals(storagePreference)) {
                        if (!storageLocation.equals(newValue.toString())) {
                            Context context = activeInstance;
                            MaterialDialog.Builder builder = null;
                            // Moving to external storage first requires mounted storage; without
                            // it the change is rolled back and rejected.
                            if (newValue.toString().equals(StorageLocation.EXTERNAL.getValue())) {
                                if (StorageFiles.isStorageMounted()) {
                                    builder = new MaterialDialog
                                            .Builder(activeInstance)
                                            .title(R.string.confirm)
                                            .content(R.string.storage_change_confirm_external)
                                            .cancelable(false)
                                            .positiveText(R.string.ok)
                                            .negativeText(R.string.cancel).callback(new MaterialDialog.ButtonCallback() {
                                                @Override
                                                public void onPositive(MaterialDialog dialog) {
                                                    // The progress dialog is shown and dismissed inside
                                                    // the same main-thread callback, so deleteStorage
                                                    // and the preference write run synchronously in
                                                    // between.
                                                    progressDialog = ProgressDialog.show(activeInstance, "",
                                                            getString(R.string.load_progress), true,
                                                            true);
                                                    // Deletes what is stored in the internal location
                                                    // before marking external as current, then schedules
                                                    // a resync to refill the new location.
                                                    StorageFiles.deleteStorage(activeInstance, Integer.valueOf(StorageLocation.INTERNAL.getValue()));
                                                    preference.setSummary(getString(R.string.external_storage));
                                                    generalSharedPrefs.edit().putString("storage_location", StorageLocation.EXTERNAL.getValue()).apply();
                                                    // storageLocation changes only on confirmation. A
                                                    // cancelled move leaves it at the old value, so
                                                    // choosing the same target later prompts again.
                                                    storageLocation = newValue.toString();
                                                    progressDialog.dismiss();
                                                    scheduleResync(activeInstance);
                                                }

                                                @Override
                                                public void onNegative(MaterialDialog dialog) {
                                                    ((ListPreference) preference).setValue(StorageLocation.INTERNAL.getValue());
                                                    preference.setSummary(getString(R.string.internal_storage));
                                                    generalSharedPrefs.edit().putString("storage_location", StorageLocation.INTERNAL.getValue()).apply();
                                                }
                                            });

                                } else {
                                    ((ListPreference) preference).setValue(StorageLocation.INTERNAL.getValue());
                                    preference.setSummary(getString(R.string.internal_storage));
                                    generalSharedPrefs.edit().putString("storage_location", StorageLocation.INTERNAL.getValue()).apply();
                                    Toast.makeText(context, getString(R.string.externalstorage_unavailable), Toast.LENGTH_SHORT).show();
                                    return false;
                                }

                            } else {

                                builder = new MaterialDialog
                                        .Builder(activeInstance)
                                        .title(R.string.confirm)
                                        .content(R.string.storage_change_confirm_internal)
                                        .cancelable(false)
                                        .positiveText(R.string.ok)
                                        .negativeText(R.string.cancel).callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive(MaterialDialog dialog) {

                                                progressDialog = ProgressDialog.show(activeInstance, "",
                                                        getString(R.string.load_progress), true,
                                                        true);
                                                // Failing to delete the external copy only shows a
                                                // toast; the switch to internal still goes ahead.
                                                if (!StorageFiles.deleteStorage(activeInstance, Integer.valueOf(StorageLocation.EXTERNAL.getValue()))) {
                                                    Toast.makeText(context, "Files not deleted in external.", Toast.LENGTH_SHORT).show();
                                                }
                                                preference.setSummary(getString(R.string.internal_storage));
                                                generalSharedPrefs.edit().putString("storage_location", StorageLocation.INTERNAL.getValue()).apply();
                                                storageLocation = newValue.toString();
                                                progressDialog.dismiss();
                                                scheduleResync(activeInstance);
                                            }

                                            @Override
                                            public void onNegative(MaterialDialog dialog) {
                                                ((ListPreference) preference).setValue(StorageLocation.EXTERNAL.getValue());
                                                preference.setSummary(getString(R.string.external_storage));
                                                generalSharedPrefs.edit().putString("storage_location", StorageLocation.EXTERNAL.getValue()).apply();
                                            }
                                        });

                            }
                            // Reaching this line means a builder was created, because the one
                            // branch that leaves it null returns false earlier.
                            builder.build().show();
                        }
                    }
                    // Acts only when the stored night-mode state differs from the requested one.
                    // It saves the new state, finishes the activity and restarts it with its own
                    // intent so onCreate applies the other theme with a fade.
                    if (preference.equals(SettingsActivity.darkModePreference)) {
                        if (newValue.toString().equals("true")) {
                            if (ArticleUtils.getNightModeJson(activeInstance.getApplicationContext(), Context.MODE_PRIVATE) == null) {
                                activeInstance.saveNightMode(true);
                                activeInstance.finish();
                                startActivity(activeInstance.getIntent());
                                activeInstance.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                            }
                        } else if (newValue.toString().equals("false")) {
                            if (ArticleUtils.getNightModeJson(activeInstance.getApplicationContext(), Context.MODE_PRIVATE) != null) {
                                activeInstance.saveNightMode(false);
                                activeInstance.finish();
                                startActivity(activeInstance.getIntent());
                                activeInstance.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                            }
                        }
                    }
                    // Turning on full search as a non-premium user shows an upgrade prompt,
                    // unchecks the switch and returns false so the value is not saved.
                    if (preference.equals(SettingsActivity.fullSearchPreference)) {
                        if (newValue.toString().equals("true")) {
                            if (!PremiumManager.isPremium(activeInstance)) {
                                PremiumManager premiumManager = new PremiumManager();
                                premiumManager.showUpgradePrompt(activeInstance, UpgradeReason.SEARCH);
                                ((SwitchPreference) preference).setChecked(false);
                                return false;

                            } else {
                                // With fewer than 30 stored files there is no message and no
                                // dialog; the switch is accepted as on without opening the index
                                // here.
                                String messageText = activeInstance.getStorageUsageMessage();
                                if (!StringUtils.isEmpty(messageText)) {
                                    new MaterialDialog
                                            .Builder(activeInstance)
                                            .title(R.string.full_search_confirm)
                                            .content(messageText)
                                            .cancelable(false)
                                            .positiveText(R.string.full_search_ok)
                                            .negativeText(R.string.full_search_cancel).callback(new MaterialDialog.ButtonCallback() {
                                                @Override
                                                public void onPositive(MaterialDialog dialog) {
                                                    // The database is opened only after the user
                                                    // confirms the estimated size.
                                                    activeInstance.openArticleDatabase();
                                                }

                                                @Override
                                                public void onNegative(MaterialDialog dialog) {
                                                    ((SwitchPreference) preference).setChecked(false);
                                                }
                                            }).build().show();
                                }
                            }
                        } else if (newValue.toString().equals("false")) {
                            // Turning full search off cancels any running import, closes the
                            // index, and deletes the "ARTICLEDB" database from app storage.
                            ArticleIndex articleIndex = ArticleIndex.getInstance(activeInstance, true);
                            articleIndex.cancelImport();
                            articleIndex.close();
                            activeInstance.getApplicationContext().deleteDatabase("ARTICLEDB");
                        }
                    }
                    // Every change not rejected above is accepted, including storage moves still
                    // waiting for confirmation.
                    return true;
                }
            };

            // The listener is attached only to these five preferences; other preferences keep
            // their default saving behaviour.
            tiltUpPreference.setOnPreferenceChangeListener(preferenceChangeListener);
            continuousPreference.setOnPreferenceChangeListener(preferenceChangeListener);
            storagePreference.setOnPreferenceChangeListener(preferenceChangeListener);
            SettingsActivity.darkModePreference.setOnPreferenceChangeListener(preferenceChangeListener);
            SettingsActivity.fullSearchPreference.setOnPreferenceChangeListener(preferenceChangeListener);

            // Keeps the three download-status summaries current while the screen is open when
            // other code writes those keys. Changes to other keys are ignored.
            generalSharedPrefs.registerOnSharedPreferenceChangeListener(SettingsActivity.sharedPreferenceListener =
                    new SharedPreferences.OnSharedPreferenceChangeListener() {
                        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                            if (key.equals("download_status_original")) {
                                String value = prefs.getString(key, "");
                                Preference pref = findPreference(key);
                                pref.setSummary(value);
                            }
                            if (key.equals("download_status_textview")) {
                                String value = prefs.getString(key, "");
                                Preference pref = findPreference(key);
                                pref.setSummary(value);
                            }
                            if (key.equals("download_status")) {
                                String value = prefs.getString(key, "");
                                Preference pref = findPreference(key);
                                pref.setSummary(value);
                            }
                        }
                    });

        }
    }


}
