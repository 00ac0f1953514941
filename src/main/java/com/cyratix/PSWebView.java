/*
 * WebView that shows an article for PageDisplayActivity and reacts to reading gestures.
 * onScrollChanged records the scroll direction in chromeHidden and showChrome, and the gesture
 * listener's onScroll applies those flags through refreshFullscreenState, hiding or showing the
 * system bars and action bar. Touches stop continuous scrolling, volume keys page through the
 * text, and a right swipe from the left edge returns to the folder list. Selections open one of
 * two action-mode callbacks that copy, share, search, or add and remove highlights in preferences,
 * on the server or in a sync queue. setPageDisplayActivity and setupGestureDetector must run
 * before input arrives.
 */
package com.cyratix;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import androidx.core.app.NavUtils;

import api.ApiClientFactory;
import api.ApiResponse;
import api.SessionManager;

import premium.PremiumManager;
import premium.UpgradeReason;

import com.google.common.base.Strings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class PSWebView extends WebView {

    /**
     * Set by applyFullscreen the first time it gets a layout, so the content margin reset there
     * runs only once per view.
     */
    boolean layoutInitialized = false;

    //Counters indicate if user has reversed their scroll direction and we need to change the fullscreen state
    int scrollDownCount = 0;
    int scrollUpCount = 0;

    /**
     * Direction flags written by onScrollChanged and read by refreshFullscreenState: chromeHidden
     * asks for fullscreen and showChrome asks for the bars back; setting one clears the other.
     */
    boolean chromeHidden = false;
    boolean showChrome = false;

    //set to true when the user touches the screen
    boolean touchActive = false;

    /**
     * Loaded from the scroll_volume preference in setPageDisplayActivity; when false,
     * dispatchKeyEvent passes every key straight to WebView.
     */
    boolean volumeKeyScroll = false;

	/**
	 * Called from onScrollChanged whenever the scaled content bottom is at or above the view's
	 * bottom edge, so it can fire on every scroll step while there.
	 */
	public OnBottomReachedListener bottomReachedListener = null;
	private int bottomReachedOffset = 0; 

	/**
	 * Host activity whose fields (handler, tts, selectedText, urlId and others) most methods here
	 * read and change; null until setPageDisplayActivity.
	 */
	PageDisplayActivity activity;
	GestureDetector gestureDetector;

	/**
	 * Sent as the folderId extra when returnToFolder navigates to the parent screen; when null, no
	 * extra is added.
	 */
	String currentFolderId;
	
	//true while the system UI is hidden
	boolean uiHidden = false;
	/**
	 * True from onCreateActionMode until onDestroyActionMode, or until a tap or long press
	 * finishes the mode held in actionMode.
	 */
	boolean actionModeActive = false;
	
	/**
	 * Taken from activity.getSupportActionBar(). It is null until setPageDisplayActivity runs or the first scroll
	 * event fetches it.
	 */
	androidx.appcompat.app.ActionBar fullscreenController;
	public ActionMode actionMode;
    /**
     * Chosen in startActionMode: the caller's callback when it is a HighlightSelectCallback,
     * otherwise a new PageSelectCallback.
     */
    public ActionMode.Callback actionModeCallback;

	/**
	 * Constructor used for layout inflation; the handlers need setPageDisplayActivity and
	 * setupGestureDetector to have been called.
	 */
	public PSWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Queue a new highlight for sync
	 */
	private void queueHighlightSync(String urlId, String hilitetext){
		   // The queue is one JSON string under syncJobJson, shaped like
		   // {"syncTasks":[{"operation":"highlight","urlid":...,"hiliteText":...,"times":"0"}]}; a
		   // missing string starts an empty list, and each call appends one task.
		   SharedPreferences syncpref = activity.getSharedPreferences("syncPreferences", Context.MODE_PRIVATE);
		   String updateStr = syncpref.getString("syncJobJson", null);
		   JSONArray taskList;
		   JSONObject updateObj;
		   try{
			   if(updateStr == null){
			    	updateObj = new JSONObject();
			    	taskList = new JSONArray();
			    	updateObj.put("syncTasks", taskList);//Put highlights into a sync task list json.	
			   }else{		   
				   // An existing queue is parsed and its task list reused, so earlier tasks stay
				   // in order ahead of the new one.
				   updateObj = new JSONObject(updateStr);
				   taskList = (JSONArray)updateObj.get("syncTasks");
			   }
		        JSONObject syncTask = new JSONObject();
		        syncTask.put("operation", "highlight");//Add highlight to the list and overwrite syncJobJson
		        syncTask.put("urlid", urlId);
		        syncTask.put("hiliteText", hilitetext);
		        syncTask.put("times", "0"); //Set retries to 0.
		        taskList.put(syncTask);
		        updateObj.put("syncTasks", taskList);
			    SharedPreferences.Editor syncEditor = syncpref.edit();
			    syncEditor.putString("syncJobJson", updateObj.toString());
				// commit writes synchronously; any parse or cast failure above goes to the catch,
				// which shows a toast and leaves the stored queue unchanged.
				syncEditor.commit();			   
		   }catch(Exception e){
			   Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.highlight_sync_problem), Toast.LENGTH_SHORT).show();

		   }
	}

	/**
	 * Setup the user so that they return to the folder article display.
	 */
	private void returnToFolder() {
		// Stores the reading position as a scroll ratio for this article before leaving.
		if(activity.urlId != null && activity.webView != null){
	       	activity.saveScrollPosition(activity.urlId, activity.getScrollRatio(activity.webView));			
		}
		
		if (activity != null) {
			activity.pageHtml = null;
			// Speech is shut down on exit except in playlist mode, where it keeps playing.
			if (activity.tts != null && !activity.playlistMode) {
				activity.tts.shutdown();
			}
		}
		// Pauses this WebView's processing before the activity is left.
		onPause();
		Intent articlesIntent = NavUtils.getParentActivityIntent(activity);
		if (currentFolderId != null) {
			articlesIntent.putExtra("folderId", currentFolderId);
		}
		articlesIntent.putExtra("customCall", true);
		// CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and removes the
		// screens above it, rather than stacking a new folder list.
		articlesIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		NavUtils.navigateUpTo(activity, articlesIntent);
	}

	private void refreshFullscreenState() {
		
		// Clearing touchActive lets onScrollChanged pass scroll changes to the superclass again
		// after a touch began.
		touchActive = false;
		
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
	    Boolean preferContinuousScroll = userPrefs.getBoolean("autoscroll_continuous", false);
	    // With autoscroll_continuous on, the scroll runnable removed on touch down is posted
	    // again, but only once the page is loaded and nothing is autoscrolling.
	    if(preferContinuousScroll && !activity.autoScrolling && activity.pageLoaded){
			activity.handler.post(activity.scrollRunnable);
			activity.continuousScroll = true;
			activity.scrollDelay = 80;//This is where continuous scrolling kicks in
		}
	    
	    // Undoes the suspension set on touch down.
	    activity.scrollSuspended = false;
	    Boolean autoFullscreen = userPrefs.getBoolean("auto_fullscreen", false);
	    FrameLayout webViewLayout = (FrameLayout) activity.findViewById(R.id.mainWebView);
		final int sdk = android.os.Build.VERSION.SDK_INT;
		// Nothing below changes unless auto_fullscreen is on and the page is loaded; showChrome is
		// checked before chromeHidden.
		if (activity.pageLoaded && autoFullscreen) {
			if (showChrome) {
				// show status/nav bars and app nav bar
				this.showSystemUi(sdk);

                if(activity.listenFooter != null){
				    // Lifts the listen footer by the navigation bar height so the returning bar
				    // does not cover it; the fullscreen branch puts the margin back to 0.
				    int bottomMargin = ArticleUtils.getNavigationBarHeight(activity);
				    ArticleUtils.setBottomMargin(activity.listenFooter,
						    bottomMargin);
                }
			} else if (chromeHidden) {
				this.applyFullscreen(webViewLayout, sdk);

                if(activity.listenFooter != null) {
					ArticleUtils.setBottomMargin(activity.listenFooter, 0);
                }
			} else if (!fullscreenController.isShowing()) {
				fullscreenController.show();
				return;
			}
		}
	}
	
	private void postHighlight(String postUrlId, String hiliteText){
       // Sends the encoded highlight asynchronously; a response is ignored and only a failure
       // shows a toast, so nothing is queued for retry here.
       ApiClientFactory.createContentApi(activity).addHighlight(SessionManager.getAuthorizationHeader(activity), postUrlId, hiliteText).enqueue(new Callback<ApiResponse>(){
           @Override
           public void onResponse(Response<ApiResponse> response, Retrofit retrofit){
           }
           @Override
           public void onFailure(Throwable t){
               Toast.makeText(activity, activity.getString(R.string.highlight_save_problem), Toast.LENGTH_LONG).show();
           }
       });
	}
	
	/**
	 * Remove highlight from the locally stored psjson.
	 */
	private boolean removeLocalHighlight(String hiliteText){
		   //Search for highlight in local copy of psjson and remove it
		   if(Strings.isNullOrEmpty(hiliteText) || Strings.isNullOrEmpty(activity.urlId)){
			   return false;
		   }
		   // Article data is the psjson string in the response preferences; without it there is
		   // nothing to edit.
		   SharedPreferences settings = activity.getSharedPreferences("response", Context.MODE_PRIVATE);
		   String articleObjStr = settings.getString("psjson", null);
		   if(Strings.isNullOrEmpty(articleObjStr)){
			   return false;
		   }
		   JSONArray highlightsArr;
		   JSONObject articleObj, highlightsObj;
		   try {
		        articleObj = new JSONObject(articleObjStr);
		        // Return value: true only when the article has no highlights key; every other
		        // path, including a finished removal, returns false.
		        if(articleObj.isNull("highlights")){
		            return true;
		        } else{
		        	// highlights holds objects keyed by article urlId, each mapping to an array of
		        	// entries with an hitext field; only the arrays under the current urlId are
		        	// rebuilt.
		        	highlightsArr = (JSONArray)articleObj.get("highlights");
		            for(int i = 0; i < highlightsArr.length(); i++){
		            	try{
			            	highlightsObj = (JSONObject)highlightsArr.get(i);
			            	if(highlightsObj.isNull(activity.urlId)){
			            		continue;
			            	}
			            	JSONArray jsonArray = (JSONArray)highlightsObj.get( activity.urlId);
				        	JSONArray workingArr = new JSONArray();
				            // Every entry whose hitext equals the text exactly is dropped, so
				            // duplicates go together; other entries keep their order.
				            for(int h = 0; h < jsonArray.length(); h++){
					            JSONObject jMatch = (JSONObject)jsonArray.get(h);
					            if(!hiliteText.equals(jMatch.getString("hitext"))){
					            	workingArr.put(jMatch);
					            }
					        }
				            highlightsObj.put(activity.urlId, workingArr);
		            	}catch(Exception e){
		            		// A malformed element is skipped and left as it was.
		            		continue;
		            	}
		            }
		            articleObj.put("highlights", highlightsArr);
		            // The edited object is written back over psjson with a synchronous commit.
		            SharedPreferences.Editor editor = settings.edit();
		            editor.putString("psjson", articleObj.toString());
		            editor.commit();
		            return false;
		        }
		   } catch (JSONException je) {
		   }
	       return false;
	}

	// Escapes text so it can be placed inside the single-quoted selector of the highlight removal script.
	// Every character other than an ASCII letter or digit is written as a JavaScript unicode escape,
	// so the text stays inside its string literal and is unaffected by URL decoding of the javascript: URL.
	private static String escapeSelectorText(String text) {
		if (text == null) {
			return null;
		}
		String selectorText = text.replace("\\", "\\\\").replace("'", "\\'");
		StringBuilder escaped = new StringBuilder(selectorText.length() * 6);
		for (int i = 0; i < selectorText.length(); i++) {
			char c = selectorText.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				escaped.append(c);
			} else {
				// OR-ing with 0x10000 makes toHexString yield five digits, and dropping the first
				// pads to four: a space (0x20) gives 10020, then 0020.
				escaped.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
			}
		}
		return escaped.toString();
	}
	
    private void hideSystemUi(){
    	// The flag is set first; dispatchKeyEvent and onSingleTapUp read it to decide between
    	// hiding and showing.
    	uiHidden = true;
        final View decorView = activity.getWindow().getDecorView();
        // Hide the status nav bar
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // IMMERSIVE keeps the bars hidden while the user interacts until they swipe from an edge;
        // the LAYOUT flags lay content out as if the bars were gone so it does not jump.
        decorView.setSystemUiVisibility(uiOptions);
    }
    
	@Override
    public boolean dispatchKeyEvent(KeyEvent event){
		if(!this.volumeKeyScroll){
			return super.dispatchKeyEvent(event);
		}
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Volume up pages up and volume down pages down by half a view (pageUp and pageDown with
        // false); a press also hides the system UI if it is showing.
        switch(keyCode){
        case KeyEvent.KEYCODE_VOLUME_UP:
            if(action == KeyEvent.ACTION_DOWN){
            	// While text-to-speech is speaking the key goes to default handling, so the
            	// buttons still change volume.
            	if(activity.tts != null && activity.tts.isSpeaking()){
            		return super.dispatchKeyEvent(event);
            	}
            	if(!this.uiHidden){
            		this.hideSystemUi();
            	}
            	pageUp(false);
            }
            // Returning true for both down and up events of these keys keeps the system from also
            // changing the volume.
            return true;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            if(action == KeyEvent.ACTION_DOWN){
            	if(activity.tts != null && activity.tts.isSpeaking()){
            		return super.dispatchKeyEvent(event);
            	}
            	if(!this.uiHidden){
                	this.hideSystemUi();
            	}
            	pageDown(false);
            	
            }
            return true;
        default:
            return super.dispatchKeyEvent(event);
        }
    }

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		// A touch down stops continuous scrolling and marks it suspended; refreshFullscreenState
		// restarts it and clears the suspension after a scroll gesture.
		switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touchActive = true;
			//suppress any continuous scroll
    	    if(activity != null && activity.handler != null && activity.scrollRunnable != null){
	    		activity.handler.removeCallbacks(activity.scrollRunnable);
	    		activity.autoScrolling = false;
	    		activity.scrollSuspended = true;
    	    }
            break;
        case MotionEvent.ACTION_UP:
            break;
		}
		
		// Every event is passed on, so WebView scrolling and selection keep working.
		return super.dispatchTouchEvent(ev);
	}

	public HighlightSelectCallback getHighlightCallback() {
		// A fresh callback each time; startActionMode recognises its type and keeps it instead of
		// using the page callback.
		return new HighlightSelectCallback();
	}
	
	public void applyFullscreen(FrameLayout webViewLayout, int sdk) {
		// The first call with a non-null layout resets the content margin, except in text view
		// mode, and is not repeated afterwards.
		if(!this.layoutInitialized && webViewLayout != null){
			if(!activity.textViewMode){
				activity.resetContentMargin();
			}
			layoutInitialized = true;
		}
		// Before KitKat only the action bar is hidden; later versions use the immersive system UI
		// flags.
		if (sdk < Build.VERSION_CODES.KITKAT) {
			// hide status bar
			this.fullscreenController.hide();
		} else {
			this.hideSystemUi();
		}
	}
	
    public void setupGestureDetector(){
        // Must run before any touch reaches onTouchEvent, which calls the detector without a null
        // check.
        this.gestureDetector = new GestureDetector(new PageGestureListener());
    }
	
	public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener, int offset) {
	 this.bottomReachedListener = onBottomReachedListener;
	 bottomReachedOffset = offset;
	}
	
	public void showSystemUi(int sdk){
        // Mirrors applyFullscreen: the action bar before KitKat, otherwise the decor view flags.
        if (sdk < Build.VERSION_CODES.KITKAT) {
			// show status bar
			this.fullscreenController.show();
		} else {
			this.uiHidden = false;
			final View decorView = activity.getWindow().getDecorView();
			// Undo the hide status/nav bar
			int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			// Drops HIDE_NAVIGATION, FULLSCREEN and IMMERSIVE but keeps the layout flags, so the
			// bars appear over content that stays in place.
			decorView.setSystemUiVisibility(uiOptions);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (bottomReachedListener != null) {
			// Scaled content height minus the bottom of the visible area: content 1000 at scale 2
			// is 2000, and height 800 with t 1200 also reaches 2000, so 0 fires the listener.
			if(this.getContentHeight() * this.getScale() - (this.getHeight() + t) <= 0){ 
				bottomReachedListener.onBottomReached(this);							
			}
		}
		// While a touch is active this superclass call is skipped; the call at the end still runs.
		if(!touchActive){
			super.onScrollChanged(l, t, oldl, oldt);
		}
		// Fetched here if setPageDisplayActivity has not already stored it.
		if(fullscreenController == null){
			fullscreenController = activity.getSupportActionBar();
		}

        // Each direction zeroes the opposite counter, so a turn takes two events: after an up step
        // scrollDownCount is 0 and scrollUpCount is nonzero, so the first down step leaves the
        // flags; the next sees scrollUpCount at 0 and sets chromeHidden. An unchanged t changes
        // nothing. Only flags change; refreshFullscreenState applies them.
        if (t > oldt) {
            if (fullscreenController.isShowing()) {
				if (scrollDownCount > 10 || scrollUpCount == 0) {
					chromeHidden = true;
                    showChrome = false;
				}
			}
			scrollDownCount++;
			scrollUpCount = 0;
		} else if (oldt > t) {
			// The upward case mirrors this, setting showChrome only while the action bar is
			// hidden.
			if (!fullscreenController.isShowing()) {
				if (scrollUpCount > 10 || scrollDownCount == 0) {
					showChrome = true;
					chromeHidden = false;
				}
			}
			scrollUpCount++;
			scrollDownCount = 0;
		}

		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, but its result is ignored and WebView still handles
		// the event.
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	public void setCurrentFolderId(String folderId) {
		this.currentFolderId = folderId;
	}

	public void setPageDisplayActivity(PageDisplayActivity pageDisplayActivity) {
		// A null activity is ignored, leaving any previous activity and settings in place.
		if (pageDisplayActivity == null)
			return;
		this.activity = pageDisplayActivity;
		this.fullscreenController = this.activity.getSupportActionBar();
        // volumeKeyScroll is read only here, so a preference change applies when an activity is
        // next attached.
        this.volumeKeyScroll = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("scroll_volume", false);
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		// No action mode starts while the view has no parent.
		if (getParent() == null) {
			return null;
		}
		// Highlight callbacks are kept, anything else gets the page selection callback
		if (callback instanceof HighlightSelectCallback) {
			actionModeCallback = callback;
		} else {
			actionModeCallback = new PageSelectCallback();
		}
		// Only text view mode uses the stored callback; otherwise the caller's callback is used as
		// given.
		if (activity.textViewMode) {
			return super.startActionMode(actionModeCallback);
		}
		return super.startActionMode(callback);
	}

	/**
	 * Fed by onTouchEvent; flings matter only for the return swipe, and vertical scrolls drive the
	 * fullscreen state.
	 */
	public class PageGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		int startingPointCount = e1.getPointerCount();
		int endingPointCount = e2.getPointerCount();
		// Multi-finger flings, such as a pinch, are ignored.
		if(startingPointCount > 1 || endingPointCount > 1) return false;
		try {
				// Other directions are consumed without action; the thresholds only decide whether
				// true is returned.
				if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 800) {
					//swipe left
					return true;
				}else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 800) {
					//swipe right
						if(e1.getX() <= 70){
							// A rightward fling of over 100 px at over 800 px/s that starts within
							// 70 px of the left edge returns to the folder: x from 40 to 200 at
							// 1000 px/s qualifies, the same fling from x 100 does not.
							returnToFolder();
						}
					return true;
				}else if (e1.getY() - e2.getY() > 10 && Math.abs(velocityY) > 200){
						//up
					return true;
				}else if (e2.getY() - e1.getY() > 100 && Math.abs(velocityY) > 800) {
					// going down
					return true;
				}else{
					return false;
				}
		} catch (Exception e) {
			// Any exception counts as an unhandled fling.
			return false;
		}
		}

		@Override
		public void onLongPress(MotionEvent event) {
			// A long press ends a selection menu that is already open.
			if(actionModeActive && actionMode != null){
				actionMode.finish();
				actionModeActive = false;
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
			// Moves of 3 px or less count as jitter and leave the fullscreen state alone.
			if(dy > 3 || dy < -3){
				refreshFullscreenState();
			}
			return true;
		}

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            // A tap first closes an open selection menu and does nothing else.
            if(actionModeActive && actionMode != null){
                actionMode.finish();
                actionModeActive = false;
				return true;
            }
            if(activity != null){
                View readView = activity.findViewById(R.id.readingDisplayLayout);
                // If the reading display panel is showing, the tap slides it away instead of
                // toggling the bars.
                if(readView.getVisibility() == View.VISIBLE){
                    activity.slideToBottom(readView);
                    return true;
                }
                SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
				Boolean autoFullscreen = userPrefs.getBoolean("auto_fullscreen", false);
				// While speech plays the tap leaves the bars alone; otherwise visible bars are
				// hidden only when auto_fullscreen is off, and hidden bars are shown again with
				// the same flags as showSystemUi.
				if((activity.tts == null || !activity.tts.isSpeaking())){
					if(!uiHidden){
						if(!autoFullscreen){
							hideSystemUi();
						}
					}else if(uiHidden){
						uiHidden = false;
						final View decorView = activity.getWindow().getDecorView();
		                // Undo the hide status nav bar
		                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		                decorView.setSystemUiVisibility(uiOptions);
					}
				}
			}
	        return true;
           
        }
	}

	/**
	 * Menu for ordinary selections: copy, share, web search and add highlight, each clearing the
	 * selection helper and finishing the mode.
	 */
	private class PageSelectCallback implements ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int itemId = item.getItemId();
			switch (itemId) {
			case R.id.copy:
				// Gets a handle to the clipboard service.
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity
						.getSystemService(Context.CLIPBOARD_SERVICE);
				// Creates a new text clip to put on the clipboard.
				ClipData clip = ClipData.newPlainText(activity.getString(R.string.subject_copy_clipboard), activity.selectedText);
				// Sets the clipboard's primary clip.
				clipboard.setPrimaryClip(clip);
				if(activity.selectionHelper != null){
					activity.selectionHelper.clearSelection();
				}
				Toast.makeText(activity, activity.getString(R.string.copy_to_clipboard), Toast.LENGTH_SHORT).show();
				mode.finish();
				return true;
			case R.id.select_share:
			    // The shared text is the selection, a blank line, then the article URL.
			    if(activity != null && !Strings.isNullOrEmpty(activity.selectedText)){
			    	//Create share string with url
			    	String shareString =  activity.selectedText + "\n\n" + activity.url;
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/*");
					sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);

					activity.startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_link_title)));
			    }
			    if(activity.selectionHelper != null){
					activity.selectionHelper.clearSelection();
				}
			    mode.finish();
				return true;
			case R.id.select_websearch:
				if(activity != null && !Strings.isNullOrEmpty(activity.selectedText)){
					Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
					intent.putExtra(SearchManager.QUERY, activity.selectedText);
					activity.startActivity(intent);
				}
				if(activity.selectionHelper != null){
					activity.selectionHelper.clearSelection();
				}
				mode.finish();
				return true;
			case R.id.highlight:
                // Offline without premium the highlight is not saved; the upgrade prompt is shown
                // instead.
                if(activity != null && !activity.isOnline() && !PremiumManager.isPremium(activity)){
                    new PremiumManager().showUpgradePrompt(activity, UpgradeReason.OFFLINE);
                }else{
                    if (activity != null && !Strings.isNullOrEmpty(activity.selectedText)) {
                        // Saved locally first with the raw text; only the copy sent out is
                        // URL-encoded.
                        ArticleUtils.saveHighlight(activity.getApplicationContext(), Context.MODE_PRIVATE, activity.urlId, activity.selectedText);

                        // URL-encode the user's highlight, using %20 for spaces
                        String hiliteText = activity.selectedText;
                        try {
                            hiliteText = URLEncoder.encode(activity.selectedText, "UTF-8");
                            // URLEncoder writes spaces as +, so those become %20: my note becomes
                            // my+note, then my%20note; real plus signs are already %2B. On an
                            // encoding failure the raw text is sent.
                            hiliteText = hiliteText.replaceAll("\\+", "%20");
                        }catch(Exception e){
                        }
                        // Offline the encoded text goes to the sync queue; online it is posted at
                        // once.
                        if(!activity.isOnline()) {
                            queueHighlightSync(activity.urlId, hiliteText);
                        } else{
                            postHighlight(activity.urlId, hiliteText);
                        }
                        activity.refreshHighlightColor();
                    }
                }
                if (activity.selectionHelper != null) {
                    activity.selectionHelper.clearSelection();
                }
                mode.finish();
                return true;
			default:
				break;
			}
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.page_select_actions, menu);
			// Kept so onLongPress and onSingleTapUp can finish the mode.
			actionMode = mode;
			actionModeActive = true;
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			actionModeActive = false;
			clearFocus();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False means the menu is not changed after creation.
			return false;
		}

	}

    /**
     * Menu for selections over an existing highlight: share, remove, web search and copy.
     */
    public class HighlightSelectCallback implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            switch (itemId) {

                case R.id.select_share:
                    if(activity != null && !Strings.isNullOrEmpty(activity.selectedText)){
                        //Create share string with url
                        String shareString =  activity.selectedText + "\n\n" + activity.url;
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/*");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);

                        activity.startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_link_title)));
                    }
                    if(activity.selectionHelper != null){
                        activity.selectionHelper.clearSelection();
                    }
                    mode.finish();
                    return true;
                case R.id.remove_highlight:
                    if(activity != null && !Strings.isNullOrEmpty(activity.selectedText)){
                        // Removes the local copy, then either asks SessionManager to delete it on
                        // the server or queues the removal; both use the key highlight plus urlId
                        // mapped to the raw selected text.
                        removeLocalHighlight(activity.selectedText);//Remove the highlight
                        if(activity.isOnline()){
                            Map<String, String> hlitem = new HashMap<String, String>();
                            hlitem.put("highlight" + activity.urlId, activity.selectedText);
                            SessionManager.removeHighlights(new String[]{activity.urlId}, hlitem, activity);
                        }else{
                            JSONObject dataItem = new JSONObject();
                            try {
                                dataItem.put("highlight" + activity.urlId, activity.selectedText);
                            } catch (JSONException je) { }
                            ArticleUtils.queueHighlightRemoveSync(activity.urlId, dataItem.toString(), activity);
                        }
                    }
                    if(activity.selectionHelper != null){
                        activity.selectionHelper.clearSelection();
                    }
                    // Clears the background of every span containing the selected text through
                    // jQuery; escapeSelectorText keeps quotes in the text from ending the script
                    // string.
                    loadUrl("javascript:$(\"span:contains('" + escapeSelectorText(activity.selectedText) + "')\" ).css( \"background-color\", \"rgba(100, 100, 100, 0)\" );");
                    mode.finish();
                    return true;
                case R.id.select_websearch:
                    if(activity != null && !Strings.isNullOrEmpty(activity.selectedText)){
                        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                        intent.putExtra(SearchManager.QUERY, activity.selectedText);
                        activity.startActivity(intent);
                    }
                    if(activity.selectionHelper != null){
                        activity.selectionHelper.clearSelection();
                    }
                    mode.finish();
                    return true;
                case R.id.copy:
                    // Gets a handle to the clipboard service.
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    // Creates a new text clip to put on the clipboard.
                    ClipData clip = ClipData.newPlainText(activity.getString(R.string.subject_copy_clipboard), activity.selectedText);
                    // Sets the clipboard's primary clip.
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(activity, activity.getString(R.string.copy_to_clipboard), Toast.LENGTH_SHORT).show();
                    mode.finish();
                    return true;
                default:
                    break;
            }
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.highlight_select_actions, menu);
            actionMode = mode;
            actionModeActive = true;
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionModeActive = false;
            // Also clears find-in-page match highlighting when the menu closes.
            clearMatches();
            clearFocus();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

    }

	
	/**
	 * Implemented by the host to learn that the content bottom was reached; it receives this view.
	 */
	public interface OnBottomReachedListener{
	    public void onBottomReached(View v);
	}
	
}
