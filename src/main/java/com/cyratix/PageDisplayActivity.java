/*
 * Shows one article in a PSWebView, either as the live page or as a stored, simplified "text view"
 * file, and reads it aloud paragraph by paragraph with text-to-speech. onCreate picks the source,
 * and every load path builds a new layout and WebView through createWebView. That WebView's chrome
 * client restores the saved scroll position, sends the rendered html back through the HTMLOUT
 * JavaScript bridge into pageHtml, loads highlights and marks the article read. Listening splits
 * pageHtml into .articlepara paragraphs, speaks one at a time and advances in
 * onUtteranceCompleted, where the suppressUtterance and ignoreUtterance flags absorb completions
 * caused by restarts and stops. Font size, font face, night mode and scroll positions all share
 * one JSON string in the readingpagesps preferences. In playlist mode the speech engine and
 * paragraph index are taken over from PlaylistService, and they are handed back to it on leaving.
 */
package com.cyratix;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.cyratix.kindle.KindleBookActivity;
import com.cyratix.kindle.KindleSetupActivity;
import com.cyratix.services.PlaylistService;

import api.ApiClientFactory;
import api.ApiResponse;
import api.SessionManager;
import org.jsoup.Jsoup;
import com.cyratix.ListenProgressController;
import androidx.core.app.NavUtils;
import com.cyratix.PlayPauseListener;
import premium.PremiumManager;
import premium.UpgradeReason;
import androidx.core.content.ContextCompat;
import com.cyratix.HighlightSelector;
import com.cyratix.TtsInitState;
import app.storage.ArticleImages;
import app.storage.ArticleSyncer;
import app.storage.StorageFiles;
import com.cyratix.TtsEngine;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.net.URLDecoder;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Implements the accelerometer listener for tilt autoscroll, the bottom-reached callback from
 * PSWebView, the utterance-completed callback that chains paragraphs, and the playlist's
 * play/pause callback.
 */
public class PageDisplayActivity extends AppCompatActivity implements SensorEventListener, PSWebView.OnBottomReachedListener, TextToSpeech.OnUtteranceCompletedListener, PlayPauseListener {

	/**
	 * Screen name passed to trackScreenView at the end of onCreate.
	 */
	private static String TAG = "ReadingScreen";

	public PSWebView webView;
	/**
	 * Written by the JavaScript bridge once a page reaches full progress, as the document's inner
	 * html wrapped in head tags. It is set to null when leaving, so a later listen request finds
	 * it blank and reports the page as not loaded.
	 */
	public String pageHtml; //processed original html
	WebSettings webSettings; 
	/**
	 * Filled in the background by LoadHighlightsTask and null until then, in which case
	 * applyHighlights does nothing.
	 */
	JSONArray highlightItems;
	/**
	 * Last link followed inside the WebView, recorded by PageClient. When it is not blank it
	 * replaces url for sharing and for opening in another app.
	 */
	String clickedUrl;
	String readTime;
	String urlFolderId;
	ListenProgressController listenProgressController;
	public HighlightSelector selectionHelper;
	Spinner fontFaceSpinner;
	List<String> fontFaces;
	/**
	 * Text of each non-blank .articlepara element with every '|' removed, in page order.
	 */
	List<String> paragraphs;
	/**
	 * Index into paragraphs of the paragraph being spoken. It may equal paragraphs.size() after
	 * the last one, which previousParagraph treats as "finished".
	 */
	int paragraphIndex;
	
	private Menu optionsMenu;

	private String folderId = null;
	String url = null;

	ProgressBar progressBar = null;
	WebChromeClient chromeClient = null;

	private SensorManager sensorManager;
	private Sensor tiltSensor;
	/**
	 * Last accelerometer x and y readings, kept so the next event can measure how far the device
	 * tipped between two readings.
	 */
	private float tiltX, tiltY, previousTiltY, previousTiltX;
	/**
	 * scrollLimit is the number of one-pixel steps in a tilt scroll, and scrollDelay is the number
	 * of milliseconds between steps. Both are replaced from preferences on each tilt.
	 */
	Integer scrollLimit = 150, scrollDelay = 40; // default values
	/**
	 * continuousScroll lifts the step limit. textViewMode means the stored text file is shown
	 * rather than the web page. needsReload forces createWebView to attach the reader controls
	 * even during onCreate's pending load.
	 */
	Boolean continuousScroll = false, scrollSuspended = false, textViewMode = false, needsReload = false;

	String urlId = null;
	String urlTitle = null;
	/**
	 * Read state from the intent. Any value other than 2 makes the first full page load report the
	 * article as read; the field is then set to 2, so the report happens once.
	 */
	Integer readFlag = null;
	/**
	 * False when only the text view file exists offline. onCreateOptionsMenu then switches the
	 * view item and textViewMode to text mode.
	 */
	boolean hasOnlineCopy = true;
	
	/**
	 * Request code for the voice-data check activity, matched in onActivityResult.
	 */
	private int ttsCheckRequest = 0;
	int fontSize = 16;
	String selectedText = "";
	/**
	 * Set before onCreate's first load so that createWebView skips attaching the selection helper
	 * and reader controls that time, unless needsReload is set. createWebView always clears it
	 * again.
	 */
	boolean pendingLoad = false;
	/**
	 * Screen brightness on the 0..255 scale shown by the seek bar. It is never stored below 20
	 * once the user moves the bar.
	 */
	int brightness = 20;
	Window window = null;


	boolean highlightsMode = false;
	
	/**
	 * Footer controls looked up from the current layout by setupListenFooter. They must be looked
	 * up again after each createWebView, because the old layout is discarded.
	 */
	ImageView listenCloseButton = null, listenPreviousButton = null, listenPlayButton = null, listenNextButton = null;
	Button listenSpeedButton = null;
	ProgressBar listenProgressBar = null;
	boolean playlistMode = false;
	String playlistParagraphText = "";
	Document document = null;
	/**
	 * Only INIALIZED lets the listen action start speech. Any other state shows a wait message
	 * unless speech is marked unavailable.
	 */
	private TtsInitState ttsState = TtsInitState.NOT_REQUESTED;
	public View listenFooter = null;
	
	private String fileScheme = "file://";
	
	public TtsEngine tts;

	/**
	 * Main-thread handler that drives scrollRunnable.
	 */
	public Handler handler = new Handler();
	/**
	 * Step counter for the current autoscroll run, compared against scrollLimit.
	 */
	int scrollTicks = 1;
	/**
	 * Set by onBottomReached after load, to end an autoscroll run at the page bottom; cleared when
	 * the run ends.
	 */
	boolean reachedBottom = false;
	/**
	 * Set once the first full load has captured the html. It gates tilt scrolling and bottom
	 * detection.
	 */
	boolean pageLoaded = false;
	/**
	 * True while a scroll run is active, so further tilts do not start a second run.
	 */
	public boolean autoScrolling = false;

	/**
	 * Applies a chosen font to the page body and stores it. The first selection callback is
	 * ignored, which covers the call the spinner makes for its initial selection.
	 */
	public class FontFaceSelectedListener implements AdapterView.OnItemSelectedListener {

		boolean initialized = false;

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) { 

			String fontFace = parent.getItemAtPosition(pos).toString();
			// The list shows "Serif", but the font applied and stored is "Bitter";
			// selectFontSpinnerItem maps it back when restoring the spinner.
			if("Serif".equals(fontFace)) fontFace="Bitter";
			if(initialized) {
				runJavascript("document.body.style.fontFamily='" + fontFace + "';", webView);
				saveFontFace(fontFace);
			}
			else {
				initialized = true;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {				
		} 
	}

	/**
	 * Scrolls the page down one pixel per run and reposts itself every scrollDelay ms. The run
	 * ends once the step count passes scrollLimit, unless continuous scrolling is on and not
	 * suspended, or once the bottom is reached. For example, a limit of 150 and a delay of 40
	 * scroll about 150 pixels over about 6 seconds.
	 */
	public Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			if((scrollTicks <= scrollLimit ||
					(continuousScroll && !scrollSuspended)) && !reachedBottom) {
				webView.scrollBy(0, 1);

				handler.postDelayed(this, scrollDelay);

				autoScrolling = true;
			}
			else {
				// Resets the run state so the next tilt can start a fresh run.
				autoScrolling = false;
				scrollTicks = 1;
				reachedBottom = false;
			}

			scrollTicks++;
		}
	};

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Handles the voice-data check started from onCreate. On a pass it creates the engine, and
	 * only its init callback marks it INIALIZED and ready. On any other result, ttsUnavailable
	 * makes the listen action offer the install screen instead.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==this.ttsCheckRequest) {
			if(resultCode==TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				ttsState = TtsInitState.REQUESTED;
				tts = TtsEngine.create(this, new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						if(status==TextToSpeech.ERROR) {
							ttsState = TtsInitState.ERROR;
							showToast(R.string.tts_initerror, Toast.LENGTH_SHORT);
						}
						else {
							ttsState = TtsInitState.INIALIZED;
							tts.setOnUtteranceCompletedListener(PageDisplayActivity.this);
							ttsReady = true;
						}
					}
				});
			}
			else {
				ttsUnavailable = true;
			}
		}
	}

	/**
	 * Back first closes the display settings panel if it is open, and that is the only path that
	 * keeps the screen. Otherwise it steps back in WebView history, or, with no history, saves the
	 * scroll ratio and pauses the WebView. Every one of those paths then runs onLeaveReader and
	 * the superclass back handler.
	 */
	@Override
	public void onBackPressed() {
		if (selectionHelper != null) {
			selectionHelper.dismiss();
		}

		View displayLayout = findViewById(R.id.readingDisplayLayout);
		if(displayLayout!=null && displayLayout.getVisibility()==View.VISIBLE) {
			slideToBottom(displayLayout);
			return;
		}

		if(webView!=null && webView.copyBackForwardList().getCurrentIndex() > 0) {
			webView.goBack();
		}
		else {
			if(urlId!=null && webView!=null && progressBar!=null &&
					progressBar.getProgress() >= 100) {
				saveScrollPosition(urlId, getScrollRatio(webView));
			}

			pageHtml = null;
			if(webView!=null) webView.onPause();
		}

		onLeaveReader();

		playlistMode = false;
		super.onBackPressed();
	}

	@Override
	public void onBottomReached(View v) {
		if(pageLoaded) reachedBottom = true;
	}

	/**
	 * Returns the scroll offset as a fraction of the content height. For example, scrollY 1200
	 * with top 0 and content height 4000 gives 0.3; restoreScrollPosition multiplies the fraction
	 * back out.
	 */
	public float getScrollRatio (WebView webview) {
		float top  = webview.getTop();
		float viewport = webview.getContentHeight();
		return (webview.getScrollY() - top) / viewport;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {    
		super.onConfigurationChanged(newConfig);     
	}
	
	/**
	 * Sets the theme before super.onCreate, then reads the intent extras and loads the article. It
	 * prefers the stored text view when that preference is on and the file exists, then the live
	 * URL when online, then the offline copy. When no offline copy exists it shows a dialog that
	 * closes the screen. Afterwards it wires the listen footer, adopts the playlist's speech
	 * engine in playlist mode, or else starts the platform voice-data check to create an engine.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		boolean nightMode = false;
		// A stored night-mode value selects the dark theme; null means day.
		if(ArticleUtils.getNightModeJson(getApplicationContext(), Context.MODE_PRIVATE)==null) {
			setTheme(R.style.Theme_WebView_Ps_Light);
		}
		else {
			nightMode = true;
			setTheme(R.style.Theme_WebView_dark_Ps);
		}
		
		// Window features must be requested before super.onCreate and before any content view is
		// set.
		this.supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		
		if(!nightMode) {
			PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean("auto_fullscreen", false);

			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark_article));
			getSupportActionBar().setElevation(2.0F);
		}

		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean tiltUp = sp.getBoolean("autoscroll_tiltup", false);
		Boolean continuousPref = sp.getBoolean("autoscroll_continuous", false);
		// The accelerometer is looked up only when tilt or continuous autoscroll is enabled.
		// onResume and onPause register and unregister under the same preference test.
		if(tiltUp || continuousPref) {
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

			tiltSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (tiltSensor == null) {
				Toast.makeText(this, getString(R.string.autoscroll_nosupport), Toast.LENGTH_SHORT).show();
			}
		}

		url = extras.getString("url");
		folderId = extras.getString("folderId");
		urlFolderId = extras.getString("urlFolderId");
		urlId = extras.getString("urlid");
		urlTitle = extras.getString("urlTitle");
		// getInt returns 0 when the extra is absent, so readFlag is never null here.
		readFlag = extras.getInt("read");
		highlightsMode = extras.getBoolean("ishighlights");
		playlistMode = extras.getBoolean("isplaylist");
		// Paragraph the playlist was speaking. Once the page loads it is searched for, so that the
		// page shows that spot.
		playlistParagraphText = extras.getString("playlistCurrntParaTxt", "");
		readTime = extras.getString("readtime");

		Boolean openTextView = PreferenceManager.getDefaultSharedPreferences(this)

				.getBoolean("open_textview", false);

		boolean hasTextView = false;

		// The existence check runs only when the open-as-text preference is on; otherwise
		// hasTextView stays false.
		if(openTextView) {
			hasTextView = StorageFiles.hasArticle(urlId,
					StorageFiles.getStorageLocation(this),
					this);
		}

		if(openTextView && hasTextView) {
			if(hasTextView) openTextView(urlId, urlTitle);
		}
		else {
			if(isOnline()) {
				// Set before createWebView so the first build skips the reader controls.
				pendingLoad = true;
				webView = createWebView(urlTitle);
				webView.loadUrl(url); 

			}
			else {
				try {
					pendingLoad = true;
					// Throws when neither the saved html nor the text file exists. The return then
					// skips footer and speech setup, and the dialog's OK closes the screen.
					loadOfflineWebView(urlId, urlTitle);
				} catch (Exception e) {

					showOfflineErrorDialog(getString(R.string.noofflinepage_message),
							getString(R.string.noofflinepage_title));
					return;
				}
			}
		}
		// Must run after createWebView has set a layout, because it looks up the footer views in
		// that layout.
		this.setupListenFooter();

		PlaylistService playlistService = PlaylistService.getInstance();
		// Takes over the playlist's engine, completion callbacks and paragraph position, so speech
		// carries on in this screen with the footer showing it as playing.
		if(playlistMode && playlistService!=null) {
			TtsEngine engine = playlistService.getTts();
			if(engine!=null) {
				ttsState = TtsInitState.INIALIZED;
				tts = engine;
				tts.setOnUtteranceCompletedListener(this);
				playlistService.setPlaylistCallback(this);
				suppressUtterance = false;

				int speechProgress = playlistService.paragraphIndex;
				List<String> playlistParagraphs = playlistService.paragraphs;
				if(playlistParagraphs!=null && !playlistParagraphs.isEmpty()) {
					// The playlist's list starts with an extra first entry. The copy drops it, so
					// playlist index 3 (entry, p0, p1, p2) maps to p2, which is local index 2.
					List<String> pList = new ArrayList<>(playlistService.paragraphs);
					pList.remove(0);
					// -1 while the playlist still speaks the title; play and previous then start the first paragraph.
					speechProgress=speechProgress-1;
					// Only an index that lands inside the shortened list is adopted; otherwise
					// paragraphs and paragraphIndex keep their current values.
					if(speechProgress<pList.size()) {
						this.paragraphs = pList; 
						this.paragraphIndex = speechProgress;
					}

					this.prepareListenFooter();
					// false shows the pause icon and tags the button "play", meaning speech is
					// running.
					setListenPlayIcon(false);
					listenProgressController.setProgress(ArticleUtils.computeReadPercent(this.paragraphIndex, this.paragraphs));

					// Skipped when the options menu has not been built yet.
					if(optionsMenu!=null)
						optionsMenu.findItem(R.id.ic_action_tts_listen).setTitle(R.string.tts_stoplisten);
				}
			}
		}

		// With no engine yet, the playlist's engine is reused even outside playlist mode.
		// Otherwise the platform is asked whether voice data is installed, and when no activity
		// answers that check, speech is marked unavailable.
		if(tts==null) {
			if(playlistService!=null && playlistService.getTts() != null) {
				// If the speech engine is shut down when this activity opens, use the playlist engine
				tts = playlistService.getTts();
				ttsState = playlistService.ttsState;
			}
			else {
				Intent checkIntent = new Intent();
				checkIntent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
				ResolveInfo resolveInfo = getPackageManager().resolveActivity(checkIntent, PackageManager.MATCH_DEFAULT_ONLY);
				if(resolveInfo==null) {
					ttsUnavailable = true;
				}
				else {
					startActivityForResult(checkIntent, this.ttsCheckRequest);
				}
			}
		}

		trackScreenView(TAG);
	}
	
	/**
	 * Keeps a reference to the menu, because many paths retitle the listen and view items later
	 * and must check it for null first.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflator = getMenuInflater();
		menuInflator.inflate(R.menu.page_activity_actions, menu);

		super.onCreateOptionsMenu(menu);

		optionsMenu = menu;

		// With only the text file available offline, the view item offers the web view and
		// textViewMode is set to match.
		if(!hasOnlineCopy) {
			optionsMenu.findItem(R.id.ic_action_view).setTitle(
					getString(R.string.text_webview));
			textViewMode = true;
		}

		return true;
	}

	/**
	 * Dispatches the action bar items. Every branch returns true, so no item ever reaches the
	 * superclass handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()) {
		// Up saves the scroll position whenever a WebView exists, without the load check that back
		// uses, and then leaves the reader. Highlights and playlist screens just finish. Otherwise
		// it navigates up to the parent list with the folder id, clearing the activities above it.
		case android.R.id.home:
			// Up navigation from the action bar

			
			if(urlId!=null && webView!=null) {
				saveScrollPosition(urlId, getScrollRatio(webView));
			}

			pageHtml = null;
			if(webView!=null) webView.onPause();
			this.onLeaveReader();
			
			if(highlightsMode || playlistMode) {
				this.finish();
				playlistMode = false;
			}

			else {
				Intent intent = NavUtils.getParentActivityIntent(this);
				if(folderId!=null) intent.putExtra("folderId", folderId);
				intent.putExtra("customCall", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				NavUtils.navigateUpTo(this, intent);
			}

			return true;

		case R.id.ic_action_social_share:
			List<UrlDisplayActivity.PageItem> pages = new ArrayList<>();
			String shareText = null;
			String shareUrl = url;

			// The last followed link, when present, is shared instead of the article URL.
			if(StringUtils.isBlank(clickedUrl)) {
				shareUrl = url;
			}
			else {
				shareUrl = clickedUrl;
			}

			// Only the URL, title and id are filled. The title is the WebView's current title
			// after the user followed a link, and the article title otherwise.
			UrlDisplayActivity.PageItem pg = new UrlDisplayActivity.PageItem(
					shareUrl,
					null,
					StringUtils.isBlank(clickedUrl) ? urlTitle : webView.getTitle(),
					urlId,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					"",
					0,
					"");
			pages.add(pg);
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/*");
			shareText = ArticleUtils.formatUrlListForShare(pages, this);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, ArticleUtils.urlShareSubject(pages, this));
			startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_link_title)));

			return true;

		// Toggles between the web page and the text view. Going to the web stops listening and
		// reloads the URL online, or the saved html offline. Going to text prefers an existing
		// text file; otherwise it extracts one online in the background, or builds one from the
		// saved html offline.
		case R.id.ic_action_view:

			int storageLoc =  StorageFiles.getStorageLocation(this);
			if(this.textViewMode) {
				// stopSpeechIfSpeaking only records progress. stopListening(false) is what
				// silences the engine, and it hides the footer without animation.
				this.stopSpeechIfSpeaking();
				this.stopListening(false);
				optionsMenu.findItem(R.id.ic_action_tts_listen).setTitle(R.string.tts_listen);

				if(isOnline()) {

					webView = createWebView(urlTitle);
					webView.loadUrl(url); 
				}
				else {
					if(StorageFiles.hasHtml(urlId, storageLoc, this)) {
						webView = createWebView(urlTitle);

						File file = StorageFiles.getHtmlFile(urlId, this);
						if(file!=null) {
							webView.loadUrl(fileScheme + file.getPath());
						}
						else {
							showToast(R.string.nointernet_nooffweb, Toast.LENGTH_LONG);
						}
					}
					else {
						showToast(R.string.nointernet_nooffweb, Toast.LENGTH_LONG);
					}
				}

				item.setTitle(getString(R.string.text_textview));
				textViewMode = false;

				return true;
			}
			else {
				// Creates an engine if none exists, so that listening is possible from the text
				// view.
				if(tts == null) this.initTts();
				if(StorageFiles.hasArticle(urlId, storageLoc, this)) {
					openTextView(urlId, urlTitle);
					applyHighlights();

					optionsMenu.findItem(R.id.ic_action_view).setTitle(
							getString(R.string.text_webview));
					return true;
				}
				else {
					if(isOnline()) {
						// Runs the extraction off the main thread. Its onPostExecute loads the
						// saved file and retitles this item, so nothing more happens here.
						new ExtractArticleTask(item).execute(url, urlId);
						return true;
					}
					else {
						if(StorageFiles.hasHtml(urlId, storageLoc, this)) {
							// On failure loadOfflineTextView has already shown a toast, so the
							// highlights and title updates are skipped.
							if(!loadOfflineTextView(urlId, urlTitle, this.url)) return true;
							applyHighlights();

							optionsMenu.findItem(R.id.ic_action_view).setTitle(
									getString(R.string.text_webview));
							return true;
						}
					}
					this.showToast(R.string.nointernet_notextview, Toast.LENGTH_LONG);
					return true;
				}
			}
		case R.id.ic_action_note:
			this.openNoteDialog();
			return true;
		case R.id.ic_action_display_settings:
			// Hides the system bars in immersive mode, then toggles the display settings panel
			// with a slide animation.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN 
					| View.SYSTEM_UI_FLAG_IMMERSIVE
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			View settingsView = findViewById(R.id.readingDisplayLayout);

			if(settingsView.getVisibility() == View.VISIBLE) {
				slideToBottom(settingsView);
				return true;
			}

			slideToTop(settingsView);
			settingsView.setVisibility(View.VISIBLE);
			return true;
		// Online, it opens the URL, or the last followed link, in another app. Offline, it opens a
		// stored file instead: the text file in text mode and the html otherwise, each falling
		// back to the other.
		case R.id.ic_action_location_web_site:
			if(isOnline()) {
				this.stopSpeechIfSpeaking();
				this.stopListening(false);
				openExternalUrl();
			}
			else {
				File fileToOpen = null;
				if(this.textViewMode) {
					fileToOpen = StorageFiles.findArticleFile(this.urlId, this);
					if(fileToOpen == null) fileToOpen = StorageFiles.getHtmlFile(urlId, this);
				}
				else {
					fileToOpen = StorageFiles.getHtmlFile(urlId, this);
					if(fileToOpen == null) fileToOpen = StorageFiles.findArticleFile(this.urlId, this);

				}

				if(openInBrowserApp(fileToOpen)) {
					this.stopSpeechIfSpeaking();
					this.stopListening(false);
				}
				else
					showToast(R.string.nointernet_inbrowser, Toast.LENGTH_LONG);
			}

			return true;
		// Toggles reading aloud. Speech must be INIALIZED first, and when it is unavailable the
		// platform install screen is offered. A running playlist is stopped and reading moves to
		// this screen; a running local reading is stopped. Otherwise the text view is shown if
		// needed, and the paragraphs are loaded and spoken.
		case R.id.ic_action_tts_listen:
			if(ttsState != TtsInitState.INIALIZED && !ttsUnavailable) {

				if(webView!=null) {
					Snackbar.make(webView, getString(R.string.tts_init_delay_error),
							Snackbar.LENGTH_LONG).show();
				}
				else {
					showToast(R.string.tts_init_delay_error, Toast.LENGTH_LONG);
				}

				return true;
			}
			if(ttsUnavailable) {
				Intent installIntent = new Intent();
				installIntent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
				ResolveInfo resolveInfo = getPackageManager().resolveActivity(installIntent, PackageManager.MATCH_DEFAULT_ONLY);
				if(resolveInfo==null) {
					showToast(R.string.tts_availabilityerror, Toast.LENGTH_LONG);
				}
				else {
					startActivity(installIntent);
				}
				return true;
			}

			PlaylistService playlistService = PlaylistService.getInstance();

			// utteranceId is blank only until this screen first calls speak or receives a
			// completion. So this branch covers an engine busy with, or owned by, the playlist:
			// the playlist is stopped, completions are routed here, and execution falls through to
			// start this article.
			if(tts!=null && (tts.isSpeaking() || playlistService!=null) && 
					StringUtils.isBlank(utteranceId) && !this.playlistMode) {
				if(playlistService!=null) {
					suppressUtterance = true;
					playlistService.stopSpeech();

					tts.setOnUtteranceCompletedListener(PageDisplayActivity.this);

					this.playlistPending = true;
				}
			}
			else { 
				// A second press while speaking, or while the item reads "stop", stops listening,
				// hides the footer and returns.
				if(tts!=null && (tts.isSpeaking() || optionsMenu.findItem(R.id.ic_action_tts_listen).getTitle().toString().equals(getString(R.string.tts_stoplisten)))) {

					suppressUtterance = true;
					this.stopSpeechIfSpeaking();				
					this.stopListening(true);
					
					return true;
				}
			}

			// Reset so that a new reading starts from the top; loadArticleParagraphs may then move
			// it to the saved progress.
			suppressUtterance = false;
			paragraphIndex = 0;

			// Nothing can be read until the bridge has delivered the page html.
			if(StringUtils.isBlank(pageHtml)) {
				this.showToast(R.string.tts_pagenotloaded, Toast.LENGTH_SHORT);
				return true;
			}

			storageLoc =  StorageFiles.getStorageLocation(this);

			boolean textLoaded = false;
			// Reading needs the .articlepara markup of the text view. From the web view, the text
			// view is opened first: from an existing file, from saved html, or by building it from
			// the current pageHtml. On failure the listen title is reset and reading is abandoned.
			if(!this.textViewMode) {
				if(optionsMenu!=null)
					optionsMenu.findItem(R.id.ic_action_tts_listen).setTitle(R.string.tts_stoplisten);

				if(StorageFiles.hasArticle(urlId, storageLoc, this)) {
					openTextView(urlId, urlTitle);
					if(optionsMenu!=null)
						optionsMenu.findItem(R.id.ic_action_view).setTitle(getString(R.string.text_webview));
				}
				else {
					if(StorageFiles.hasHtml(urlId, storageLoc, this)) {
						if(!loadOfflineTextView(urlId, urlTitle, this.url)) {
							if(optionsMenu!=null)
								optionsMenu.findItem(R.id.ic_action_tts_listen).setTitle(R.string.tts_listen);
							return true;
						}

						if(optionsMenu!=null)
							optionsMenu.findItem(R.id.ic_action_view).setTitle(getString(R.string.text_webview));
					}
					else {
						if(!StringUtils.isBlank(pageHtml)) {
							if(!this.fetchAndShowTextView(pageHtml, urlId, urlTitle, this.url, item)) {
								if(optionsMenu!=null)
									optionsMenu.findItem(R.id.ic_action_tts_listen).setTitle(R.string.tts_listen);
								return true;
							}
							if(optionsMenu!=null)
								optionsMenu.findItem(R.id.ic_action_view).setTitle(getString(R.string.text_webview));
						}
					}
				}

				textLoaded = true;
				this.setupListenFooter();
			}

			// After switching, pageHtml still holds the previous page until the new one reaches
			// full progress and calls the bridge. For that reason the paragraphs are loaded after
			// a 2.5 s delay instead of at once.
			if(textLoaded) {
				Handler handler = new Handler();
				Runnable r = new Runnable() {
					@Override
					public void run() {
						loadArticleParagraphs(pageHtml);
					}
				};

				showToast(R.string.tts_progress, Toast.LENGTH_SHORT);
				handler.postDelayed(r, 2500);
			}
			else loadArticleParagraphs(pageHtml);

			return true;

		// Allowed when online, or offline for premium users, whose request is then queued for
		// sync. Without a stored destination email, a snackbar links to the setup screen. With the
		// title-editing preference on, the edit screen takes over sending; otherwise the request
		// is sent now or queued.
		case R.id.ic_action_sendkindle:
			if(isOnline() || PremiumManager.isPremium(this)) {
				String kindleEmail = ArticleUtils.getKindleEmail(this);
				if(StringUtils.isBlank(kindleEmail)) {

					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN 
							| View.SYSTEM_UI_FLAG_IMMERSIVE
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

					View view = findViewById(android.R.id.content);

					Snackbar snackbar = Snackbar
							.make(view, getString(R.string.enter_kindle_email_prompt), Snackbar.LENGTH_LONG);
					snackbar.setAction(getString(R.string.open_prompt), new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(PageDisplayActivity.this, KindleSetupActivity.class);

							startActivity(intent);
						}
					});

					snackbar.show();
					return true;
				}

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				Boolean kindleEditTitle = sp.getBoolean("kindle_edit_title", false);

				if(StringUtils.isBlank(urlTitle)) urlTitle="";

				if(StringUtils.isBlank(readTime)) readTime = "";
				if(kindleEditTitle) {
					Intent editTitleIntent = new Intent(this, KindleBookActivity.class);
					editTitleIntent.putExtra("urls", new String[]{url});
					editTitleIntent.putExtra("title", urlTitle);
					editTitleIntent.putExtra("time", StringUtils.isBlank(readTime)? null: readTime);
					editTitleIntent.putExtra("multi", false);
					startActivity(editTitleIntent);
				}
				else {
					List<String> urls = new ArrayList<>();
					urls.add(this.url);

					if(this.isOnline()) {
						// The stored email string may hold several addresses separated by commas;
						// each one becomes a list element.
						sendToKindle(urls, Arrays.asList(TextUtils.split(kindleEmail, ",")), urlTitle, readTime);
					}
					else ArticleUtils.queueSendToKindleSync(
							urls, Arrays.asList(TextUtils.split(kindleEmail, ",")), urlTitle, readTime, this);
				}
			}
			else {
				// Offline without premium, only the upgrade prompt is shown.
				PremiumManager premiumManager = new PremiumManager();
				premiumManager.showUpgradePrompt(this, UpgradeReason.OFFLINE);
			}
			return true;

		// Unknown items are also reported as handled.
		default:
			return true;
		}


	}

	/**
	 * Saves the listening state and releases speech when leaving the reader
	 */
	protected void onLeaveReader() {
		// Hands state to the playlist before stopping, because saveTtsPlaylistState reroutes
		// completions and reports the position. The engine is kept alive in playlist mode because
		// the playlist goes on using it.
		this.saveTtsPlaylistState();
		
		if(tts!=null) {
			this.stopSpeechIfSpeaking();
			if(!this.playlistMode) this.releaseTts();
		}
	}

	/**
	 * Shows the footer as playing (tag "play"). Its bottom margin is reset, then set to the
	 * navigation bar height while the action bar is showing. It slides in only when it was gone.
	 */
	public void prepareListenFooter() {
		if(listenPlayButton!=null) {
			listenPlayButton.setTag("play");
		}

		LinearLayout footer = (LinearLayout) findViewById(R.id.listen_footer);

		ActionBar actionBar = getSupportActionBar();

		ArticleUtils.setBottomMargin(footer, 0);
		if(actionBar.isShowing()) {
			int height = ArticleUtils.getNavigationBarHeight(this);
			ArticleUtils.setBottomMargin(footer, height);
		}

		if(footer.getVisibility()==View.GONE) {
			this.slideToTop(footer);
		}

		footer.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets backfrom_page for another screen to read. It stops accelerometer updates under the same
	 * test that onResume uses to register them.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean tiltUp = sp.getBoolean("autoscroll_tiltup", false);
		Boolean continuousPref = sp.getBoolean("autoscroll_continuous", false);
		SharedPreferences.Editor editor = sp.edit();

		editor.putBoolean("backfrom_page", true);
		editor.apply();

		if((tiltUp || continuousPref) && tiltSensor!=null) sensorManager.unregisterListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this); 
		Boolean tiltUp = sp.getBoolean("autoscroll_tiltup", false);
		Boolean continuousPref = sp.getBoolean("autoscroll_continuous", false);
		// Registers only when onCreate found an accelerometer; tiltSensor stays null otherwise.
		if((tiltUp || continuousPref) && tiltSensor!=null) {
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);

		}
	}

	/**
	 * Starts an autoscroll when the device tips upward. The y reading must grow in magnitude by
	 * more than 0.1 and rise by at least 0.6 since the last event; for example, y going from 3.0
	 * to 3.8 qualifies. It is ignored while a run is active or before the page has loaded.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		Sensor sensor = event.sensor;
		if(sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			tiltX = event.values[0];
			tiltY = event.values[1];

			float deltaY = Math.abs(tiltY) - Math.abs(previousTiltY);
			float deltaX = Math.abs(tiltX) - Math.abs(previousTiltX);

			if(deltaY > 0.1 && tiltY >= previousTiltY+0.6) { //upward

				if(!autoScrolling && pageLoaded) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
					Integer speed;

					Boolean continuousPref = sp.getBoolean("autoscroll_continuous", false);
					// Continuous mode scrolls until the bottom with 90 ms steps. Otherwise the
					// step count and delay come from string preferences parsed as integers,
					// defaulting to 150 and 40.
					if(continuousPref){
						continuousScroll = true;
						speed = 90; 
					}

					else {
						continuousScroll = false;
						scrollLimit = Integer.valueOf(sp.getString("tiltscroll_length", "150"));
						speed = Integer.valueOf(sp.getString("tiltscroll_speed", "40"));
					}

					scrollDelay = speed;
					if(!scrollSuspended) handler.post(scrollRunnable);
				}
			}

			// Previous values update on every event, so the 0.6 rise must happen between two
			// consecutive readings; a slow tilt never triggers.
			previousTiltX = tiltX;
			previousTiltY = tiltY;
		}
	}

	public boolean isOnline() {
		return ArticleUtils.isNetworkAvailable(this.getApplicationContext());
	}

	private void openExternalUrl() {
		String urlToOpen;

		if(StringUtils.isBlank(this.clickedUrl)) urlToOpen = this.url;
		else urlToOpen = clickedUrl;

		super.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlToOpen)));
	}

	/**
	 * Runs script in the page without a result callback. Like other WebView calls, it has to be
	 * made on the UI thread.
	 */
	private void runJavascript(String script, WebView webView) {
		webView.evaluateJavascript(script, null);
	}

	/**
	 * Does not silence the engine: while speech is running, it only stores paragraphIndex as this
	 * article's saved progress. Callers that must stop speech follow it with stopListening or
	 * pauseSpeech.
	 */
	private void stopSpeechIfSpeaking() {
		if(this.tts!=null && this.tts.isSpeaking()) {
			if(this.paragraphIndex>=0)
				ArticleUtils.saveSpeechProgress(this, this.paragraphIndex, urlId);
		}
	}

	/**
	 * Returns false when the file is missing or no app accepts it. The stock browser is tried
	 * first by explicit class name; if that activity does not exist, startActivity throws and any
	 * app that views text/html is tried instead.
	 */
	private boolean openInBrowserApp (File fileToOpen) {
		boolean useBrowserApp = false;
		Uri fileUri = null;
		if(fileToOpen == null || !fileToOpen.exists()) {
			return false;
		}
		else {
			fileUri = Uri.fromFile(fileToOpen);
		}

		// Try the stock browser app first, then any app that views html
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			intent.setData(fileUri);
			startActivity(intent);
			useBrowserApp = true;
		}
		catch(Exception ex) {
			useBrowserApp = false;
		}

		if(!useBrowserApp) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(fileToOpen), "text/html");
				startActivity(intent);
			}
			catch(Exception ex) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Highlights every match of the text in the page, which is how the spoken paragraph is marked.
	 * The search is posted to the UI thread so this can be called from speech callbacks. The
	 * reflective setFindIsUp call is optional, and any failure in it is ignored.
	 */
	private void findInPage(final String text) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PageDisplayActivity.this.webView.findAllAsync(text); 
			}
		});
		
		try {
			java.lang.reflect.Method m = WebView.class.getMethod("setFindIsUp", Boolean.TYPE);
			m.invoke(webView, true);
		} catch(Throwable ignored) {
		
		}
	}

	private void trackScreenView(String screenName) {
		((CyraTixApplication) getApplication()).getTracker(CyraTixApplication.TrackerId.APP_TRACKER);
	}

	/**
	 * Every reader setting shares one JSON object under the readingposition key of readingpagesps.
	 * This read-modify-write replaces only fontsizejson, stored as a string, and keeps the other
	 * keys. One size is stored for all articles, and commit writes synchronously.
	 */
	public void saveFontSize(String id, int fontsize) {
		SharedPreferences sharedPreferences = getSharedPreferences("readingpagesps", Context.MODE_PRIVATE);

		String jsonString = sharedPreferences.getString("readingposition", null);

		JSONObject rootJsonObj = null;

		try {
			if(jsonString != null) {
				rootJsonObj = new JSONObject(jsonString);

			}

			else {

				rootJsonObj = new JSONObject();

			}

			rootJsonObj.put("fontsizejson", String.valueOf(fontsize));

			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("readingposition", rootJsonObj.toString());
			editor.commit();
		}
		catch(JSONException jex) {

		}
	}

	/**
	 * Same read-modify-write as saveFontSize, for the fontfacejson key. A corrupt stored string
	 * makes the JSON parse fail, and then nothing is saved.
	 */
	public void saveFontFace(String fontFace) {
		SharedPreferences sharedPreferences = getSharedPreferences("readingpagesps", Context.MODE_PRIVATE);

		String jsonString = sharedPreferences.getString("readingposition", null);

		JSONObject rootJsonObj = null;

		try {
			if(jsonString != null) {
				rootJsonObj = new JSONObject(jsonString);
			}
			else {
				rootJsonObj = new JSONObject();
			}

			rootJsonObj.put("fontfacejson", fontFace);

			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("readingposition", rootJsonObj.toString());
			editor.commit();
		}
		catch(JSONException jex) {
		}
	}

	/**
	 * Clears the top margin of the frame holding the WebView. It runs before a text view position
	 * is restored, so the content offset is measured from the top.
	 */
	public void resetContentMargin() {
		FrameLayout frm = (FrameLayout) findViewById(R.id.mainWebView);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frm.getLayoutParams();
		params.topMargin = 0;

		frm.setLayoutParams(params);

	}

	/**
	 * Top padding of the page progress bar: 24dp in pixels
	 */
	public static int progressBarTopPadding(Resources resources) {
		// For example, a density of 2.0 gives 48 pixels; the cast truncates fractions.
		return (int) (24 * resources.getDisplayMetrics().density);
	}

	/**
	 * The dialog's OK calls the superclass back handler directly, which closes the screen without
	 * this class's position saving and speech cleanup.
	 */
	private void showOfflineErrorDialog(String message, String title) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setTitle(title)
		.setCancelable(true)
		.setNeutralButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){
				PageDisplayActivity.super.onBackPressed();
			}
		}
				)
				.show();
	}

	private void showToast(int resId, int duration) {
		Toast.makeText(this, getResources().getString(resId), duration).show();
	}

	/**
	 * Replaces the whole content view with a fresh layout on every call. Each load path therefore
	 * gets a new PSWebView, and footer, panel and spinner references from earlier calls point at
	 * the discarded layout. It configures JavaScript and the HTMLOUT bridge, attaches the
	 * selection helper and reader controls except during onCreate's pending load, and installs a
	 * chrome client that completes each load.
	 */
	private PSWebView createWebView(String title) {

		setContentView(R.layout.webview);

		this.setTitle("");

		PSWebView webview_ = (PSWebView) findViewById(R.id.psWebView);
		webview_.setPageDisplayActivity(this);

		webview_.setOnBottomReachedListener(this, 50);
		webview_.setupGestureDetector();
		webview_.setCurrentFolderId(this.folderId);
		webview_.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webview_.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webview_.setWebViewClient(new PageClient());
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		
		progressBar.setPadding(0, progressBarTopPadding(getResources()), 0, 0);

		if(ArticleUtils.getNightModeJson(getApplicationContext(), Context.MODE_PRIVATE)!=null) {
			webview_.setBackgroundColor(ContextCompat.getColor(this, R.color.background_dark_webview));
		}

		webSettings = webview_.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// The name HTMLOUT must match the window.HTMLOUT.processHTML call that the chrome client
		// injects at full progress.
		webview_.addJavascriptInterface(new JsBridge(), "HTMLOUT");
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		CookieManager.getInstance().setAcceptThirdPartyCookies(webview_, true);

		setupBrightnessBar();

		// Because && binds tighter than ||, the controls are attached when neither text mode nor a
		// pending load applies, or always when needsReload is set; needsReload is then consumed.
		if(!textViewMode && !pendingLoad || needsReload) {
			this.needsReload = false;

			this.selectionHelper = HighlightSelector.attach(this, webview_);
			this.selectionHelper.setListener(new HighlightSelector.SelectionListener() {


				@Override
				public void onActionModeRequested() {
					webView.showSystemUi(Build.VERSION.SDK_INT);
					webView.startActionMode(null);
				}

				@Override
				public void onTextSelected(String quote) {
					selectedText = quote;
				}

				@Override
				public void onSelectionCleared() {
				}
			});

			this.setupReaderControls();
		}

		pendingLoad = false;

		// The two flags belong to this client instance, so they reset with each createWebView.
		// Position restoring and html capture therefore happen once per load, even though progress
		// 100 can be reported several times.
		chromeClient = new WebChromeClient() {
			boolean restoredPosition = false; //ensures restoring position runs only once
			boolean htmlProcessed = false; //ensures that the js that fetches the html runs only once 

			@Override
			public void onProgressChanged(WebView view, int progress) {
				if (progress < 100) {
					if(progressBar.getVisibility() == ProgressBar.GONE && !htmlProcessed) {
						progressBar.setVisibility(ProgressBar.VISIBLE);
					}
					progressBar.setProgress(progress);
				} else if (progress >= 100) {
					
					if(!restoredPosition && progress >= 100 && urlId!=null) {

						// At progress 100 the text view's content height can still be 0, so the
						// restore is polled every 100 ms until the page has height. It is marked
						// done at once, so later callbacks do not start a second poll.
						if(textViewMode) {
							restoredPosition = true;
							Handler retryHandler = new Handler();

							retryHandler.postDelayed(new Runnable() {
								int tries = 0; //content that stays empty is polled for 5 seconds at most

								@Override
								public void run() {
									resetContentMargin();

									if(view.getContentHeight() > 0) {
										Float position = getSavedScrollPosition(urlId); 
										if(position!=null) {
											restoreScrollPosition(view, position);  

										}
										retryHandler.removeCallbacks(this);
									}

									else if(++tries < 50) retryHandler.postDelayed(this, 100);
								}
							}, 100);
						}

						else {
							// In the web view, restoredPosition is set only when a saved position
							// exists, so later progress callbacks keep looking until one does.
							Float position = getSavedScrollPosition(urlId); 
							if(position!=null) {
								restoreScrollPosition(view, position);    
								restoredPosition = true;
							}
						}
					}

					// Sends the whole rendered html through the bridge into pageHtml and starts
					// loading highlights. pageLoaded then enables tilt scrolling and bottom
					// detection.
					if(!htmlProcessed) {
						runJavascript("window.HTMLOUT.processHTML('<head>'+"+
								"document.getElementsByTagName('html')[0].innerHTML+'</head>');", webview_);
						new LoadHighlightsTask().execute();

						pageLoaded = true;
						htmlProcessed = true;
					}

					progressBar.setProgress(100);
					progressBar.setVisibility(ProgressBar.GONE);

					String savedFontFace = getSavedFontFace();
					if(savedFontFace!=null) {
						runJavascript("document.body.style.fontFamily='" + savedFontFace + "';", webView);
					}

					// The text view file is styled for day. In night mode, body color, link color
					// and the title separator are changed after each load through the page's own
					// updateHyperColor function.
					if(textViewMode) {
						if(optionsMenu!=null)
							optionsMenu.findItem(R.id.ic_action_view).setTitle(getString(R.string.text_webview));

						if(ArticleUtils.getNightModeJson(getApplicationContext(), Context.MODE_PRIVATE)!=null) {
							runJavascript("document.body.style.color='#d1d1d1';", webView);
							runJavascript("updateHyperColor('#00CCCC');", webView);
							runJavascript("document.getElementById(\"titleseperator\").style.borderTop=\"1px solid #5f5d5d\";", webView);
						}

						getResources().getBoolean(R.bool.isTablet);

					}

					else {
						if(optionsMenu!=null)
							optionsMenu.findItem(R.id.ic_action_view).setTitle(getString(R.string.text_textview));

					}
					
				}

				// This runs on every progress-100 callback, but readFlag becomes 2 after the first
				// one, so the read status is sent, or queued when offline, only once.
				if(progress==100) {
					if(readFlag != 2) {
						if(isOnline()) ArticleSyncer.sendReadStatus(PageDisplayActivity.this, urlId, url, readTime);
						else ArticleUtils.queueStatusReadSync(urlId, url, readTime, PageDisplayActivity.this);

						ArticleUtils.markUrlRead(urlId, 
								StringUtils.isBlank(urlFolderId) ? folderId: urlFolderId, 
								PageDisplayActivity.this);
						readFlag = 2;
					}

					// In playlist mode, the playlist's current paragraph is searched for in the
					// page after a 600 ms delay.
					if(playlistMode && !StringUtils.isBlank(playlistParagraphText)) {
						PageDisplayActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Handler handler = new Handler();
								Runnable r = new Runnable() {
									@Override
									public void run() {
										findInPage(playlistParagraphText);
									}
								};

								handler.postDelayed(r, 600);
							}
						});
					}
				}
			}
		};

		webview_.setWebChromeClient(chromeClient);

		webview_.getSettings().setAllowFileAccess(true);

		return webview_;
	}

	/**
	 * Loads the stored text view file. createWebView replaces the layout even when no file is
	 * found, but textViewMode is set only when the file is loaded.
	 */
	private void openTextView(String id, String title) {
		webView = createWebView(title);
		webView.getSettings().setBuiltInZoomControls(false);

		File file = StorageFiles.findArticleHtml(id, StorageFiles.getStorageLocation(this), this);

		if(file!=null) {
			webView.loadUrl(fileScheme + file.getPath());
			
			if(optionsMenu!=null)
				optionsMenu.findItem(R.id.ic_action_view).setTitle(getString(R.string.text_webview));
			textViewMode = true;
		}
	}

	/**
	 * Prefers the saved html. When only the text file exists, it loads that instead with
	 * hasOnlineCopy false, and sets needsReload first so that createWebView attaches the controls
	 * despite the pending load. It throws when neither exists; onCreate catches that and shows the
	 * offline dialog.
	 */
	public void loadOfflineWebView(String id, String title) throws Exception {
		int storageLoc = StorageFiles.getStorageLocation(this);
		if(StorageFiles.hasHtml(id, storageLoc, this)) {
			hasOnlineCopy = true;
		}
		else {
			if(!StorageFiles.hasArticle(id, storageLoc, this)) {
				throw new Exception("The offline file is not available.");
			}
			hasOnlineCopy = false;
			needsReload = true;
		}

		webView = createWebView(title);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.loadUrl(fileScheme + getOfflineFilePath(id, hasOnlineCopy));
		textViewMode = false;
	}

	/**
	 * Returns an empty string when no file is found, so the load target becomes just the file
	 * scheme prefix.
	 */
	private String getOfflineFilePath(String id, boolean html) {
		String path = "";
		File file;
		if(html) {
			file = StorageFiles.getHtmlFile(id, this);
		}
		else {
			file = StorageFiles.findArticleFile(id, this);
		}
		if(file == null) return path;

		path = file.getPath();
		return path;
	}

	/**
	 * Rebuilds the text view from the saved article, writes it as the .html text file and loads
	 * it. A write that fails, or any exception, shows the not-suitable toast and returns false,
	 * which callers use to keep their menu titles unchanged.
	 */
	private boolean loadOfflineTextView(String id, String title, String url_) {
		try {
			String articleHtml = ArticleUtils.loadSavedArticle(id, url_, this.getApplicationContext());

			Boolean saved = StorageFiles.writeText(articleHtml, id, ".html",
					1, 
					StorageFiles.getStorageLocation(this), this);

			if(saved) {
				webView = createWebView(title);
				webView.getSettings().setBuiltInZoomControls(false);

				File file = StorageFiles.findArticleFile(id, this.getApplicationContext());
				if(file!=null) {
					webView.loadUrl(fileScheme + file.getPath());
					textViewMode = true;

					if(optionsMenu!=null)
						optionsMenu.findItem(R.id.ic_action_view).setTitle(getString(R.string.text_webview));
					return true;
				}
			}
			else {
				this.showToast(R.string.notextview_notsuit, Toast.LENGTH_LONG);
			}
		} catch (Exception e) {
			this.showToast(R.string.notextview_notsuit, Toast.LENGTH_LONG);
		}
		return false;
	}

	/**
	 * Works like loadOfflineTextView, but builds the text view from the page html already captured
	 * through the bridge. Exceptions are swallowed and give false without a toast. On a successful
	 * write the passed item is retitled even if the file lookup then finds nothing.
	 */
	private boolean fetchAndShowTextView(
			String documentHtml, String id, String title, String url_, MenuItem item) {

		try {
			Context appContext = this.getApplicationContext();
			String articleHtml = ArticleUtils.buildArticleHtml(documentHtml, url_, appContext, id);
			//save locally

			Boolean saved = StorageFiles.writeText(articleHtml, id, ".html",
					1, 
					StorageFiles.getStorageLocation(appContext), appContext);

			if(saved) {
				webView = createWebView(title);
				webView.getSettings().setBuiltInZoomControls(false);

				File file = StorageFiles.findArticleFile(id, this);

				if(file!=null) {
					webView.loadUrl(fileScheme + file.getPath());
					textViewMode = true;
				}

				item.setTitle(getString(R.string.text_webview));

				return true;
			}
		}
		catch(Exception ex) {
		}

		return false;
	}

	private void openNoteDialog() {
		Intent intent = new Intent(this, NoteDialogActivity.class);

		intent.putExtra("url", url);
		intent.putExtra("urlid", urlId);
		intent.putExtra("urlTitle", urlTitle);
		this.startActivity(intent);

	}

	/**
	 * Recolors newly marked text through the page's manualReplace function, using the day or night
	 * highlight color, then closes the selection helper. It relies on selectionHelper having been
	 * attached by createWebView.
	 */
	public void refreshHighlightColor() {
		String highlightColor = "rgb(249,249,116,0.6)";
		if(getSavedNightMode()!=null) {
			highlightColor = "#808014";
		}
		runJavascript("manualReplace('"+highlightColor+"');", webView);
		this.selectionHelper.dismiss();
	}

	/**
	 * Marks each stored highlight in the page with the day or night color. A failure on one entry,
	 * such as a decode or script error, skips only that entry.
	 */
	public void applyHighlights() {
		if(highlightItems==null) return;

		for(int j=0; j<highlightItems.length(); j++) {
			JSONObject jsonObject = null;

			try {

				jsonObject = (JSONObject) highlightItems.get(j);

				if( jsonObject!=null) {
					// Highlight texts are stored URL-encoded and decoded as UTF-8 before use.
					String hitext = URLDecoder.decode(jsonObject.getString("hitext"), "UTF-8");

					String highlightColor = "rgb(249,249,116,0.6)";

					if(getSavedNightMode()!=null) {
						highlightColor = "#808014";
					}

					// The script passes text inside single quotes, so text containing an
					// apostrophe is split at each apostrophe and sent as an array to
					// placeHighlights. For example, "it's here" becomes the pieces "it" and "s
					// here". Other text goes straight to doHighlight.
					if(hitext.contains("'")) {
						runJavascript("placeHighlights('"+ highlightColor +"','"+toJsonArray(hitext.split("'"))+"');", webView);
					}
					else runJavascript("doHighlight('content', 'hclass', '"+hitext + "','0','"+highlightColor+"');", webView);
				}
			}
			catch(Exception ex) {

			}
		}
	}

	/**
	 * Builds an array literal by hand. Each piece gets its double quotes backslash-escaped, is
	 * passed through escapeChars with backslash and comma, and is wrapped in double quotes. The
	 * pieces are separated by commas without spaces.
	 */
	public static String toJsonArray(String[] strings) {
		StringBuffer sb = new StringBuffer();

		sb.append("[");
		for (int i = 0; i< strings.length; i++) {

			String escaped = strings[i].replace("\"", "\\\"");
			escaped = ArticleUtils.escapeChars(escaped, '\\', ',');
			escaped = escaped.replaceAll("'", "'");

			sb.append("\"").append(escaped).append("\"");

			if (i < strings.length - 1) {
				sb.append(",");
			}
		}
		sb.append("]");

		return sb.toString();
	}

	/**
	 * A new adapter is created whenever the theme changes, so the spinner items are inflated again
	 * with the current theme.
	 */
	private ArrayAdapter<String> createFontAdapter() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
				R.layout.font_spinner_item, fontFaces);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		return adapter;
	}

	/**
	 * Wires the display settings panel of the current layout. The font size buttons change the
	 * WebView's default size by 1 and save it. The day and night buttons restyle the page and app
	 * theme only when the mode actually changes. The font spinner is filled and set to the saved
	 * face. The size defaults to 16 when none is saved.
	 */
	private void setupReaderControls() {

		Integer savedFontSize = getSavedFontSize(this.urlId);
		fontSize = savedFontSize!=null? savedFontSize : 16;

		if(webSettings!=null) {
			webSettings.setDefaultFontSize(fontSize);
			webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setGeolocationEnabled(false);
		}

		Button fontSizeLow = (Button) findViewById(R.id.fontSizeLow);

		fontSizeLow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(webSettings!=null) {
					webSettings.setDefaultFontSize(fontSize-1);
					fontSize--;
					saveFontSize(PageDisplayActivity.this.urlId, fontSize);
				}
			}   	
		});

		Button fontSizeHigh = (Button) findViewById(R.id.fontSizeHigh);
		fontSizeHigh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(webSettings!=null) {
					webSettings.setDefaultFontSize(fontSize+1);
					fontSize++;
					saveFontSize(PageDisplayActivity.this.urlId, fontSize);
				}
			}   	
		});

		Button dayMode = (Button) findViewById(R.id.dayMode);
		dayMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Acts only while night mode is saved, so repeated taps on day do nothing.
				if(getSavedNightMode()!=null) {
					saveNightMode(false);
					runJavascript("document.body.style.background='#f8f8f8';"+
							"document.body.style.color='#000000';", webView);
					runJavascript("updateHyperColor('#0000FF');", webView);

					applyTheme(false);
				}

			}   	
		});


		Button nightMode = (Button) findViewById(R.id.nightMode);
		nightMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(getSavedNightMode()==null) {
					saveNightMode(true);
					runJavascript("document.body.style.background='#212121';"+
							"document.body.style.color='#d1d1d1';", webView);
					runJavascript("updateHyperColor('#00CCCC');", webView);

					applyTheme(true);
				}
			}
		});


		// The order of the names added below must match the indexes in fontFaceIndex.
		fontFaceSpinner = (Spinner) findViewById(R.id.fontFaceChange);
		//fontfaces list
		fontFaces = new ArrayList<>();
		fontFaces.add("Sans");
		fontFaces.add("Serif");
		fontFaces.add("Lato");
		fontFaces.add("Alegreya");
		fontFaces.add("Arimo");

		ArrayAdapter<String> adapter = createFontAdapter();
		fontFaceSpinner.setAdapter(adapter);
		fontFaceSpinner.setOnItemSelectedListener(new FontFaceSelectedListener());

		// Setting the selection makes the spinner report it, and the listener's initialized flag
		// absorbs that first report.
		this.selectFontSpinnerItem();
	}

	/**
	 * Maps the stored "Bitter" back to the "Serif" entry; with nothing stored, Serif is
	 * preselected.
	 */
	private void selectFontSpinnerItem() {
		if(fontFaceSpinner==null) return;
		
		String savedFontFace = getSavedFontFace();
		if(savedFontFace!=null) {
			if("Bitter".equals(savedFontFace)) savedFontFace = "Serif";
			fontFaceSpinner.setSelection(fontFaceIndex(savedFontFace));
		}
		else {
			fontFaceSpinner.setSelection(fontFaceIndex("Serif"));
		}
	}

	/**
	 * Returns the position in the spinner list, or -1 for a name that is not in it.
	 */
	private int fontFaceIndex(String fontFace) {
		if("Sans".equals(fontFace)) return 0;
		else if("Serif".equals(fontFace)) return 1;
		else if("Lato".equals(fontFace)) return 2;
		else if("Alegreya".equals(fontFace)) return 3;
		else if("Arimo".equals(fontFace)) return 4;
		return -1;
	}

	/**
	 * Plays the slide-out animation over 500 ms. When it ends, the view and the text-only settings
	 * row are set to GONE.
	 */
	public void slideToBottom(View sView){
		Animation ani = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom_display);
		ani.setDuration(500);
		ani.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				sView.clearAnimation();
				sView.setVisibility(View.GONE);
				
				RelativeLayout settings = (RelativeLayout) 
						findViewById(R.id.textViewOnlySettings);
				settings.setVisibility(View.GONE);
			}
		});

		sView.startAnimation(ani);  
	}

	/**
	 * Starts the bar at the system brightness (0..255), keeping 20 if the setting cannot be read.
	 * Moving the bar only records the value, floored at 20. Releasing it writes the system setting
	 * when the app may, and otherwise opens the permission screen; in both cases the value is
	 * applied to this window.
	 */
	@SuppressWarnings("deprecation")
	private void setupBrightnessBar() {
		SeekBar brightBar = (SeekBar) findViewById(R.id.brightnessBar);
		final ContentResolver cResolver = getContentResolver();
		window = getWindow();
		brightBar.setMax(255);
		brightBar.setKeyProgressIncrement(1);
		try {
			brightness = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e1) {
			
		}
		brightBar.setProgress(brightness);
		brightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(Settings.System.canWrite(PageDisplayActivity.this)) {
					Settings.System.putInt(cResolver, 
							Settings.System.SCREEN_BRIGHTNESS, 
							brightness);
				}
				else {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				
				
				WindowManager.LayoutParams layoutpars = window.getAttributes();
				// Converts to the 0..1 window scale; for example, 128 becomes about 0.5.
				layoutpars.screenBrightness = brightness/ (float)255;
				window.setAttributes(layoutpars); 

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Values up to 20, including 0, are stored as 20.
				if(progress<=20) {

					brightness = 20;

				}else
				{
					brightness = progress;
				}
			}
		});
	}

	/**
	 * Stores "nightmode" to turn night mode on and null to turn it off. JSONObject.put with a null
	 * value removes the key, so getSavedNightMode then returns null, which means day.
	 */
	public void saveNightMode(boolean nightMode) {
		SharedPreferences sharedPreferences = getSharedPreferences("readingpagesps", Context.MODE_PRIVATE);
		String jsonString = sharedPreferences.getString("readingposition", null);

		JSONObject rootJsonObj = null;

		try {
			if(jsonString != null) {
				rootJsonObj = new JSONObject(jsonString);
			}
			else {
				rootJsonObj = new JSONObject();
			}

			String nightModeValue = null;
			// Any non-null stored value counts as night, because callers only test for null.
			if(nightMode) {
				nightModeValue = "nightmode";
			}

			rootJsonObj.put("nightmodejson",nightModeValue);


			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("readingposition", rootJsonObj.toString());
			editor.commit();
		}
		catch(JSONException jex) {

		}
	}
	
	/**
	 * Repaints the reader for day or night. It changes the activity theme, the action bar and the
	 * dark_mode preference. Once the menu exists it also changes the settings panel rows, menu and
	 * footer icons, and existing highlight spans.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void applyTheme(boolean dark) {
		
		this.setTheme(dark ? R.style.Theme_Ps_dark : R.style.Theme_Ps_Light);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(dark? Color.parseColor("#ff212121"): Color.WHITE));

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		if(dark) editor.putBoolean("dark_mode", true);
		else editor.putBoolean("dark_mode", false);
		editor.commit();

		// Everything below needs the panel views and the menu, so it runs only after
		// onCreateOptionsMenu.
		if(optionsMenu!=null) {
			View fontRow = findViewById(R.id.fontRow);
			View themeRow = findViewById(R.id.themeRow);
			View brightnessRow = findViewById(R.id.brightnessRow);

			if(dark) {
				ArrayAdapter<String> adapter = createFontAdapter();
				if(fontFaceSpinner!=null) fontFaceSpinner.setAdapter(adapter);
				this.selectFontSpinnerItem();

				if(fontFaceSpinner!=null) {
					fontFaceSpinner.setPopupBackgroundDrawable(
							ContextCompat.getDrawable(this, R.color.ps_background_material_dark));
				}
				optionsMenu.findItem(R.id.overflow).setIcon(R.drawable.ic_action_overflow_ps_dark);

				optionsMenu.findItem(R.id.ic_action_note).setIcon(R.drawable.ic_action_note_dark);
				optionsMenu.findItem(R.id.ic_action_tts_listen).setIcon(R.drawable.ic_action_headphones_dark);

				if(fontRow!=null) fontRow.setBackgroundColor(Color.parseColor("#ff212121"));

				Button fontSize = (Button) findViewById(R.id.fontSizeLow);
				if(fontSize!=null) fontSize.setTextColor(Color.WHITE);
				fontSize = (Button) findViewById(R.id.fontSizeHigh);
				if(fontSize!=null) fontSize.setTextColor(Color.WHITE);

				if(themeRow!=null) themeRow.setBackgroundColor(Color.parseColor("#ff212121"));
				if(brightnessRow!=null) brightnessRow.setBackgroundColor(Color.parseColor("#ff212121"));

				getSupportActionBar().setDisplayHomeAsUpEnabled(true);

				getSupportActionBar().setHomeButtonEnabled(true);
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_arrow_back_dark); 

				findViewById(R.id.readingDisplayLayout).setBackground(getResources().
						getDrawable(R.drawable.border_display_settings_dark));
				findViewById(R.id.fontItemSeperator).setBackgroundColor(getResources().
						getColor(R.color.displaycontrols_border_dark));
				findViewById(R.id.fontSizeSeperator).setBackgroundColor(getResources().
						getColor(R.color.displaycontrols_border_dark));
				findViewById(R.id.themeBorder).setBackgroundColor(getResources().
						getColor(R.color.displaycontrols_border_dark));
				findViewById(R.id.dayNightSeperator).setBackgroundColor(getResources().
						getColor(R.color.displaycontrols_border_dark));
				findViewById(R.id.brightnessBorder).setBackgroundColor(getResources().
						getColor(R.color.displaycontrols_border_dark));

				ImageView brightLowIcon = (ImageView) findViewById(R.id.brightLow);
				brightLowIcon.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_brightness_low_ps_dark));
				ImageView brightHightIcon = (ImageView) findViewById(R.id.brightHigh);
				brightHightIcon.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_brightness_high_ps_dark));

				
				// Rewrites the body html so that every span with the day highlight background gets
				// the night color. The escaped parentheses and dot make the regex match the day
				// color literally.
				this.runJavascript("document.body.innerHTML = "
						+ "document.body.innerHTML.replace("
						+ "new RegExp('<span style=\"background-color:rgb\\\\(249,249,116,0\\\\.6\\\\)','g'),"
						+ "'<span style=\"background-color:#808014');", webView);
				
				if(listenCloseButton!=null)
					listenCloseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_listen_close_dark)); 
				if(listenPreviousButton!=null)
					listenPreviousButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_playprevious_dark)); 
				if(listenPlayButton!=null)
					listenPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play_dark)); 
				if(listenNextButton!=null)
					listenNextButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_playnext_dark));
				if(listenSpeedButton!=null) {
					listenSpeedButton.setTextColor(getResources().getColor(R.color.white));
				}
				LinearLayout footer = (LinearLayout) findViewById(R.id.listen_footer);
				footer.setBackgroundColor(getResources().getColor(R.color.ps_dark_gray));
			}
			else {
				ArrayAdapter<String> adapter = createFontAdapter();
				if(fontFaceSpinner!=null) fontFaceSpinner.setAdapter(adapter);
				this.selectFontSpinnerItem();

				if(fontFaceSpinner!=null) 
					fontFaceSpinner.setPopupBackgroundDrawable(ContextCompat.getDrawable(this, R.color.white));

				optionsMenu.findItem(R.id.overflow).setIcon(R.drawable.ic_action_overflow);
				optionsMenu.findItem(R.id.overflow).setIcon(R.drawable.ic_action_overflow);
				optionsMenu.findItem(R.id.ic_action_note).setIcon(R.drawable.ic_action_note);
				optionsMenu.findItem(R.id.ic_action_tts_listen).setIcon(R.drawable.ic_action_headphone);

				if(fontRow!=null) fontRow.setBackgroundColor(Color.WHITE);

				Button fontSize = (Button) findViewById(R.id.fontSizeLow);
				if(fontSize!=null) fontSize.setTextColor(Color.BLACK);
				fontSize = (Button) findViewById(R.id.fontSizeHigh);
				if(fontSize!=null) fontSize.setTextColor(Color.BLACK);

				if(themeRow!=null) themeRow.setBackgroundColor(Color.WHITE);
				if(brightnessRow!=null) brightnessRow.setBackgroundColor(Color.WHITE);

				getSupportActionBar().setDisplayHomeAsUpEnabled(true);

				getSupportActionBar().setHomeButtonEnabled(true);
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_arrow_back); 
				
				findViewById(R.id.readingDisplayLayout)
				.setBackground(getResources().
						getDrawable(R.drawable.border_display_settings));
				findViewById(R.id.fontItemSeperator)
				.setBackgroundColor(getResources().
						getColor(R.color.displaycontrols_border));
				findViewById(R.id.fontSizeSeperator)
				.setBackgroundColor(getResources().
						getColor(R.color.displaycontrols_border));
				findViewById(R.id.themeBorder)
				.setBackgroundColor(getResources().
						getColor(R.color.displaycontrols_border));
				findViewById(R.id.dayNightSeperator)
				.setBackgroundColor(getResources().
						getColor(R.color.displaycontrols_border));
				findViewById(R.id.brightnessBorder)
				.setBackgroundColor(getResources().
						getColor(R.color.displaycontrols_border));

				ImageView brightLowIcon = (ImageView) findViewById(R.id.brightLow);
				brightLowIcon.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_brightness_low_ps_light));

				ImageView brightHightIcon = (ImageView) findViewById(R.id.brightHigh);
				brightHightIcon.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_brightness_high_ps_light));

				// The reverse rewrite, turning night highlight spans back to the day color.
				this.runJavascript("document.body.innerHTML = "
						+ "document.body.innerHTML.replace("
						+ "new RegExp('<span style=\"background-color:#808014','g'),"
						+ "'<span style=\"background-color:rgb(249,249,116,0.6)');", webView);


				if(listenCloseButton!=null)
					listenCloseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_listen_close)); 
				if(listenPreviousButton!=null)
					listenPreviousButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_playprevious)); 
				if(listenPlayButton!=null)
					listenPlayButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play)); 
				if(listenNextButton!=null)
					listenNextButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_playnext));
				if(listenSpeedButton!=null) {
					listenSpeedButton.setTextColor(getResources().getColor(R.color.black));
				}
				LinearLayout footer = (LinearLayout) findViewById(R.id.listen_footer);
				footer.setBackgroundColor(getResources().getColor(R.color.white));
			}

		}
	}

	/**
	 * Returns the stored night-mode value, or null when it is unset, JSON null or unreadable.
	 */
	private String getSavedNightMode() {
		SharedPreferences sharedPreferences = getSharedPreferences("readingpagesps", Context.MODE_PRIVATE);

		String jsonString = sharedPreferences.getString("readingposition", null);

		if(jsonString != null) {
			try {
				JSONObject rootJsonObj = new JSONObject(jsonString);

				if(!rootJsonObj.isNull("nightmodejson")) {
					return rootJsonObj.getString("nightmodejson");			
				}

			}
			catch(Exception jex) {

			}


		}

		return null;
	}

	/**
	 * Returns the stored font face, or null when it is unset or unreadable; callers then fall back
	 * to the Serif entry.
	 */
	private String getSavedFontFace() {
		SharedPreferences sharedPreferences = getSharedPreferences("readingpagesps", Context.MODE_PRIVATE);

		String jsonString = sharedPreferences.getString("readingposition", null);

		if(jsonString != null) {
			try {
				JSONObject rootJsonObj = new JSONObject(jsonString);

				if(!rootJsonObj.isNull("fontfacejson")) {
					return rootJsonObj.getString("fontfacejson");			
				}

			}
			catch(Exception jex) {

			}
		}

		return null;
	}

	/**
	 * Returns null on any failure, including a stored size that is not a number. One size is
	 * stored for all articles.
	 */
	private Integer getSavedFontSize(String id) {
		SharedPreferences sharedPreferences = getSharedPreferences("readingpagesps", Context.MODE_PRIVATE);

		String jsonString = sharedPreferences.getString("readingposition", null);

		if(jsonString != null) {
			try {
				JSONObject rootJsonObj = new JSONObject(jsonString);

				if(!rootJsonObj.isNull("fontsizejson")) {
					return Integer.valueOf(rootJsonObj.getString("fontsizejson"));			
				}

			}
			catch(Exception jex) {

			}
		}

		return null;
	}

	/*Load saved scroll position*/
	private Float getSavedScrollPosition(String id) {

		// Text view positions are stored under the id with "text" appended, so an article keeps
		// separate web and text positions; for example, id 42 in text mode looks up the key
		// "42text".
		if(textViewMode) id += "text";

		SharedPreferences sharedPreferences = getSharedPreferences("readingpagesps", Context.MODE_PRIVATE);

		String jsonString = sharedPreferences.getString("readingposition", null);

		if(jsonString != null) {
			try {
				JSONObject rootJsonObj = new JSONObject(jsonString);
				JSONArray readingPositionJsonArray = (JSONArray) rootJsonObj.get("readingpositionjson");
				int len = readingPositionJsonArray.length();
				for(int k=0; k<len; k++) {
					JSONObject readingPositionJsonObject = (JSONObject) readingPositionJsonArray.get(k);

					if(readingPositionJsonObject!=null) {
						if(readingPositionJsonObject.has(id)) {
							return Float.valueOf(readingPositionJsonObject.getString(id));
						}

					}
				}
			}
			catch(Exception jex) {

			}
		}

		return null;
	}

	/**
	 * Inverse of getScrollRatio; for example, ratio 0.3 with content height 4000 and top 0 scrolls
	 * to 1200.
	 */
	private void restoreScrollPosition(WebView view, Float position) {
		float offset = (view.getContentHeight() - view.getTop()) * position;
		view.scrollTo(0, Math.round(view.getTop() + offset));
	}

	/**
	 * Stores the scroll ratio in readingpositionjson, an array of one-key objects whose values are
	 * strings. Every entry that already has the key is updated; otherwise a new entry is appended.
	 * The root object and the array are created when missing, and nothing here removes entries.
	 */
	public void saveScrollPosition(String id, float scrollY) {

		// Uses the same text-mode suffix as getSavedScrollPosition, so saves and lookups use
		// matching keys.
		if(textViewMode) id += "text";

		//read the saved json object
		SharedPreferences sharedPreferences = getSharedPreferences("readingpagesps", Context.MODE_PRIVATE);

		String jsonString = sharedPreferences.getString("readingposition", null);

		JSONObject rootJsonObj = null;

		try {
			if(jsonString != null) {

				rootJsonObj = new JSONObject(jsonString);

				JSONArray readingPositionJsonArray = null;

				if(!rootJsonObj.isNull("readingpositionjson")) {

					readingPositionJsonArray = (JSONArray) rootJsonObj.get("readingpositionjson");

				}

				else {

					readingPositionJsonArray = new JSONArray();
				}

				boolean readingPositionFound = false;
				JSONObject readingPositionJsonObject = null;
				for(int k=0; k<readingPositionJsonArray.length(); k++) {
					readingPositionJsonObject = readingPositionJsonArray.getJSONObject(k);

					// isNull is true both for a missing key and for a JSON null, so only entries
					// holding a value are updated.
					if(!readingPositionJsonObject.isNull(id)) {
						readingPositionJsonObject.put(id, String.valueOf(scrollY));
						readingPositionFound = true;
					}

				}

				// A new one-key object is appended only when no existing entry matched.
				if(!readingPositionFound) {
					readingPositionJsonObject = new JSONObject();

					readingPositionJsonArray.put(readingPositionJsonObject.put(id, String.valueOf(scrollY)));
				}

				rootJsonObj.put("readingpositionjson", readingPositionJsonArray);

			}

			else {

				rootJsonObj = new JSONObject();

				JSONArray readingPositionJsonArray = new JSONArray();

				JSONObject readingPositionJsonObject = new JSONObject();

				readingPositionJsonObject.put(id, String.valueOf(scrollY));

				readingPositionJsonArray.put(readingPositionJsonObject);

				rootJsonObj.put("readingpositionjson", readingPositionJsonArray);
			}

			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("readingposition", rootJsonObj.toString());
			editor.commit();

		}
		catch (JSONException jex) {

		}
	}

	/**
	 * Methods called from page JavaScript. They run on a WebView thread rather than the main
	 * thread, so UI work is posted through uiHandler.
	 */
	class JsBridge {
		/**
		 * Set by getHilite so that the next getParagraph call is ignored once.
		 */
		boolean skipNextParagraph = false;

		/**
		 * Receives the html captured at full progress; pageHtml is written from the bridge thread.
		 */
		@JavascriptInterface
		public void processHTML(String html) {
			pageHtml = html;
		}

		@JavascriptInterface
		public void getHilite(String paragraph) {

			if(!StringUtils.isBlank(paragraph)) {
				selectedText = paragraph;

				uiHandler.post(highlightRunnable);
				skipNextParagraph = true;
			}
		}

		/**
		 * While speaking, jumps to the paragraph index the page reports and restarts speech there
		 * with a flush. suppressUtterance makes the next completion clear the flag instead of
		 * advancing. Indexes that are -1 or out of range are ignored.
		 */
		@JavascriptInterface
		public void getParagraph(String paragraph, int index) {
			if(skipNextParagraph) {
				skipNextParagraph = false;
				return;
			}

			if(tts==null) return;

			if(tts.isSpeaking() && paragraphs.size() > 0 && index!=-1 && index < paragraphs.size()) {
				paragraphIndex = index;
				suppressUtterance = true;

				speak(paragraphs.get(index), true, false);

				listenProgressController.setProgress(ArticleUtils.computeReadPercent(paragraphIndex, paragraphs));
			}

			skipNextParagraph = false;
		}
	}
	
	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	final Handler uiHandler = new Handler();
	/**
	 * Opens the highlight action mode and marks the selected text in the page.
	 */
	final Runnable highlightRunnable = new Runnable(){
		@Override
		public void run() {
			webView.startActionMode(webView.getHighlightCallback());
			webView.findAllAsync(selectedText);
		}                          
	};

	/**
	 * Id of the last utterance spoken or completed: "psspeak" for reading and "stopspeak" for the
	 * empty stop utterance.
	 */
	String utteranceId = "";
	/**
	 * Set when the stop utterance is queued, so the next completion is swallowed.
	 */
	boolean ignoreUtterance;
	/**
	 * Whether to skip the next utterance-completed event, e.g. after the previous, next or speed buttons restart speech
	 */
	public boolean suppressUtterance = false;
	/**
	 * Set when the platform has no voice data or no checker. The listen action then offers the
	 * install screen, and releaseTts skips the final stop and shutdown.
	 */
	boolean ttsUnavailable = false;
	/**
	 * ttsReady is set only by this screen's own engine init, so releaseTts leaves an engine
	 * adopted from the playlist running. playlistPending marks that this screen took speech over
	 * from the playlist.
	 */
	boolean ttsReady = false, playlistPending = false;

	
	/**
	 * Listener for click events on the "play" footer 
	 */
	private View.OnClickListener listenClickListener =  new View.OnClickListener() {
		// Footer buttons: previous, next, play/pause, speed and close. The playlist's icons are
		// kept in step in playlist mode.
		@Override
		public void onClick(View v) {
			PlaylistService playlistService = PlaylistService.getInstance();
			
			switch(v.getId()) {
			case R.id.listenPrevious:
				previousParagraph();
				break;
			case R.id.listenNext:
				nextParagraph();
				break;
			case R.id.listenPlay:
				
				ArticleUtils.getNightModeJson(PageDisplayActivity.this, Context.MODE_PRIVATE);

				// Tag "play" means speech is running, so the tap pauses it; otherwise the current
				// paragraph is spoken again from its start.
				if(listenPlayButton.getTag().equals("play")) {
					boolean paused = pauseSpeech();
					if(paused) {
						PageDisplayActivity.this.stopSpeechIfSpeaking();
						PageDisplayActivity.this.setListenPlayIcon(true);
						
						if(PageDisplayActivity.this.playlistMode && playlistService!=null) 
							playlistService.showPlayIcons();
					}
				}
				else {
					boolean started = speakCurrentParagraph();
					if(started) {
						PageDisplayActivity.this.setListenPlayIcon(false);
						if(PageDisplayActivity.this.playlistMode && playlistService!=null) 
							playlistService.showPauseIcons();
					}
				}
				break;
			case R.id.listenSpeed:
				// Cycles through 1x, 1.5x, 2x and 2.5x, then back to 1x; a stored rate outside
				// these values is kept unchanged. The current paragraph is restarted so that the
				// new rate takes effect at once.
				float currentSpeed = ArticleUtils.getSpeechRate(PageDisplayActivity.this);
				if(PageDisplayActivity.this.tts!=null) {
					if(currentSpeed==1f || currentSpeed==1.5f || currentSpeed==2f)
						currentSpeed=currentSpeed+0.5f;
					else if(currentSpeed==2.5f) currentSpeed=1f;

					ArticleUtils.saveSpeechRate(PageDisplayActivity.this, currentSpeed);
					tts.setSpeechRate(currentSpeed);
					
					//speak to immediately take effect
					if(PageDisplayActivity.this.paragraphs!=null && PageDisplayActivity.this.tts.isSpeaking() && 
							paragraphIndex >= 0 && paragraphIndex < paragraphs.size()) {
						suppressUtterance = true;
						speak(PageDisplayActivity.this.paragraphs.get(PageDisplayActivity.this.paragraphIndex), true, false);
					}
					
					PageDisplayActivity.this.listenSpeedButton.setText(speedLabel(currentSpeed));
				}
				break;
			case R.id.listenClose:
				PageDisplayActivity.this.stopSpeechIfSpeaking();
				PageDisplayActivity.this.stopListening(false);
				if(playlistService!=null) playlistService.showPlayIcons();
				break;
			}
		}
	};


	/**
	 * Creates an engine whose init callback registers this activity for completions, then sets
	 * ttsState and ttsReady from the init status.
	 */
	public void initTts() {
		tts = TtsEngine.create(this, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				tts.setOnUtteranceCompletedListener(PageDisplayActivity.this);
				ttsState = status == TextToSpeech.ERROR ? TtsInitState.ERROR : TtsInitState.INIALIZED;
				ttsReady = status != TextToSpeech.ERROR;
			}
		});
	}

	/**
	 * If this screen's engine never became ready, it only returns completions to the playlist when
	 * the playlist is waiting. Otherwise it queues the empty stop utterance, shuts the engine down
	 * unless speech is unavailable, releases it, and has the playlist release its reference too.
	 */
	public void releaseTts() {
		PlaylistService playlistService = PlaylistService.getInstance();
		if(!ttsReady) {
			if(this.playlistPending && tts!=null) {
				this.stopListening(false);

				tts.setOnUtteranceCompletedListener(playlistService);
			}
			
			return;
		}

		if (tts != null) {
			if(!ttsUnavailable) {
				this.speak("", true, true);
				tts.shutdown();
			}

			tts.release();

			if(playlistService!=null) playlistService.releaseTts();
		}
	}

	/**
	 * Marks the text in the page, then speaks it under the id "psspeak". With isStop it queues the
	 * empty "stopspeak" utterance and clears the page matches. flush replaces whatever is queued.
	 * The stored speech rate is applied on every call.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void speak(final String text, boolean flush, boolean isStop) {
		findInPage(text);
		
		utteranceId = "psspeak";
		
		if(isStop) {   
			ignoreUtterance = true;
			utteranceId = "stopspeak";
			webView.clearMatches();
		}
		
		int queueMode = TextToSpeech.QUEUE_ADD;
		if(flush)
			queueMode = TextToSpeech.QUEUE_FLUSH;

		if (tts != null) {
			tts.setSpeechRate(ArticleUtils.getSpeechRate(this));
			
			tts.speak(text, queueMode, null, utteranceId);
		}

	}

	/**
	 * Chains reading. After a normal utterance it advances paragraphIndex and queues the next
	 * paragraph; past the last one it shows the finished state and records full progress. A
	 * pending ignoreUtterance or the stop id ends handling, and suppressUtterance consumes one
	 * completion without advancing. "playlistspeak" is treated like "psspeak".
	 */
	@Override
	public void onUtteranceCompleted(String utteranceId) {
		this.utteranceId = utteranceId;
		
		if(ignoreUtterance) {
			ignoreUtterance = false;
			
			return;
		}
		
		if("stopspeak".equals(utteranceId)) {
			ignoreUtterance = false; 
			
			return;
		}
		
		boolean speakNext = ("psspeak".equals(utteranceId) || "playlistspeak".equals(utteranceId));
		if(speakNext) {
			if(!suppressUtterance) {
				paragraphIndex = paragraphIndex+1;
				if(paragraphs==null || 
						paragraphIndex >= paragraphs.size()) { 
					// For example, with 5 paragraphs, finishing index 4 moves the index to 5 and
					// ends reading.
					if(this.paragraphs!=null && paragraphIndex >= paragraphs.size()) {
						onSpeechFinished();
						
						ArticleUtils.saveSpeechProgress(this, 1000, urlId);
						updateListenProgress(100);
					}
				}
				else {
					// Only records progress here; the next paragraph is queued without a flush.
					this.stopSpeechIfSpeaking();
					
					updateListenProgress(ArticleUtils.computeReadPercent(paragraphIndex, paragraphs));
					speak(paragraphs.get(paragraphIndex), false, false);
				}
				
			} else {
				suppressUtterance = false;
			}
		}
	}
	
	/**
	 * In playlist mode, hands reading back to the playlist. Its completions and its callback to
	 * this screen are reset, its listener gets the read percent, and its screen's button shows
	 * play or pause according to whether the engine is speaking.
	 */
	protected void saveTtsPlaylistState() {
		PlaylistService playlistService = PlaylistService.getInstance();

		if (this.playlistMode && this.tts!=null && playlistService!=null) {
			// Reverses the shift made in onCreate: the playlist's list has one extra leading
			// entry, so local index 2 becomes 3.
			playlistService.paragraphIndex = this.paragraphIndex + 1;
			
			tts.setOnUtteranceCompletedListener(playlistService);
			
			if(playlistService.playlistListener!=null)
				playlistService.playlistListener.onParagraphUpdated(ArticleUtils.computeReadPercent(
					this.paragraphIndex, this.paragraphs), this.paragraphIndex, urlId);
			
			
			if(playlistService.playlistCallback != null) {
				playlistService.playlistCallback = null;
			}
			
			if(playlistService.activity!=null) {
				if(tts.isSpeaking())
					playlistService.activity.updatePlayPauseButton(false);
				else  playlistService.activity.updatePlayPauseButton(true);
			}
			
		}
	}
	
	/**
	 * Posts the bar update to the main looper because it is called from speech callbacks, and
	 * mirrors the progress to the playlist in playlist mode.
	 */
	private void updateListenProgress(final int progress) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listenProgressController.setProgress(progress);
			}
		});
		
		if(this.playlistMode) {
			PlaylistService ps = PlaylistService.getInstance();
			if(ps!=null) ps.updateProgress(progress);
		}
	}
	
	/**
	 * Resets the UI after the last paragraph: the listen item title, the play icon and the page
	 * matches. It is posted to the UI thread because it is called from the completion callback.
	 */
	private void onSpeechFinished() {
		this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	optionsMenu.findItem(R.id.ic_action_tts_listen).setTitle(R.string.tts_listen);
        		
        		setListenPlayIcon(true);
        		
        		webView.clearMatches();
            }
		});
	}

	/**
	 * Reads the stored highlights off the main thread and applies them to the page on the UI
	 * thread when done.
	 */
	private class LoadHighlightsTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			highlightItems = ArticleUtils.getHighlightsFor(getApplicationContext(), Context.MODE_PRIVATE, urlId);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			applyHighlights();
		}
	}

	/**
	 * Builds the text view online. It posts the URL to the extraction service, wraps the returned
	 * content in the main-content div, and builds the article page with its title, author and
	 * date. It then processes the page's images and saves the result. When extraction fails it
	 * falls back to StorageFiles.saveArticle. onPostExecute loads whatever file exists.
	 */
	private class ExtractArticleTask extends AsyncTask<String, String, String> {

		MenuItem menuItem;

		public ExtractArticleTask(MenuItem menuItem_) {
			menuItem = menuItem_;
		}

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Extracts the article text from the url and saves it locally
		 * */
		@Override
		protected String doInBackground(String... args) {
			String articleUrl = args[0];
			String articleId = args[1];

			String content = null, title = null, articleauthor = null, pubDate = null, imgUrl = null;

			// The service address can be replaced through a system property.
			String textExtractUrl = System.getProperty("cyratix.reader.extract.url", "https://service.reader.example/text/extract.php"); 

			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("accept", "html"));
			params.add(new BasicNameValuePair("url", articleUrl));
			JSONObject jObj = ArticleUtils.postFormForJson(textExtractUrl, params);
			if (jObj != null) {
				try {
					if(!jObj.isNull("content")) content = jObj.getString("content");
					if(!jObj.isNull("title")) title = jObj.getString("title");
					if(!jObj.isNull("author")) articleauthor = jObj.getString("author");
					if(!jObj.isNull("date")) pubDate = jObj.getString("date");
					if(!jObj.isNull("og_image")) imgUrl = jObj.getString("og_image");

				} catch (Exception e) {

				}

			}

			Integer storageLoc = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(PageDisplayActivity.this)
					.getString("storage_location", "1"));
			
			// No response, blank content, or the content "FAILED" all count as an extraction
			// failure.
			if(jObj==null || StringUtils.isBlank(content) || "FAILED".equals(content)) {
				if(!StorageFiles.hasText1(urlId, storageLoc, PageDisplayActivity.this)) {
					if(StorageFiles.saveArticle(articleUrl, urlId, storageLoc, PageDisplayActivity.this)) {
						ArticleUtils.addDownloadedUrl(urlId, PageDisplayActivity.this, Context.MODE_PRIVATE);
					}
				}

				return null;
			}

			StringBuilder documentContent = new StringBuilder();
			documentContent.append("<div paperspandiv=\"1\" id=\"main-content\">").
			append(content).
			append("</div>");

			Document htmlDocument = Jsoup.parse(documentContent.toString());

			// Falls back to the article id when the service gives no title.
			String titleToUse = articleId;
			if(!StringUtils.isBlank(title)) titleToUse=title;

			String htmlToShow = ArticleUtils.buildArticleDocument(htmlDocument, articleUrl, 
					titleToUse, PageDisplayActivity.this, articleauthor, pubDate);

			ArticleImages articleImages = new ArticleImages();

			Document documentWithImages = Jsoup.parse(htmlToShow);
			documentWithImages = articleImages.processImages(documentWithImages, imgUrl, 
					ArticleUtils.getLastDomainSegment(ArticleUtils.extractHost(articleUrl)), urlId, true, storageLoc, 
					getApplicationContext());

			//save text locally

			StorageFiles.writeText(documentWithImages.outerHtml(), urlId, ".html", 
					2, storageLoc, PageDisplayActivity.this);

			return null;
		}

		@Override
		protected void onProgressUpdate(String... args) {

		}

		/**
		 * Looks for the saved text file under the chosen storage location. It shows a toast when
		 * there is none, and otherwise loads the file and retitles the view item.
		 */
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {

			Integer storageLoc = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(PageDisplayActivity.this)
					.getString("storage_location", "1"));
			
			File sdcardFile = StorageFiles.findArticleHtml(urlId, storageLoc, PageDisplayActivity.this);

			if(!(sdcardFile!=null && !StringUtils.isBlank(sdcardFile.getPath()))) {
				showToast(R.string.problemtextview_oninternet, Toast.LENGTH_LONG);
			}


			else {	

				webView = createWebView(urlTitle);
				webView.loadUrl(fileScheme + sdcardFile.getPath());
				textViewMode = true;		
				this.menuItem.setTitle(getString(R.string.text_webview));

			}
			
		}
	}

	/**
	 * Records each followed link for sharing and external opening, and lets the WebView load it
	 * itself by returning false. The chrome client is set again on every link.
	 */
	private class PageClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(chromeClient!=null) view.setWebChromeClient(chromeClient);

			clickedUrl = url;

			return false;
		}
	}
	
	/**
	 * With isplay true it shows the play icon and tags the button "pause" (speech paused). With
	 * false it shows the pause icon and tags it "play" (speech running). The drawable comes from
	 * the day or night theme attribute.
	 */
	private void setListenPlayIcon(boolean isplay) {
		boolean nightMode = ArticleUtils.getNightModeJson(PageDisplayActivity.this, Context.MODE_PRIVATE) != null;
		
		
		int imageResId = R.attr.ic_action_play;
		String tag = "pause";
		if(!isplay) {
			imageResId = R.attr.ic_action_pause;
			tag = "play";
		}
		
		TypedArray ta = getTheme().obtainStyledAttributes(
				nightMode ? R.style.Theme_Ps_dark : R.style.Theme_Ps_Light, 
						new int[]{imageResId});
		int resourceId = ta.getResourceId(0, 0);
		ta.recycle();
		
		Drawable img = getResources().getDrawable(resourceId);
		
		listenPlayButton.setImageDrawable(img);
		listenPlayButton.setTag(tag);
	}

	/**
	 * Hide the ListenFooter
	 * @param animate Whether to slide the footer out of view
	 */
	public void hideListenFooter(boolean animate) {
		LinearLayout footer = (LinearLayout) findViewById(R.id.listen_footer);
		if(animate && footer.getVisibility() == View.VISIBLE) this.slideToBottom(footer);

		footer.setVisibility(View.GONE);
	}
	
	/**
	 * Get the contents of the html page in text and start speaking
	 */
	public void loadArticleParagraphs(String htmlPage) {
		if(StringUtils.isBlank(htmlPage)) return;
		
		// Only elements with class articlepara are read, which the text view markup provides.
		// Without them the user is told the page is not loaded, or has no content.
		AbstractCollection<Element> paragraphsElements = Jsoup.parse(htmlPage).select(".articlepara");
		if(paragraphsElements!=null && paragraphsElements.size() >= 1) {

    		int paraCount = paragraphsElements.size();
    		paragraphs = new ArrayList<>(paraCount);
    		for(Element paragraphElement: paragraphsElements) {
    			paragraphElement.id();
    			
    			String paragraphString = paragraphElement.text();
    			if(StringUtils.isBlank(paragraphString)) continue;
    			
    			paragraphString = paragraphString.replace("|", "");
    			paragraphs.add(paragraphString);
    		}
    		
    		if(paragraphs.isEmpty()) {
            	this.showToast(R.string.tts_nocontent, Toast.LENGTH_LONG);
            	if(optionsMenu!=null) 
    				optionsMenu.findItem(R.id.ic_action_tts_listen).setTitle(R.string.tts_listen);
            }
    		else {
    			this.prepareListenFooter();
        		setListenPlayIcon(false);
    			
        		
        		paragraphIndex = 0;
        		
        		// Resumes from the saved progress when it points inside the list; for example, a
        		// saved 3 out of 10 starts at the fourth paragraph. A value of 0 or one at or past
        		// the end starts at the top.
        		Integer speechProgress = ArticleUtils.getSpeechProgress(this, urlId, true);
    			if(speechProgress > 0 && speechProgress < this.paragraphs.size()) {
    				paragraphIndex = speechProgress;
    			}

    			speak(this.paragraphs.get(this.paragraphIndex), false, false);
    			
    			listenProgressController.setProgress(ArticleUtils.computeReadPercent(this.paragraphIndex, this.paragraphs));
    			
    			if(optionsMenu!=null)
    				optionsMenu.findItem(R.id.ic_action_tts_listen).setTitle(R.string.tts_stoplisten);
    		}
    	} else {
    		if(!this.pageLoaded) this.showToast(R.string.tts_pagenotloaded, Toast.LENGTH_LONG);
    		else this.showToast(R.string.tts_nocontent, Toast.LENGTH_LONG);
    		
    		if(optionsMenu!=null) 
    			optionsMenu.findItem(R.id.ic_action_tts_listen).setTitle(R.string.tts_listen);
    	}
	}
	
	/**
     * Setup on-screen text to speech play controllers
     */
    private void setupListenFooter() {
    	// Must be rerun after each createWebView, because the footer views belong to the current
    	// layout.
    	listenFooter = findViewById(R.id.listen_footer);

    	listenCloseButton = (ImageView) findViewById(R.id.listenClose); 
    	listenCloseButton.setOnClickListener(listenClickListener);  
    	listenPreviousButton = (ImageView) findViewById(R.id.listenPrevious); 
    	listenPreviousButton.setOnClickListener(listenClickListener);  
    	listenPlayButton = (ImageView) findViewById(R.id.listenPlay); 
    	// Tag "pause" means not speaking, so the first play tap starts the current paragraph.
    	listenPlayButton.setTag("pause");
    	listenPlayButton.setOnClickListener(listenClickListener);  
    	listenNextButton = (ImageView) findViewById(R.id.listenNext); 
    	listenNextButton.setOnClickListener(listenClickListener);  
    	listenSpeedButton = (Button) findViewById(R.id.listenSpeed); 
    	listenSpeedButton.setOnClickListener(this.listenClickListener);
		this.listenSpeedButton.setText(this.speedLabel(ArticleUtils.getSpeechRate(this)));
		
    	listenProgressBar = (ProgressBar) findViewById(R.id.listen_progress);
    	listenProgressController = new ListenProgressController(listenProgressBar, 1500L);
	}
	
	/**
	 * Any rate other than 1.5, 2 or 2.5 is labelled 1x.
	 */
	private String speedLabel(float speed) {
		if(speed==1.5f) return "1.5x";
		else if(speed==2f) return "2x";
		else if(speed==2.5f) return "2.5x";
		
		return "1x" ;
	}

	/**
	 * Playlist notification. It pauses or resumes here, records the state on the playlist service
	 * and updates this screen's icon.
	 */
	@Override
	public void onPlayPauseToggled(String urlId, boolean isPause) {
		PlaylistService playlistService = PlaylistService.getInstance();
		if(isPause) {
			this.pauseSpeech();
			if(playlistService!=null) playlistService.speaking = false;
		}
		else {
			this.speakCurrentParagraph();
			if(playlistService!=null) playlistService.speaking = true;
		}
		
		this.setListenPlayIcon(isPause);
	}
	
	/**
	 * Shows the view at once and plays the slide-in animation. The text-only settings row is
	 * visible only in text view mode.
	 */
	public void slideToTop(View sView){
		Animation ani = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_top_display);
		ani.setDuration(500);
		ani.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				sView.clearAnimation();
			}
		});

		sView.startAnimation(ani);

		sView.setVisibility(View.VISIBLE);
		
		View settings = findViewById(R.id.textViewOnlySettings);
		settings.setVisibility(View.GONE);
		if(textViewMode) {
			settings.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Pauses by flushing with the empty stop utterance. The position stays at paragraphIndex, so
	 * resuming restarts that paragraph from its beginning.
	 */
	public boolean pauseSpeech() {
		this.speak("", true, true);
		
		return true;
	}
	
	/**
	 * Speaks the current paragraph, queued behind anything pending. When the index is out of
	 * range, such as 5 of 5 after finishing, it restarts at the first paragraph with a flush. With
	 * no engine or paragraphs it shows an error toast. It returns true in every case.
	 */
	public boolean speakCurrentParagraph() {
		boolean started = false;
		if(tts!=null && paragraphs!=null && paragraphs.size() > 0) {
			if(this.paragraphIndex >= 0 && this.paragraphIndex < paragraphs.size()) {
				started = true;
				this.listenProgressController.setProgress(ArticleUtils.computeReadPercent(this.paragraphIndex, paragraphs));
				
				this.speak(paragraphs.get(this.paragraphIndex), false, false);
			}
			else if(this.paragraphIndex >= paragraphs.size() || this.paragraphIndex < 0) { 
				started = true;
				if(paragraphs.size() > 0) {
					this.paragraphIndex = 0;
					this.listenProgressController.setProgress(ArticleUtils.computeReadPercent(this.paragraphIndex, paragraphs));

					this.speak(paragraphs.get(this.paragraphIndex), true, false);
				}
			}
		}
		else {
			this.showToast(R.string.tts_article_error, Toast.LENGTH_LONG);
			started = true;
		}
		
		return started;
	}
	
	/**
	 * Moves ahead one paragraph. While paused (not speaking, tag "pause") it only marks the
	 * paragraph in the page; otherwise it speaks it with a flush and suppresses one completion.
	 * Past the end it stops the engine, shows the finished state and pins the index at the list
	 * size.
	 */
	private void nextParagraph() {

		if(paragraphs!=null) {
			paragraphIndex = paragraphIndex+1;

			if(paragraphIndex < paragraphs.size()) { 
				updateListenProgress(ArticleUtils.computeReadPercent(paragraphIndex, paragraphs));
				if(tts!=null && !tts.isSpeaking() && listenPlayButton.getTag().equals("pause")) {
					if(paragraphIndex < paragraphs.size()) {
						this.findInPage(paragraphs.get(paragraphIndex));
					}
				}
				else {
					suppressUtterance = true;
					speak(paragraphs.get(paragraphIndex), true, false);
				}
			}
			else if(paragraphIndex >= paragraphs.size()) { 
				this.stopSpeechIfSpeaking();
				updateListenProgress(100);
				if(tts!=null) tts.stop();
				
				this.onSpeechFinished();
				paragraphIndex = paragraphs.size();
			}
			
		}
	}

	/**
	 * Moves back one paragraph, clamping at the first. From the finished position (index equal to
	 * size) it returns to the last paragraph and, if playing, shows the pause icon. Playing means
	 * speaking with tag "play"; otherwise the paragraph is only marked in the page.
	 */
	private void previousParagraph() {

		if(paragraphs!=null) { 
			
			if(paragraphIndex <= 0 && paragraphs.size() > 0) {
				paragraphIndex = 0;
				String pText = paragraphs.get(paragraphIndex);
				if(this.isPlayingSpeech()) {
					suppressUtterance = true;
					speak(pText, true, false);
				}
				else {
					this.findInPage(pText);
				}
			}
			else if(paragraphIndex < paragraphs.size()) 
			{
				paragraphIndex = paragraphIndex-1;
				String pText = paragraphs.get(paragraphIndex);
				if(!this.isPlayingSpeech()) {
					this.findInPage(pText);
				}
				else {
					suppressUtterance = true;
					pText = paragraphs.get(paragraphIndex);
					speak(pText, true, false);
				}
			}

			else if(paragraphIndex == paragraphs.size()) {
				paragraphIndex = paragraphIndex-1;
				String pText = paragraphs.get(paragraphIndex);
				if(!this.isPlayingSpeech()) {
					this.findInPage(pText);
				}
				else {
					this.setListenPlayIcon(false);
					pText = paragraphs.get(paragraphIndex);
					speak(pText, true, false);
				}
			} 


			updateListenProgress(ArticleUtils.computeReadPercent(paragraphIndex, paragraphs));
		}
	}
	
	/**
	 * Requires both that the engine is speaking and that the footer shows the running state.
	 */
	private boolean isPlayingSpeech() {
		return this.tts!=null && this.tts.isSpeaking() && listenPlayButton.getTag().equals("play");
	}

	/**
	 * Silences speech with the stop utterance, resets the listen item title and hides the footer,
	 * sliding it out only when hideFooter is true. optionsMenu must already exist.
	 */
	private void stopListening(boolean hideFooter) {
		this.speak("", true, true);
		optionsMenu.findItem(R.id.ic_action_tts_listen).setTitle(R.string.tts_listen);
		this.hideListenFooter(hideFooter);
	}
	
	/**
	 * Sends the URLs, destination emails, title and read time asynchronously with the session's
	 * authorization header and the device locale. A response with an empty body is reported as a
	 * failure.
	 */
	private void sendToKindle(List<String> urls, List<String> kindleEmails, String docTitle, String readtime) {
		ApiClientFactory.createContentApi(this)
				.sendToKindle(SessionManager.getAuthorizationHeader(this),
						urls, kindleEmails, docTitle, readtime, Locale.getDefault().toString())
				.enqueue(new Callback<ApiResponse>() {

					@Override
					public void onFailure(Throwable t) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.kindle_book_send_failed),
									Toast.LENGTH_LONG)
								.show();					

					}

					@Override
					public void onResponse(Response<ApiResponse> response,
							Retrofit retrofit) {
						if (response.body() == null) {
							onFailure(null);
							return;
						}
						Toast.makeText(getApplicationContext(),
								getString(R.string.kindle_book_send_success_single),
								Toast.LENGTH_LONG)
								.show();
					}

				});
	}
}
