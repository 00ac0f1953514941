/*
 * Shows the saved playlist of articles as a drag-sortable list, lets the user reorder or remove
 * entries, and drives text-to-speech playback of a tapped article through the shared
 * PlaylistService instance. onCreate loads the items into PlaylistAdapter, starts
 * LoadPlaylistStatsTask to fill progressByUrl with per-article paragraph and time statistics, and
 * checks that TTS voice data is present. A tap either starts and binds the service, whose
 * onPlaylistServiceReady callback then plays the item, or plays directly through the running
 * instance. Progress callbacks from the service update progressByUrl, the total remaining time and
 * the list rows. The footer's play/pause button and the premium card position follow the service's
 * current item and speaking state, and a reorder is written back to shared preferences as JSON.
 */
package com.cyratix;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.cyratix.premium.PremiumActivity;
import com.cyratix.services.PlaylistService;
import com.squareup.picasso.Picasso;

import premium.PremiumManager;
import listener.PlaylistListener;
import playback.ArticleStats;
import com.cyratix.TtsInitState;
import com.cyratix.TtsEngine;
import app.storage.FontCache;
import app.storage.ReadingTimeCalculator;
import app.storage.StorageFiles;
import app.storage.ThemeColors;
import com.cyratix.ListenProgressController;
import widget.RoundedCornersTransform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.afollestad.materialdialogs.Theme;

import app.ui.ArticleRef;
import app.ui.BottomNavActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements PlaylistListener so the playlist service can report readiness and paragraph progress
 * back to this screen; the suppressed deprecation warnings cover calls such as ProgressDialog,
 * AsyncTask and Resources.getDrawable(int).
 */
@SuppressWarnings("deprecation")
public class PlaylistActivity extends BottomNavActivity implements PlaylistListener {

    public DragSortListView listView;
    /**
     * Backed by playlistItems; its row order is the order savePlaylist writes out and the position
     * playItem and startPlaylistService index into.
     */
    public PlaylistAdapter playlistAdapter;
    /**
     * Loaded by ArticleUtils.loadPlaylist in onCreate; when it is null or empty the empty view is
     * shown and the stats task, drag listeners and TTS check are not set up.
     */
    Vector<ArticleRef> playlistItems;
    TextView remainTimeText;
    /**
     * Created only in the non-empty branch of onCreate, after the list listeners are attached.
     */
    ListenProgressController listenProgress;
    private ProgressBar progressBar;
    ImageView playPauseImage;
    /**
     * Kept so clearPlaylist can hide the delete-all action after the menu exists; it is null until
     * onCreateOptionsMenu runs.
     */
    Menu optionsMenu;
    /**
     * Shown when a tap has to start the service, and dismissed in onPlaylistServiceReady whatever
     * status the service reports.
     */
    public ProgressDialog loadingDialog;
    LayoutInflater inflater;
    private String screenName = "PlaylistScreen";
    /**
     * Set in onCreate from the night-mode JSON and used to pick the style that the play and pause
     * icons are read from.
     */
    boolean darkTheme = false;
    /**
     * Request code for the CHECK_TTS_DATA activity; onActivityResult matches the result against
     * it.
     */
    private int ttsCheckRequest = 0;
    private int ttsInstallRequest = 1;
    /**
     * Keyed by article urlId. LoadPlaylistStatsTask replaces the whole map once stats are built,
     * so until then it is empty and the readers below either test for emptiness or handle a
     * missing entry.
     */
    Map<String, ArticleStats> progressByUrl = new HashMap<String, ArticleStats>();

    /**
     * Moves the dragged row by removing it and inserting it at the target index; for rows [A, B,
     * C] a drag from 0 to 2 removes A to give [B, C], then inserts at 2 to give [B, C, A]. The new
     * order is then saved.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // A drop back onto the same row changes nothing, so the preferences write is skipped.
            if (from != to) {
                ArticleRef item = playlistAdapter.getItem(from);
                playlistAdapter.remove(item);
                playlistAdapter.insert(item, to);
                savePlaylist();
            }
        }
    };
    /**
     * Called when the delete view on a row is clicked; takes the article out of the adapter and
     * the stored playlist, clears everything when it was the last one, drops its stats from the
     * total, and stops playback if it was the article being spoken.
     */
    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            // Any exception raised by a step below ends the removal at that step without reaching
            // the drag-sort list.
            try {
                // The item is fetched before removal, because after the adapter drops it the index
                // no longer refers to it.
                ArticleRef item = playlistAdapter.getItem(which);
                playlistAdapter.remove(item);
                ArticleUtils.removeFromPlaylist(item.urlId, PlaylistActivity.this);
                //check if playlist is empty
                if (playlistAdapter.isEmpty()) {
                    // clearPlaylist also wipes the saved playlist, hides the delete-all action,
                    // stops speech and removes the service notification.
                    clearPlaylist();
                }
                // progressByUrl is filled by LoadPlaylistStatsTask. Until that finishes the map is
                // empty, and the total is not recomputed here.
                if (progressByUrl != null && !progressByUrl.isEmpty()) {
                    // The removed article's entry leaves the map, so the total is recomputed over
                    // the remaining articles only.
                    progressByUrl.remove(item.urlId);
                    remainTimeText.setText(ReadingTimeCalculator.formatMinutes(ReadingTimeCalculator
                            .totalReadingTime(progressByUrl)));
                }
                // handle delete of currently playing playlist item
                PlaylistService service = PlaylistService.getInstance();
                // Compared by urlId; stopping speech and nulling currentItem keeps the footer and
                // resumePlayback from acting on an article that is no longer listed.
                if (service != null && service.currentItem != null && item.urlId.equals(service.currentItem.urlId)) {
                    stopPlayback();
                    service.currentItem = null;
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * urlId of the article last handed to the service, or empty when none; getView highlights that
     * row and playItem uses it to tell a tap on a new article from a tap on the playing one.
     */
    public String playingUrlId = "";
    /**
     * True while LoadPlaylistStatsTask runs; getView animates the progress texts of rows drawn
     * during that time.
     */
    boolean loadingPlaylistData = false;
    /**
     * Set when no activity handles CHECK_TTS_DATA or the check fails; while it is set a tap offers
     * the voice-data installer instead of playing.
     */
    boolean ttsUnavailable = false;
    TtsEngine tts = null;
    int selectedIndex = -1;
    /**
     * Tracks whether bindService has connected, so unbindPlaybackService unbinds only once.
     */
    public boolean serviceBound = false;
    // Service Connection class
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The service returns a PlaylistBinder, which hands out the running PlaylistService;
            // attaching the activity routes the service's PlaylistListener callbacks here.
            PlaylistService.PlaylistBinder binder = (PlaylistService.PlaylistBinder) iBinder;
            PlaylistService service = binder.getService();
            if (service != null) {
                service.attachActivity(PlaylistActivity.this);
            }
            // The flag is set even when getService returns null, because the binding itself exists
            // and must still be released.
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service connection is lost unexpectedly; clearing
            // the flag keeps a later unbindService from being attempted on a dead binding.
            serviceBound = false;
        }
    };


    // onClick Listener for PlaylistItem
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PlaylistService service = PlaylistService.getInstance();
            if (ttsUnavailable) {
                Intent ttsValidatorIntent = new Intent();
                ttsValidatorIntent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
                PackageManager packManager = getPackageManager();
                // resolveActivity returns null when no installed app handles the install intent,
                // in which case only a toast is shown and the flag stays set.
                ResolveInfo resolvedInfo = packManager.resolveActivity(ttsValidatorIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolvedInfo == null) {
                    Toast.makeText(PlaylistActivity.this, R.string.tts_voice_availabilityerror, Toast.LENGTH_LONG).show();
                } else {
                    startActivity(ttsValidatorIntent);
                    // Cleared once the installer is launched, so the next tap goes on to play.
                    ttsUnavailable = false;
                }
            } else if (service != null) {   // if service is running
                playItem(position, service);
            } else {
                // The position is passed to the service as an extra and comes back in
                // onPlaylistServiceReady, which plays that row; the dialog is indeterminate and
                // cancelable.
                startPlaylistService(position);
                loadingDialog = ProgressDialog.show(PlaylistActivity.this, "", getString(R.string.load_progress), true, true);
            }
        }
    }


    /**
     * Runs in this order: wipe the stored playlist, empty the adapter and show the empty view,
     * hide delete-all, clear the total time, stop speech and hide the footer, then remove the
     * service notification.
     */
    private void clearPlaylist() {
        // Putting null for the key removes it from the preferences, so loadPlaylist finds no saved
        // playlist afterwards.
        clearSavedPlaylist();
        Toast.makeText(PlaylistActivity.this, R.string.playlist_cleared_message, Toast.LENGTH_SHORT).show();
        playlistAdapter.clear();
        playlistAdapter.notifyDataSetChanged();
        showEmptyView();
        if (optionsMenu != null) {
            MenuItem delAll = optionsMenu.findItem(R.id.ic_action_delete_playlist); // remove delete all button
            delAll.setVisible(false);
        }
        if (remainTimeText != null) {
            remainTimeText.setText(""); // remove total time
        }
        stopPlayback();
        PlaylistService service = PlaylistService.getInstance();
        if (service != null) {
            service.removeNotification();
        }
    }

    /**
     * Used when the service has a current item but is not speaking: the footer is shown and its
     * button is switched to the play icon.
     */
    private void showPlayIcon() {
        PlaylistService service = PlaylistService.getInstance();
        if (service != null) {
            showFooter(service);
            // update playbutton to "play"
            ImageView playButton = (ImageView) findViewById(R.id.playPauseImage);
            Resources.Theme theme = getTheme();
            // obtainStyledAttributes with an explicit style reads the attribute from that style
            // rather than the current theme, so the icon follows darkTheme; getResourceId returns
            // 0 when the attribute is missing.
            TypedArray ta = theme.obtainStyledAttributes((darkTheme) ? R.style.Theme_Ps_dark
                    : R.style.Theme_Ps_Light, new int[]{R.attr.ic_action_play});
            int playIcResourceId = ta.getResourceId(0, 0);
            // TypedArray instances are pooled and must be recycled once read.
            ta.recycle();
            Drawable playImage = getResources().getDrawable(playIcResourceId);
            playButton.setImageDrawable(playImage);
            // The tag is what the footer click listener reads to decide whether a tap resumes or
            // stops speech.
            playButton.setTag("play");
        }
    }


    private void trackScreen(String screen) {
        ((CyraTixApplication) getApplication()).getTracker(
                CyraTixApplication.TrackerId.APP_TRACKER);
    }


    /**
     * Reveals the empty-state image, message, separator and extra text, then registers the message
     * view with the list so the list shows it instead of rows while the adapter is empty.
     */
    private void showEmptyView() {
        TextView emptyView = (TextView) findViewById(android.R.id.empty);
        LinearLayout emptyMsgLayout = (LinearLayout) findViewById(R.id.playlistEmptyLayout);
        emptyMsgLayout.setVisibility(View.VISIBLE);
        // setPadding takes pixels and setTextSize(float) takes scaled pixels.
        emptyView.setPadding(0, 25, 0, 0);
        emptyView.setTextSize(18);
        emptyView.setText(R.string.playlist_empty_message);
        emptyView.setTypeface(FontCache.getTypeface(this, 3));
        TextView seperateLine = (TextView) findViewById(R.id.playlistSeperatorline);
        seperateLine.setVisibility(View.VISIBLE);
        TextView moreInfo = (TextView) findViewById(R.id.playlistMoreInfoText);
        moreInfo.setVisibility(View.VISIBLE);
        moreInfo.setText(R.string.playlist_empty_additional_message);
        ImageView imageView = (ImageView) findViewById(R.id.playlistEmptyImage);
        imageView.setVisibility(View.VISIBLE);
        listView.setEmptyView(emptyView);
    }


    /**
     * With no service it only runs the TTS data check; with an engine not yet initialised it shows
     * a snackbar. Otherwise a tap on another article, or on the current one while it is silent,
     * restores saved progress and plays, and a tap on the article being spoken opens its page.
     */
    private void playItem(int index, PlaylistService service) {
        if (service != null) {
            service.attachActivity(PlaylistActivity.this);
            if (service.ttsState == TtsInitState.INIALIZED) {
                ArticleRef item = playlistAdapter.getItem(index);
                // if user taps on different article
                if (!playingUrlId.equals(item.urlId) ||
                        (playingUrlId.equals(item.urlId)
                                && service.getTts() != null
                                && !service.getTts().isSpeaking())) {
                    // Reset first, so an article with no stats entry starts with an empty bar.
                    listenProgress.setProgress(0);
                    if (progressByUrl != null && !progressByUrl.isEmpty()) {
                        ArticleStats stats = progressByUrl.get(item.urlId);
                        if (stats != null) {
                            List<String> playlistParagraphs = stats.getParagraphs();
                            Integer speechProgress = ArticleUtils.getSpeechProgress(PlaylistActivity.this, item.urlId, false);
                            // A stored progress of 1000 is replaced by 0 and written back, so
                            // playback starts from the first paragraph.
                            if (speechProgress.intValue() == 1000) {
                                speechProgress = 0;
                                ArticleUtils.saveSpeechProgress(PlaylistActivity.this, speechProgress, item.urlId);
                            }
                            // Applied only when the saved index is inside the article; for 12
                            // paragraphs and a saved index of 5, time left is computed from
                            // paragraph 5 on and the bar set from 5 of 12, while an index of 12 or
                            // more leaves the stats and the bar at 0.
                            if (speechProgress < playlistParagraphs.size()) {
                                stats.setParagraphIndex(speechProgress); // set the paraIndex of the stat
                                double timeLeft = ReadingTimeCalculator.calculateReadingTime(playlistParagraphs, speechProgress,
                                        ReadingTimeCalculator.getWordsPerPageIndex(ArticleUtils.getSpeechRate(PlaylistActivity.this)));
                                stats.setTimeLeft(timeLeft);
                                item.setParagraphIndex(speechProgress);
                                listenProgress.setProgress(ArticleUtils.computeReadPercent(speechProgress, playlistParagraphs));
                            }
                        }
                    }
                    // Playback needs the article's stored file; when it is missing only a toast
                    // appears and playingUrlId keeps its old value.
                    if (StorageFiles.getArticleFile(item.urlId, StorageFiles.getStorageLocation(getApplicationContext()), getApplicationContext()) != null) {
                        service.playItem(item);
                        showFooter(service);
                        playingUrlId = item.urlId;
                        // Redraws the rows so the newly playing title takes the playing colour and
                        // the previous one loses it.
                        playlistAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(PlaylistActivity.this, R.string.tts_file_not_available, Toast.LENGTH_SHORT).show();
                    }
                    // finally if clicked on playing item
                } else if (playingUrlId.equals(item.urlId) && service.getTts() != null && !ttsUnavailable) {
                    openPageDisplay(item);
                }
            } else {
                // The snackbar needs a view to anchor to, so it is skipped when the list has not
                // been created.
                if (listView != null) {
                    Snackbar snackbar =
                            Snackbar.make(listView, getString(R.string.tts_init_delay_error), Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
            }
        } else {
            checkTtsData();
        }
    }


    /**
     * Stops speech through the running instance, if any, and always hides the footer.
     */
    private void stopPlayback() {
        PlaylistService service = PlaylistService.getInstance();
        if (service != null) {
            service.stopSpeech();
        }
        hideFooter();
    }


    /**
     * Launches the engine's voice-data check when some activity handles it; onActivityResult then
     * resumes playback or marks TTS unavailable. With no handler, TTS is marked unavailable at
     * once.
     */
    private void checkTtsData() {
        Intent checkTTSIntent = new Intent();
        checkTTSIntent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");

        PackageManager pm = getPackageManager();
        ResolveInfo ri = pm.resolveActivity(checkTTSIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (ri == null) {
            Toast.makeText(this, R.string.tts_availabilityerror, Toast.LENGTH_LONG).show();
            ttsUnavailable = true;
        } else {
            startActivityForResult(checkTTSIntent, ttsCheckRequest);
        }
    }

    private void clearSavedPlaylist() {
        SharedPreferences settings = getSharedPreferences("readingpagesps", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("playlistpref", null);
        // commit writes synchronously, so the cleared value is on disk before the UI is reset.
        editor.commit();
    }

    /**
     * Reached from playItem only with a running service. The page opens only when the service has
     * paragraphs loaded, and passes the paragraph currently being spoken, or an empty string when
     * the service's index is out of range.
     */
    private void openPageDisplay(ArticleRef item) {
        PlaylistService service = PlaylistService.getInstance();
        List<String> playlistParagraphs = service.paragraphs;
        String currentPara = "";
        if (playlistParagraphs != null && playlistParagraphs.isEmpty() == false) {
            // Guards against an index left at -1 or past the end, for example after the last
            // paragraph.
            int paraIndex = service.paragraphIndex;
            if (paraIndex >= 0 && paraIndex < playlistParagraphs.size())
                currentPara = playlistParagraphs.get(paraIndex);
            Intent intent = new Intent(this, PageDisplayActivity.class);
            // open article page and let user select
            intent.putExtra("folderId", Long.toString(1));
            intent.putExtra("url", item.url);
            intent.putExtra("urlid", item.urlId);
            intent.putExtra("urlTitle", item.title);
            intent.putExtra("isplaylist", true);
            intent.putExtra("playlistCurrntParaTxt", currentPara);
            intent.putExtra("read", item.read);
            intent.putExtra("readtime", item.readTime);
            startActivity(intent);
        }
    }

    /**
     * Layout that the BottomNavActivity base inflates for this screen.
     */
    @Override
    public int getLayoutResId() {
        return R.layout.playlist;
    }

    /**
     * Bottom navigation entry highlighted while this screen is shown.
     */
    @Override
    protected int getSelectedItemId() {
        return R.id.playlist_nav;
    }

    /**
     * A status of SUCCESS starts playback at the tapped position. The loading dialog is dismissed for
     * every status, so a failed start does not leave it on screen.
     */
    @Override
    public void onPlaylistServiceReady(int status, int position) {
        // A status of TextToSpeech.SUCCESS means the engine started; playItem receives the
        // instance the service registered, and with a null instance it falls back to the TTS data
        // check.
        if (status == TextToSpeech.SUCCESS) {
            playItem(position, PlaylistService.getInstance());
            updatePlayPauseButton(false);
        }
        Dialog dialog = loadingDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private boolean isOnline() {
        return ArticleUtils.isNetworkAvailable(getApplicationContext());
    }


    /**
     * Used when no service instance was seen at tap time; the service is started in the foreground
     * and bound so its connection can attach this activity. If an instance has appeared meanwhile,
     * only its current state is shown.
     */
    private void startPlaylistService(int position) {
        ArticleRef item = playlistAdapter.getItem(position);
        PlaylistService service = PlaylistService.getInstance();
        if (service == null) {
            // create the service
            Intent intent = new Intent(PlaylistActivity.this, PlaylistService.class);
            intent.putExtra("title", item.title);
            intent.putExtra("domain", item.domain);
            // Returned later to onPlaylistServiceReady so the tapped row is the one that plays.
            intent.putExtra("position", position);
            startForegroundService(intent);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            resumePlayback(service);
        }
    }


    /**
     * Repositions the premium card only when it is visible: directly above the footer with a 1dp
     * gap, or pinned to the bottom with a 40dp margin. Pixel values are truncated, so at density
     * 2.0 the margins are 2 and 80 pixels and at 1.5 they are 1 and 60.
     */
    private void adjustPremiumCard(RelativeLayout footer, boolean footerVis) {
        LinearLayout premiumCard = (LinearLayout) findViewById(R.id.playlistPremiumCard);
        if (premiumCard == null || premiumCard.getVisibility() != View.VISIBLE) return;

        if (footerVis) {
            // Position premium card directly above the footer
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) premiumCard.getLayoutParams();
            // The opposite rule is removed first, because ALIGN_PARENT_BOTTOM and ABOVE together
            // would pull the card to both positions.
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ABOVE, footer.getId());
            // 1dp gap above the footer
            int gap = (int) (1 * getResources().getDisplayMetrics().density);
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, gap);
            premiumCard.setLayoutParams(params);
        } else {
            // Anchor premium card to the bottom with a 40dp margin
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) premiumCard.getLayoutParams();
            params.removeRule(RelativeLayout.ABOVE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            int navHeight = (int) (40 * getResources().getDisplayMetrics().density);
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, navHeight);
            premiumCard.setLayoutParams(params);
        }
    }

    /**
     * Restores the default footer title, hides the footer and re-anchors the premium card to the
     * bottom; each view is looked up with a null check.
     */
    public void hideFooter() {

        TextView playTitleView = (TextView) findViewById(R.id.playlistFooterTitle);
        if (playTitleView != null)
            playTitleView.setText(R.string.playlist_footer_title);

        RelativeLayout footer = (RelativeLayout) findViewById(R.id.playlist_footer);
        if (footer != null) {
            footer.setVisibility(View.GONE);
            adjustPremiumCard(footer, false);
        }
    }

    /**
     * Rebuilds the playlist array from the adapter's current order and stores it under the
     * playlistjson key of the existing JSON object, so other keys in that object are kept.
     */
    public void savePlaylist() {
        // collect the playlist items in their current order
        List<ArticleRef> articles = new ArrayList<ArticleRef>();
        int count = playlistAdapter.getCount();
        for (int i = 0; i < count; i++) {
            articles.add( playlistAdapter.getItem(i));
        }
        SharedPreferences settings = getSharedPreferences("readingpagesps", MODE_PRIVATE);
        // The same preference key that clearSavedPlaylist nulls and onCreate's loadPlaylist reads
        // from.
        String playlistJsonString = settings.getString("playlistpref", null);
        try {
            JSONObject jsonSetting;
            if (playlistJsonString == null) { // there is no saved data
                jsonSetting = new JSONObject();
            } else {
                // A stored string that is not valid JSON makes this throw, and the catch below
                // ends the save without writing.
                jsonSetting = new JSONObject(playlistJsonString);
            }
            JSONArray playlist = new JSONArray();
            for (ArticleRef p : articles) {
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("url", p.url);
                    jsonObj.put("domain", p.domain);
                    jsonObj.put("title", p.title);
                    jsonObj.put("urlid", p.urlId);
                    jsonObj.put("userid", p.userId);
                    jsonObj.put("date", p.date);
                    jsonObj.put("imageUrl", p.imageUrl);
                    jsonObj.put("read", p.read);
                    jsonObj.put("readTime", p.readTime);
                    jsonObj.put("folderId", p.folderId);
                    // An item whose fields fail to serialise is left out of the array, while the
                    // others are still saved.
                    playlist.put(jsonObj);
                } catch (Exception e) {
                }
            }
            jsonSetting.put("playlistjson", playlist);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("playlistpref", jsonSetting.toString());
            editor.commit();
        } catch (JSONException e) {
        }
    }

    /**
     * Does nothing when the service has no current item; otherwise shows the footer with the play
     * icon when speech is stopped, or the footer as set by setupFooter while speaking.
     */
    public void resumePlayback(PlaylistService service) {
        if (service.currentItem != null) {
            if (service.speaking == false) {
                showPlayIcon();
            } else if (service.speaking) {
                showFooter(service);
            }
        }
    }

    /**
     * Resolves the play or pause icon on the calling thread, then sets it and its tag on the main
     * thread, so service callbacks on any thread can use it. Paused shows the play icon tagged
     * play; not paused shows the pause icon tagged pause.
     */
    public void updatePlayPauseButton(boolean paused) {

        int iconAttr = R.attr.ic_action_play;

        String nightColors = null;
        nightColors = ArticleUtils.getNightModeJson(PlaylistActivity.this, Context.MODE_PRIVATE);
        // This local shadows the darkTheme field and is re-read from the stored night-mode setting
        // on every call.
        boolean darkTheme = false;
        if (nightColors != null) darkTheme = true;

        String label;
        if (!paused) {
            iconAttr = R.attr.ic_action_pause;
            label = "pause";
        } else {
            label = "play";
        }
        int themeId = darkTheme ? R.style.Theme_Ps_dark : R.style.Theme_Ps_Light;
        Resources.Theme theme = getTheme();
        TypedArray ta = theme.obtainStyledAttributes(themeId,
                new int[]{iconAttr});
        int resouceId = ta.getResourceId(0, 0);
        ta.recycle();
        Drawable drawable = getResources().getDrawable(resouceId);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (playPauseImage != null) {
                    playPauseImage.setImageDrawable(drawable);
                    playPauseImage.setTag(label);
                }
            }
        });
    }


    /**
     * Fills the footer from the service's current item, slides it in only when it was gone, sets
     * the progress bar from the service's paragraph position, and moves the premium card above it.
     */
    public void showFooter(final PlaylistService service) {

        final RelativeLayout footer = (RelativeLayout) findViewById(R.id.playlist_footer);
        TextView footerTitle = (TextView) findViewById(R.id.playlistFooterTitle);
    /* set custom font */
        footerTitle.setTypeface(FontCache.getTypeface(this, 3));
        // setupFooter also rebinds the play/pause and next listeners to this service each time the
        // footer is shown.
        setupFooter(service);
        if (footer.getVisibility() == View.GONE) {
            slideToTop(footer);
        }

        footer.setVisibility(View.VISIBLE);
        // Progress comes from the service's own paragraph index and list, not from progressByUrl.
        listenProgress.setProgress(ArticleUtils.computeReadPercent(
                service.paragraphIndex, service.paragraphs));
        adjustPremiumCard(footer, true);
    }

    /**
     * Unbinding an unbound connection throws, so the call is guarded by serviceBound and skipped
     * when no service instance exists.
     */
    public void unbindPlaybackService() {
        if (PlaylistService.getInstance() != null) {
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }
    }

    /**
     * The article's time left, when it has stats, is reset to 0 and its paragraph index updated
     * before the total is recomputed. The view updates run on the main thread.
     */
    @Override
    public void updateProgress(String articleId, int percentage, int paraIndex) {
        ArticleStats stats = null;
        // While progressByUrl is still empty nothing is updated, not even the progress bar.
        if (progressByUrl != null && !progressByUrl.isEmpty()) {
            stats = progressByUrl.get(articleId);
            if (stats != null) {
                stats.setTimeLeft(0);
                stats.setParagraphIndex(paraIndex);
            }
            // The total is computed on the calling thread; only the view updates are posted to the
            // main thread.
            final String totalText = ReadingTimeCalculator.formatMinutes(ReadingTimeCalculator
                    .totalReadingTime(progressByUrl));
            runOnUiThread(new Runnable() {
                public void run() {
                    if (remainTimeText != null) {
                        remainTimeText.setText(totalText);
                    }
                    playlistAdapter.notifyDataSetChanged();
                    listenProgress.setProgress(percentage);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than CHECK_VOICE_DATA_PASS marks TTS unavailable, so the next tap
        // offers the voice-data installer.
        if (requestCode == ttsCheckRequest) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // all good
                PlaylistService service = PlaylistService.getInstance();
                // After a passing check a running service's state is shown again in the footer.
                if (service != null) resumePlayback(service);
                ttsUnavailable = false;

            } else {
                ttsUnavailable = true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen in a new task instead of finishing this activity.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }

    /**
     * The premium card is hidden in landscape. In portrait it is shown again to non-premium users
     * and anchored above the footer when the footer is visible.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only visibility is toggled here; the card's anchoring is handled by adjustPremiumCard.
        LinearLayout premiumCard = (LinearLayout) findViewById(R.id.playlistPremiumCard);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            premiumCard.setVisibility(View.GONE);
        } else if (!PremiumManager.isPremium(this)) {
            premiumCard.setVisibility(View.VISIBLE);
            RelativeLayout footer = (RelativeLayout) findViewById(R.id.playlist_footer);
            if (footer != null && footer.getVisibility() == View.VISIBLE) {
                adjustPremiumCard(footer, true);
            }
        }
    }

    /**
     * Picks the theme, builds the toolbar and list, and sets up premium, drag-sort, progress and
     * TTS only as the playlist contents and premium status require.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate, since a theme must be set before any views
        // are inflated.
        String nightColors = null;
        nightColors = ArticleUtils.getNightModeJson(getApplicationContext(), Context.MODE_PRIVATE);
        if (nightColors == null) {
            darkTheme = false;
            setTheme(R.style.Theme_playlist);
        } else {
            darkTheme = true;
            setTheme(R.style.Theme_playlist_dark);
        }
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        if (!darkTheme) {
            // Removing the outline provider drops the app bar's elevation shadow in the light
            // theme.
            findViewById(R.id.playlist_appbar).setOutlineProvider(null);
        }
        AppBarLayout appBar = (AppBarLayout) findViewById(R.id.playlist_appbar);

        inflater =
                (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PlaylistService service = PlaylistService.getInstance();
        // A service still playing from an earlier visit supplies playingUrlId, so the playing row
        // is highlighted on re-creation.
        if (service != null && service.currentItem != null) {
            playingUrlId = service.currentItem.urlId;
        }
        playlistItems = ArticleUtils.loadPlaylist(getApplicationContext());

        listView = (DragSortListView) findViewById(R.id.playlistview);
        // Rows are inflated by the adapter's own getView, using the inflater obtained above.
        playlistAdapter = new PlaylistAdapter(this, R.layout.playlistdata, R.layout.playlist, playlistItems);
        listView.setAdapter(playlistAdapter);
        remainTimeText = (TextView) findViewById(R.id.total_remain_time);
        remainTimeText.setText("");

        // --- premium card in playlist screen ---
        if (PremiumManager.isPremium(this)) {
            LinearLayout premiumCard = findViewById(R.id.playlistPremiumCard);
            if (premiumCard != null) premiumCard.setVisibility(View.GONE);
        } else {
            Button playlistUpgradeBtn = (Button) findViewById(R.id.plistUpgradeButton);
            playlistUpgradeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PlaylistActivity.this, PremiumActivity.class);
                    startActivity(intent);
                }
            });
        }

        // With nothing loaded no drag, remove or click listeners are attached and no TTS check
        // runs.
        if (playlistItems == null || playlistItems.isEmpty()) {
            showEmptyView();
        } else {
            // Stats are built off the main thread; rows drawn before it finishes show no progress
            // texts.
            new LoadPlaylistStatsTask().execute();
            listView.setDropListener(dropListener);
            listView.setRemoveListener(removeListener);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Rows are dragged by their top layout after a long press and removed by clicking
            // their delete view; the drop and remove listeners above apply the change to the
            // adapter.
            DragSortController fvm = new DragSortController(listView);
            fvm.setDragHandleId(R.id.playlistDataToplayout);
            fvm.setClickRemoveId(R.id.delete_view);
            fvm.setRemoveEnabled(true);
            fvm.setSortEnabled(true);
            fvm.setDragInitMode(DragSortController.ON_LONG_PRESS);
            fvm.setBackgroundColor(android.R.color.transparent);
            fvm.setRemoveMode(DragSortController.CLICK_REMOVE);
            listView.setFloatViewManager(fvm);
            listView.setOnTouchListener(fvm);
            listView.setDragEnabled(true);
            listView.setOnItemClickListener(new ItemClickListener());
            progressBar = (ProgressBar) findViewById(R.id.listen_progress_playlist);
            listenProgress = new ListenProgressController(progressBar, 1500L);
            if (service != null) {
                service.attachActivity(PlaylistActivity.this);
            }
            // Checking voice data up front sets ttsUnavailable before the first tap when data is
            // missing.
            checkTtsData();
        }
        trackScreen(screenName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.playlist_activity_actions, menu);
        // Kept so clearPlaylist can hide delete-all later; when the playlist is already empty the
        // action is hidden now.
        optionsMenu = menu;
        if (playlistAdapter == null || playlistAdapter.isEmpty()) {
            MenuItem delAll = menu.findItem(R.id.ic_action_delete_playlist);
            delAll.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onDestroy() {
        // Releases the binding made by startPlaylistService before the activity goes away.
        unbindPlaybackService();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            // The parent activity receives a customCall extra with the up intent.
            upIntent.putExtra("customCall", true);
            NavUtils.navigateUpTo(this, upIntent);
            return true;
        }
        // respond to menu item selection
        if (id == R.id.ic_action_delete_playlist) {
            // Asks for confirmation before clearing; the positive button runs clearPlaylist and
            // both buttons dismiss the dialog.
            if (playlistAdapter != null && !playlistAdapter.isEmpty()) {
        /* create dialog to ask user for conformation of deleting playlist */
                MaterialDialog.Builder promptDialog = new MaterialDialog.Builder(this)
                        .content(R.string.playlist_cleardialog_message)
                        .positiveText(R.string.playlist_cleardialog_ok)
                        .negativeText(R.string.playlist_cleardialog_cancel)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                clearPlaylist();
                                dialog.dismiss();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dialog.dismiss();
                            }
                        });
        /* check for night mode */
                String nightColors = null;
                nightColors = ArticleUtils.getNightModeJson(this, Context.MODE_PRIVATE);
                // The dialog follows the same stored night-mode setting as the rest of the screen.
                if (nightColors != null) promptDialog.theme(Theme.DARK);
                MaterialDialog dialog = promptDialog.build();
                dialog.show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Loads the reading statistics of the playlist items in the background.
     */

    class LoadPlaylistStatsTask extends AsyncTask<Void, Integer, String> {
        String tag = this.getClass().getSimpleName();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

            if (playlistItems != null && !playlistItems.isEmpty()) {
                // Set on the worker thread and read by getView on the main thread, where it turns
                // on the progress-text animation.
                loadingPlaylistData = true;
                // The map is swapped in one assignment, so readers see either the old empty map or
                // the complete new one.
                progressByUrl = ReadingTimeCalculator.buildArticleStats(PlaylistActivity.this, playlistItems);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (playlistAdapter != null) {
                // When the task found no items the map is still the initial empty one and the
                // total text is left blank.
                if (!progressByUrl.isEmpty()) {
                    remainTimeText.setText(ReadingTimeCalculator.formatMinutes(ReadingTimeCalculator
                            .totalReadingTime(progressByUrl)));
                }
                playlistAdapter.notifyDataSetChanged();
                // Cleared only after the redraw is requested, so rows drawn in that pass still
                // animate.
                loadingPlaylistData = false;
            }
        }
    }

    /**
     * Caches each row's child views, looked up lazily on first access; an instance is stored as
     * the row view's tag so recycled rows skip findViewById.
     */
    class PlaylistItemHolder {
        private TextView titleText = null;
        private TextView domainText = null;
        private TextView urlText = null;
        private TextView urlIdText = null;
        private TextView userIdText = null;
        private ImageView asyncImage = null;
        private TextView timeProgressText = null;
        private TextView paraProgressText = null;
        private View itemView;

        public PlaylistItemHolder(View view) {
            this.itemView = view;
        }

        public ImageView getAsyncImage() {
            if (asyncImage == null) {
                asyncImage = (ImageView) itemView.findViewById(R.id.async_image);
            }
            return asyncImage;
        }

        public TextView getTimeProgressText() {
            if (timeProgressText == null) {
                timeProgressText = (TextView) itemView.findViewById(R.id.timeProgressText);
            }
            return timeProgressText;
        }

        public TextView getParaProgressText() {
            if (paraProgressText == null) {
                paraProgressText = (TextView) itemView.findViewById(R.id.paraProgressText);
            }
            return paraProgressText;
        }

        public TextView getDomainText() {
            if (domainText == null) {
                domainText = (TextView) itemView.findViewById(R.id.playDomain);
            }
            return domainText;
        }

        public TextView getTitleText() {
            if (titleText == null) {
                titleText = (TextView) itemView.findViewById(R.id.playTitle);
            }
            return titleText;
        }

        public TextView getUrlText() {
            if (urlText == null) {
                urlText = (TextView) itemView.findViewById(R.id.playUrl);
            }
            return urlText;
        }

        public TextView getUrlIdText() {
            if (urlIdText == null) {
                urlIdText = (TextView) itemView.findViewById(R.id.playUrlId);
            }
            return urlIdText;
        }

        public TextView getUserIdText() {
            if (userIdText == null) {
                userIdText = (TextView) itemView.findViewById(R.id.playUserId);
            }
            return userIdText;
        }

        @Override
        public String toString() {
            return titleText + " " + urlText + " " + domainText;
        }
    }

    /**
     * Draws each playlist row from its ArticleRef, marking the playing article and adding
     * paragraph and time progress when stats exist for it.
     */
    public class PlaylistAdapter extends ArrayAdapter<ArticleRef> {
        private Context context;

        public PlaylistAdapter(Context context, int resource, int textViewResourceId, List<ArticleRef> objects) {
            super(context, resource, objects);
            this.context = context;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            PlaylistItemHolder itemHolder = null;
            // A recycled convertView already carries its holder in the tag; only new rows are
            // inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.playlistdata, parent, false);
                itemHolder = new PlaylistItemHolder(view);
                view.setTag(itemHolder);
            } else {
                itemHolder = (PlaylistItemHolder) view.getTag();
            }
            ArticleRef item = getItem(position);
            if (item == null) return view;

            TextView urlText = itemHolder.getUrlText();
            urlText.setText(item.url);
            urlText.setTextColor(Color.rgb(25, 25, 112));

            TextView domainText = itemHolder.getDomainText();
            domainText.setText(item.domain);
            int playlistDomainColor = ThemeColors.getThemeColor(
                    PlaylistActivity.this, R.attr.playlistDomainColor);
            domainText.setTextColor(playlistDomainColor);

            // An empty title is replaced by the URL in the ArticleRef itself, so savePlaylist
            // later stores the URL as the title.
            if (StringUtils.isEmpty(item.title)) {
                item.title = item.url;
            }
            TextView title = itemHolder.getTitleText();
            title.setText(item.title);
			/* set custom font to title view */
            title.setTypeface(FontCache.getTypeface(PlaylistActivity.this, 3));
            TextView paraProg = itemHolder.getParaProgressText();
            TextView timeProg = itemHolder.getTimeProgressText();
            // The playing row's title and domain take the playing colour; other rows get the
            // themed title colour, their domain keeping the colour set above.
            if (playingUrlId.equals(item.urlId)) {
                title.setTextColor(ContextCompat.getColor(PlaylistActivity.this, R.color.playing_text_color));
                domainText.setTextColor(getResources().getColor(R.color.playing_text_color));
            } else {
                title.setTextColor(ThemeColors.getThemeColor(PlaylistActivity.this, R.attr.playlist_footer_title));
            }
            TextView urlIdText = itemHolder.getUrlIdText();
            if (item.urlId != null) urlIdText.setText(item.urlId);
            if (item.userId != null) {
                TextView userIdText = itemHolder.getUserIdText();
                userIdText.setText(item.userId);
            }
            // call image thumbnail creator;
            ImageView imageview = itemHolder.getAsyncImage();
            // Loads the stored image when present, otherwise the remote one when online, and hides
            // the view when neither exists.
            loadThumbnail(imageview, item.imageUrl, item.urlId, R.dimen.thumbnail_playlist);

            int timeParaColor = ThemeColors.getThemeColor(PlaylistActivity.this, R.attr.play_time_para_color);
            paraProg.setTextColor(timeParaColor);
            timeProg.setTextColor(timeParaColor);
            // Set progress indicators
            if (progressByUrl != null && !progressByUrl.isEmpty()) {

                ArticleStats stats = progressByUrl.get(item.urlId);
                if (stats != null) {
                    // Shows a one-based paragraph number capped at the count: with 10 paragraphs,
                    // index 3 shows 4 / 10 and index 10 or more shows 10 / 10.
                    int currentPara = stats.getParagraphCount();
                    // paragraph index is zero-based
                    if (stats.getParagraphIndex() < currentPara) {
                        currentPara = stats.getParagraphIndex() + 1;
                    }
                    // if finished show in different color
                    if (ArticleUtils.isSpeechComplete(PlaylistActivity.this, item.urlId)) {
                        int timeProgressFinished = ContextCompat.getColor(PlaylistActivity.this, R.color.playlist_timeprogress_finished);
                        paraProg.setTextColor(timeProgressFinished);
                        timeProg.setTextColor(timeProgressFinished);
                    }
                    paraProg.setText(String.valueOf(currentPara) + " / " + String.valueOf(stats.getParagraphCount()));
                    timeProg.setText(ReadingTimeCalculator.formatTimeLeft(stats.getTimeLeft()));
                    if (loadingPlaylistData) {
                        Animation progressAnimation = AnimationUtils.loadAnimation(PlaylistActivity.this, R.anim.playlist_time_progress_alpha);
                        paraProg.startAnimation(progressAnimation);
                        timeProg.startAnimation(progressAnimation);
                    }
                    paraProg.setVisibility(View.VISIBLE);
                    timeProg.setVisibility(View.VISIBLE);
                }
            }
            return view;
        }

        /**
         * The ids are row positions, which a drag changes, so they are not stable.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

    }

    /**
     * Moves only the progress bar; the row texts and total are refreshed by onParagraphUpdated.
     */
    @Override
    public void onParagraphChanged(String articleId, int progress) {
        listenProgress.setProgress(progress);
    }

    @Override
    public void onParagraphUpdated(final int percentage, int paraIndex, String articleId) {
        String totalText = null;
        // Recomputes the article's time left from its new paragraph index at the current speech
        // rate, then the playlist total; with no stats entry the total text becomes empty.
        ArticleStats stats = progressByUrl.get(articleId);
        if (stats != null) {
            stats.setParagraphIndex(paraIndex);
            List<String> paragraphs = stats.getParagraphs();
            double revalueTime = ReadingTimeCalculator.calculateReadingTime(paragraphs, paraIndex,
                    ReadingTimeCalculator.getWordsPerPageIndex(ArticleUtils.getSpeechRate(PlaylistActivity.this)));
            stats.setTimeLeft(revalueTime);
            progressByUrl.put(articleId, stats);
            totalText = ReadingTimeCalculator
                    .formatMinutes(ReadingTimeCalculator.totalReadingTime(progressByUrl));

        }
        // A final copy is needed for the Runnable, and a null total is shown as an empty string.
        final String shownTotalText = (totalText == null) ? "" : totalText;
        runOnUiThread(new Runnable() {
            public void run() {
                if (remainTimeText != null) {
                    remainTimeText.setText(shownTotalText);
                }
                playlistAdapter.notifyDataSetChanged();
                listenProgress.setProgress(percentage);
            }
        });
    }

    /**
     * Fills the footer title and thumbnail from the service's current item, sets the pause icon,
     * binds the play/pause and next buttons to this service, then corrects the icon from whether
     * the engine is actually speaking.
     */
    public void setupFooter(final PlaylistService service) {
        String title = null;
        ImageView play = (ImageView) findViewById(R.id.plFooterImage);
        final ArticleRef currentItem = service.currentItem;
        if (currentItem != null) {
            title = currentItem.title;
            loadThumbnail(play, currentItem.imageUrl, currentItem.urlId, R.dimen.thumbnail_playlist_play);
        }

        TextView playTitleView = (TextView) findViewById(R.id.playlistFooterTitle);

        if (currentItem != null)
            playTitleView.setText(title);

        playPauseImage = (ImageView) findViewById(R.id.playPauseImage);

        Resources.Theme theme = getTheme();
        TypedArray ta = theme.obtainStyledAttributes((darkTheme) ? R.style.Theme_Ps_dark
                : R.style.Theme_Ps_Light, new int[]{R.attr.ic_action_pause});
        int playIcResourceId = ta.getResourceId(0, 0);
        ta.recycle();
        Drawable playImage = getResources().getDrawable(playIcResourceId);
        playPauseImage.setImageDrawable(playImage);
        playPauseImage.setTag("pause");

        playPauseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag set by updatePlayPauseButton decides the action; when stopSpeech or
                // speakCurrentParagraph returns false the icon is left unchanged.
                if (playPauseImage.getTag().equals("pause")) {
                    if (!service.stopSpeech()) return;
                    updatePlayPauseButton(true);
                } else {
                    if (!service.speakCurrentParagraph()) return;
                    updatePlayPauseButton(false);
                }
            }
        });

        ImageView playNext = (ImageView) findViewById(R.id.playNext);
        playNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping is left to the service; the icon and progress change through its
                // listener callbacks.
                service.skipParagraph();
            }
        });
        // With no TTS engine, or one that is silent, the button shows play.
        if (service.getTts() != null && service.getTts().isSpeaking()) {
            updatePlayPauseButton(false);
        } else {
            updatePlayPauseButton(true);
        }
    }

    /**
     * Slide a view to the top view it from invisible to visible
     */
    public void slideToTop(final View view) {

        Animation slide = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_in_top_display);

        // The fixed duration overrides whatever the animation resource sets.
        slide.setDuration(500);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the finished animation leaves the view in its laid-out position.
                view.clearAnimation();
            }
        });
        view.startAnimation(slide);
        // Made visible right away so the slide is seen while it runs.
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Chooses the thumbnail source in order: the stored image file for the urlId, then the remote
     * imageUrl when online and the URL is neither empty nor "0", else the no-image drawable with
     * the view hidden. Each load is center-cropped to the given dimension resource on both sides
     * with rounded corners.
     */
    public void loadThumbnail(final ImageView asyncImage, final String imageUrl, final String urlId, int dimension) {
        final String imagePath = StorageFiles.getMainImagePath(urlId,
                StorageFiles.getStorageLocation(getApplicationContext()), getApplicationContext());
        RoundedCornersTransform transformation = new RoundedCornersTransform(5, 5);
        if (!StringUtils.isEmpty(imagePath)) {
            asyncImage.setVisibility(View.VISIBLE);
            Picasso.with(this)
                    .load("file://" + imagePath)
                    .resizeDimen(dimension, dimension)
                    .centerCrop()
                    .placeholder(R.drawable.no_image)
                    .transform(transformation)
                    .into(asyncImage);
        } else if (isOnline() && !StringUtils.isEmpty(imageUrl) && !imageUrl.equals("0")) {
            Picasso.with(this)
                    .load(imageUrl)
                    .resizeDimen(dimension, dimension)
                    .centerCrop()
                    .placeholder(R.drawable.no_image)
                    .transform(transformation)
                    .into(asyncImage);
            asyncImage.setVisibility(View.VISIBLE);
        } else {
            Picasso.with(this)
                    .load(R.drawable.no_image)
                    .resizeDimen(dimension, dimension)
                    .centerCrop()
                    .transform(transformation)
                    .into(asyncImage);
            // The view is hidden in this case, so the placeholder load has no visible effect.
            asyncImage.setVisibility(View.GONE);
        }
    }


}
