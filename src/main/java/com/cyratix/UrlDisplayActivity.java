/*
 * Shows the user's saved web pages, grouped into folders, and keeps them in step with the server.
 * loadRemotePages fetches the full list, and syncCallback hands it to handleRemotePageList. That
 * method stores the JSON under "psjson" in the "response" preferences and builds the folder drawer
 * (buildFolderList) and the page list (getPagesInFolder and parsePage). The pages are shown
 * through PageListAdapter, wrapped in LoadMoreAdapter. Moves, deletes and folder edits are written
 * into the stored JSON, then either sent to the server at once or queued as tasks under
 * "syncJobJson", which SyncTaskRunner replays at startup. Search runs PageFilter over the folder's
 * pages plus searchMatches, which FilterLoadTask loads from the other folders.
 */
package com.cyratix;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.snackbar.Snackbar;
import com.cyratix.kindle.KindleBookActivity;
import com.cyratix.kindle.KindleSetupActivity;
import com.cyratix.services.PlaylistService;
import com.squareup.okhttp.ResponseBody;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import hotchemi.android.rate.AppRate;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jsoup.nodes.Document;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

import api.ApiClientFactory;
import api.ApiResponse;
import api.ContentApi;
import api.FolderResponse;
import api.SessionManager;

import android.widget.ArrayAdapter;
import app.categories.CategoryItem;
import app.categories.CategoryListDialog;
import app.categories.FilterDialog;
import app.download.StorageLocation;
import app.lifecycle.Releasable;
import org.jsoup.Jsoup;
import app.search.ArticleIndex;
import app.stats.StatsBuilder;
import app.storage.ArticleSyncer;
import app.storage.FontCache;
import app.storage.StorageFiles;
import app.storage.SyncScheduler;
import app.storage.ThemeColors;
import app.ui.ArticleRef;
import app.ui.BottomNavActivity;
import app.ui.SiteLists;
import premium.PremiumManager;
import premium.UpgradeReason;

/**
 * Also acts as gesture listener and as the callback for FilterDialog and CategoryListDialog.
 * Nearly all state is in instance fields shared by the callbacks, adapters and AsyncTasks below,
 * so their order of use matters more than their declarations.
 */
public class UrlDisplayActivity extends BottomNavActivity implements
		GestureDetector.OnGestureListener, FilterDialog.FilterListener, CategoryListDialog.CategoryPickListener {
	/**
	 * Static upper bound that LoadMoreAdapter.cacheInBackground compares the running offset
	 * against. The local variables named pageCount in other methods shadow it and do not change
	 * it.
	 */
	static int pageCount;
	/**
	 * Passed to trackScreen at the end of onCreate.
	 */
	private String trackerScreenName = "ListScreen";
    /**
     * One drawer row. buildFolderList sets pageCount to the length of the folder's array under
     * "userurls". selectFolder adds these counts across all folders to decide whether to load in
     * the background.
     */
    private class FolderItem {
		protected String folderId;
		protected String folderName;
		protected String userId;
		protected int pageCount;

		FolderItem(String fId, String fName, String uId, int pCount) {
			folderId = fId;
			folderName = fName;
			userId = uId;
			pageCount = pCount;
		}

		@Override
		public String toString() {
			return folderId + " 's folderName: " + folderName;
		}
	};
    /**
     * One saved page, built from a JSON entry by parsePage or from a fresh save in saveNewPage.
     * The adapters, filter and comparators read and sometimes change its fields directly, so one
     * instance is shared by every list it appears in.
     */
    static class PageItem
	{
		protected String url;
		protected String domain;
		protected String title;
		protected String urlId;
		protected String userId;
		protected String dateAdded;
		/**
		 * True when the page id is in the list that getDownloadedPageIds reads from
		 * "downloadedurlprefs".
		 */
		protected Boolean downloaded;
		protected String shortDomain;
		protected String imageUrl;
		protected String mainText;
		protected String author;
		protected String readTime;
		protected String category;
		/**
		 * Value of the JSON "read" field, or 0 when that field is null. getUnreadPages selects on
		 * the same field.
		 */
		protected Integer readStatus;
		/**
		 * Id of the folder whose array held this page. openPage passes it as "urlFolderId", which
		 * matters for cross-folder search hits whose folder is not the current one.
		 */
		protected String folderId;
		/**
		 * Set only by PageFilter when a numeric search matched on reading time, so that getView
		 * shows the minutes for that row. It is cleared again whenever the filter runs with
		 * filtering set.
		 */
		protected boolean readTimeMatched;

		PageItem(String url, String domain, String title, String urlId, String userId, String dateAdded, Boolean downloaded, String shortDomain, String imageUrl, String mainText, String author, String readTime, String category, Integer readStatus, String folderId)
		{
			this.urlId = urlId;
			this.title = title;
			this.url = url;
			this.domain = domain;
			this.userId = userId;
			this.dateAdded = dateAdded;
			this.downloaded = downloaded;
			this.shortDomain = shortDomain;
			this.imageUrl = imageUrl;
			this.mainText = mainText;
			this.author = author;
			this.readTime = readTime;
			this.category = category;
			this.readStatus = readStatus;
			this.folderId = folderId;
		}

		@Override
		public String toString(){
			return title + " " + url + " " + domain;
		}

	};
	ProgressDialog progressDialog;
	LayoutInflater layoutInflater;
	/**
	 * Source list for the page adapters. ArrayAdapter works on the list it is given, so after
	 * setupAdapters the adapter's remove, add and clear calls (including those in publishResults)
	 * change this same vector.
	 */
	Vector<PageItem> pages;
	/**
	 * Current page adapter; setupAdapters and showEmptyState replace it with a new instance each
	 * time they run.
	 */
	PageListAdapter pageAdapter;
	FolderListAdapter folderAdapter;
	LoadMoreAdapter loadMoreAdapter;
	ListView pageListView;

    /**
     * Found and hidden by the LoadMoreAdapter constructor.
     */
    ProgressBar progressBar;
	private ListView folderListView;
    private LinearLayout leftDrawer;
    /**
     * Drawer folder list, with the default folder first. FolderListAdapter wraps this vector, so
     * folderAdapter.remove also removes the folder from here, which selectFolder indexes into.
     */
    Vector<FolderItem> folders;

    private ActionBarDrawerToggle drawerToggle;

    private ShimmerFrameLayout shimmerLayout;
	EditText searchBox;
	ImageView clearSearchButton;
	FrameLayout searchLayout;

    /**
     * Title and id of the folder being shown. While null or empty, several methods fall back to id
     * "1", the folder that buildFolderList names with the read_later string.
     */
    String currentFolderTitle = null;

    String currentFolderId  = null;

	SwipeRefreshLayout swipeRefreshLayout;
	boolean pagesLoaded = false;
	/**
	 * True between onResume and onPause; showMessageDialog checks it so that no dialog opens on a
	 * paused screen.
	 */
	boolean resumed;
	/**
	 * Set from the "isRegister" extra. It makes showEmptyState show the welcome variant once and
	 * then clears itself.
	 */
	boolean isRegisterFlow = false;
	boolean retryPending = false;
	/**
	 * Number of rows LoadMoreAdapter has already covered. setupAdapters and reloads reset it to
	 * 10, and cacheInBackground advances it by 10 per batch.
	 */
	private int pageOffset = 0;
	/**
	 * Copy of the checked rows taken when the move dialog opens, so that the folder tap can still
	 * read them after the dialog is shown.
	 */
	SparseBooleanArray checkedPositions;
	/**
	 * Folder that confirmDeleteFolder hands to the delete paths; both of them remove exactly this
	 * item from folderAdapter.
	 */
	FolderItem selectedFolder;
    boolean drawerOpen = false;
	/**
	 * Parses the stored dateTime strings for DateAddedComparator. The English locale keeps day and
	 * month names parseable whatever the device language is.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZ", Locale.ENGLISH);
	/**
	 * Theme applied in onCreate. onResume compares it with the current night-mode setting and
	 * restarts the activity when they differ.
	 */
	boolean darkTheme = false;
	boolean activityCreated = false;
	/**
	 * Sort flags that getView reads: the date label shows only when sortedByDate is set, and
	 * reading minutes show when sortedByReadTime is set. Every reload and filter change resets
	 * both.
	 */
	boolean sortedByDate = false;
	boolean sortedByReadTime = false;
	/**
	 * Map from url id to note text, loaded by LoadPreferencesTask. matchesTitleKeywords searches
	 * it.
	 */
	Map<String, String> urlTitles = new HashMap<>();
	/**
	 * Direction toggles for onFilterSelected. Each tap on the same sort flips the order: the first
	 * tap gives descending order and the next gives ascending.
	 */
	boolean reverseDateOrder = false;
	boolean reverseReadTimeOrder = false;
	/**
	 * Pages of every folder except the current one, filled in the background by FilterLoadTask.
	 * PageFilter appends them to its candidates, so search also finds pages stored elsewhere.
	 */
	private Vector<PageItem> searchMatches;
	/**
	 * Full-text index, opened only when initFullTextIndex finds both the preference and premium
	 * status.
	 */
	ArticleIndex fullTextSearch;
	private DrawerLayout drawerLayout;
	private Releasable releasable;

    /**
     * Runs the adapter filter on every non-empty change. Clearing the box goes through hideSearch
     * instead, because empty text is ignored here.
     */
    public TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			// Hides the empty-state text and separator while the user types, so they do not show
			// over the results.
			hideSeparatorLine();
			if(s!=null && !StringUtils.isEmpty(s.toString())) {
				Filter filter = pageAdapter.getFilter();
				if (filter != null)
					filter.filter(s);
				pageAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
			// ignore
		}

		@Override
		public void afterTextChanged(Editable s) {
			// ignore
		}
	};
    boolean loaded = false;
	boolean syncInProgress = false;
	boolean ignoreRefresh = false;

    String pendingMessage = null;

    /**
     * Shared callback for every full-list request made by loadRemotePages. Each path ends by
     * stopping the pull-to-refresh spinner, closing any progress dialog and resetting
     * syncInProgress. Connection toasts appear only while syncInProgress is false.
     */
    Callback<ResponseBody> syncCallback = new Callback<ResponseBody>() {
		@Override
		public void onFailure(Throwable t)
		{
			if (swipeRefreshLayout != null)
				swipeRefreshLayout.setRefreshing(false);

            dismissProgressDialog(false);
            if(!syncInProgress)
				showToast(R.string.connection_error_cyratix, Toast.LENGTH_LONG);
            syncInProgress = false;
		}

		@Override
		public void onResponse(Response<ResponseBody> resp, Retrofit retrofit)
		{

			String psData = null;
            ResponseBody responseB = resp.body();
            if(responseB != null) {
				try
				{
					// On a successful reply errorBody is normally absent, so parsing it throws and
					// the exception is swallowed. The toast appears only when an error body
					// carrying both "error" and "error_description" is present.
					ResponseBody err = resp.errorBody();
					JSONObject errorParser = new JSONObject(err.string());
					String errorCode = (String) errorParser.get("error");
					String errorMsg = (String) errorParser.get("error_description");
					Toast.makeText(UrlDisplayActivity.this, "Error: " + errorCode + "|| descr: " + errorMsg, Toast.LENGTH_LONG).show();

				} catch (Exception e)
				{

				}

                try {
                    // A body that cannot be read leaves psData null and falls through to the
                    // connection-error toast.
                    psData = responseB.string();
                }catch(Exception e)
                {}

                if (!StringUtils.isEmpty(psData))
                {
                    handleRemotePageList(psData);
                } else {
                    if(!syncInProgress)
                        showToast(R.string.connection_error_cyratix, Toast.LENGTH_LONG);
                }
            } else
            {
				if(!syncInProgress)
                	showToast(R.string.connection_error_cyratix, Toast.LENGTH_LONG);
            }
            // Runs after every branch above, so the spinner and the dialog are cleared even when
            // the list could not be used.
            if (swipeRefreshLayout != null)
                swipeRefreshLayout.setRefreshing(false);

            dismissProgressDialog(false);
            syncInProgress = false;
		}
	};
    /**
     * Set by hideSearch before it runs an empty filter. publishResults uses it once to reset
     * reading-time marks and possibly show the empty state, and then clears it.
     */
    boolean filtering = false;
	LayoutInflater nullInflater = null;

    // set list and row/item click listeners
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id)
		{

			// Offline, a page opens only if a stored copy exists: either the first HTML page file
			// checked by hasOfflineCopy, or whatever StorageFiles.hasArticle reports for this
			// storage location.
			PageItem page = (PageItem) parent.getItemAtPosition(position);
			if(!isOnline()  && !hasOfflineCopy(page.urlId, 1, ".html") && !StorageFiles.hasArticle(page.urlId, StorageFiles.getStorageLocation(getApplicationContext()), getApplicationContext())) {
				showToast(R.string.nointernet_nooffline, Toast.LENGTH_SHORT);
			} else {
				openPage(page);
			}

		}
	};
    /**
     * Rows collected by the delete action; deletePagesOnServer removes these same items from the
     * adapter. movingPages plays the same role for the move action and movePagesOnServer.
     */
    List<PageItem> selectedPages = new ArrayList<>();
    List<PageItem> movingPages = new ArrayList<>();
	/**
	 * Page just added by saveNewPage. insertPendingPage puts it at the top of the next reloaded
	 * list if the server list does not already start with it.
	 */
	PageItem pendingPage = null;
	boolean fullSearchEnabled = false;


    /**
     * Compares case-insensitively against every adapter row, including the default folder, so
     * "news" is taken when "News" exists.
     */
    private boolean isFolderNameTaken(String name) {
		int count = folderAdapter.getCount();
		for (int i = 0; i < count; i++) {
			FolderItem fi = folderAdapter.getItem(i);
			if (fi.folderName.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends one authorised request for the whole page list; the result goes through syncCallback.
	 * With no authorization header no request is made and the user is asked to log in again.
	 */
	private void loadRemotePages(boolean firstConnect)
	{
		String authT = SessionManager.getAuthorizationHeader(UrlDisplayActivity.this);
		if(!StringUtils.isEmpty(authT)) {

			ContentApi iContentApi = ApiClientFactory.createContentApi(this);
			Call<ResponseBody> pageListCall = iContentApi.getAll(authT);
			pageListCall.enqueue(syncCallback);

		} else
        {
            	showReloginDialog();
        }

	}

	/**
	 * Matches a search against the note stored for the page (urlTitles), not against the page
	 * title. For example, key "red fox" and the stored text "The quick red fox" both lowercase,
	 * and each word is found, so the result is true. A page with no note never matches.
	 */
	private boolean matchesTitleKeywords(String keyword, String urlId)
	{
		String pageTitle = urlTitles.get(urlId);
		if(StringUtils.isEmpty(pageTitle))
			return false;

		pageTitle = pageTitle.toLowerCase();
		keyword = keyword.toLowerCase();

		// every word of the keyword has to appear in the title
		return containsAllWords(keyword, pageTitle);
	}

	/**
	 * Uses plain substring tests, so "fox" also matches "foxes" and word order does not matter. An
	 * empty or blank target splits to one empty word, which every haystack contains, so the result
	 * is then true.
	 */
	private boolean containsAllWords(String target, String haystack) {

		String[] words = target.trim().split("\\s+");


		boolean found = true;
		for (String word : words) {
			if( !haystack.contains(word) ) {
				found = false;
			}
		}
		return found;
	}

	/**
	 * Returns a map whose "isavailable" entry is "available" only for writable external storage;
	 * callers compare against that string. The other states also carry a "message" text.
	 */
	private Map<String, String> getSdCardStatus() {
		String state = Environment.getExternalStorageState();

		Map<String, String> sdCardStatus = new HashMap<String, String>();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
            sdCardStatus.put("isavailable", "available");
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
            sdCardStatus.put("isavailable", "notavailable");
            sdCardStatus.put("message", "SD Card is available only for read.");
		} else
        {
            sdCardStatus.put("isavailable", "notavailable");
            sdCardStatus.put("message", "SD Card not available.");
		}

		return sdCardStatus;
	}

	/**
	 * The page time goes through ArticleUtils.roundToMinutes before the numeric compare. A
	 * non-numeric page time never matches. A non-numeric limit is skipped, so the other limits are
	 * still tried.
	 */
	private boolean matchesReadingTime(String pageTime, List<String> keywords)
	{
		// The page time is rounded first, so the comparison is in whole minutes; an empty result
		// means there is no usable time.
		pageTime = ArticleUtils.roundToMinutes(pageTime);
		if(StringUtils.isEmpty(pageTime))
			return false;

		try
		{
			Integer pageReadingTime = Integer.valueOf(pageTime);
			// The page matches if it fits under any one limit. For example, rounded time "7" with
			// limits ["10"] gives 7 ≤ 10, which is true; with limits ["5"] the result is false.
			for(String keyMax : keywords)
			{
				try
				{
					Integer maxReadTime = Integer.valueOf(keyMax);
					if(pageReadingTime.intValue() <= maxReadTime.intValue())
						return true;
				}catch(NumberFormatException nfe)
				{
					continue;
				}

			}
		}catch(NumberFormatException nfe)
		{
			return false;
		}

		return false;
	}

	/**
	 * Checks that the words of keyword occur in the title in the given order, each later word
	 * preceded by a space. For example, "red fox" in "the red fox": " red" is at 3, so offset
	 * becomes indexOf("red") = 4; " fox" is then found from 6 at 7, so the result is true. "fox
	 * red" fails, because " red" is not found after the fox.
	 */
	private boolean matchesPhrase(String keyword, String pageTitle)
	{

		String[] words = keyword.split(" ");
		int wordCount = words.length;
		int wordIndex = 1;
		int offset;

		// The first word must open the title or follow a space. If neither holds, offset stays at
		// the -1 from the failed search and the loop below is skipped.
		if(pageTitle.startsWith(words[0]) || (offset = pageTitle.indexOf(" " + words[0])) > -1)
			offset = pageTitle.indexOf(words[0]);

		while(wordIndex < wordCount && offset > -1)
		{
			String nextWord = " " + words[wordIndex];
			// Each later word is searched from two characters past the previous match, so it has
			// to come after it.
			offset = pageTitle.indexOf(nextWord, offset+2);
			++wordIndex;
		}

		return offset > -1;
	}

	/**
	 * The download is allowed at any time unless the "wifionly_download" preference is set, in
	 * which case it needs a connected Wi-Fi network.
	 */
	private boolean canDownloadNow() {

		boolean preference = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("wifionly_download", false);
		if (preference) {
			return isWifiConnected();
		}

		return true;
	}


	private boolean isWifiConnected(){

        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(networkInfo.isConnected()){
           return true;
        } else
        	return false;

	}

	/**
	 * Collects, across all folders, which url ids carry each category, and stores that map in
	 * "categories_prefs" for the category filter. For example, pages "11" and "12" both marked
	 * "tech" give the key "tech" with the set {"11","12"}. When no page has a category, the
	 * previously stored sets are left unchanged.
	 */
	private void saveFolderCategories(JSONObject json)
	{

		if(json == null)
			return;

		//Create setup for each category name
		//For each one add the associated URL Ids from the userurls list

		Vector<String> folderIds = new Vector<String>();

		try
		{
			JSONObject userUrls = (JSONObject) json.get("userurls");
			JSONObject folderMap = (JSONObject) json.get("folders");

			Iterator<String> folderIter = folderMap.keys();
			Map<String, Set<String>> categoryMap = new HashMap<String, Set<String>>();
			while (folderIter.hasNext()) {
				String fid = folderIter.next();

				// Folders that have a name but no array under "userurls" hold no pages and are
				// skipped.
				if(userUrls.isNull(fid))
					continue;

				JSONArray userUrlsInFolder = (JSONArray) userUrls.get(fid);
				int fCount = userUrlsInFolder.length();

				//For the folder add urls to category map
				for (int j = 0; j < fCount; j++) {
					Object pageObj = null;
					try
					{
						pageObj = userUrlsInFolder.get(j);
						if (pageObj != null && pageObj instanceof JSONObject) {
							JSONObject page = (JSONObject) pageObj;
							// A page without a "category" key throws here, and only that entry is
							// skipped by the inner catch.
							String category = (String) page.get("category");

							//Get set for category
							if(!StringUtils.isEmpty(category))
							{
								String urlId = (String) page.get("urlId");
								Set<String> catList = categoryMap.get(category);
								if(catList == null)
									catList = new HashSet<String>();

								catList.add(urlId);
								categoryMap.put(category, catList);

							}



						}

					} catch(JSONException e)
					{
						continue;
					}
				}
			}

			if(!categoryMap.isEmpty())
			{
				SharedPreferences.Editor spEditor = getSharedPreferences("categories_prefs", Context.MODE_PRIVATE).edit();
				// Clears the file first, so a category that no longer occurs does not keep a stale
				// set of ids.
				spEditor.clear();
				Set<Map.Entry<String, Set<String>>> catEntries = categoryMap.entrySet();
				for(Map.Entry<String, Set<String>> catEntry: catEntries) {
					spEditor.putStringSet(catEntry.getKey(), catEntry.getValue());
				}

				spEditor.commit();
			}
		} catch(JSONException e)
		{

		}

	}


	/**
	 * Move URLs in the saved SharedPreferences JSON from one folder to another
	 * @throws JSONException
	 */
	private void moveUrlsLocally(String sourceFid, String destinationFolderId, List<String> urls) throws JSONException
	{
		// Rewrites the stored list so that the moved pages sit at the head of the destination
		// folder, in their source order, followed by the destination's earlier pages. For example,
		// source [a,b,c], urls [b] and destination [d] become [a,c] and [b,d]. A missing
		// destination array is created; a missing source array throws to the caller.
		SharedPreferences prefs=getSharedPreferences("response", MODE_PRIVATE);
		String rawJson = prefs.getString("psjson", null);
		if(rawJson == null)
			return;

		JSONObject jsonRoot = new JSONObject(rawJson);
		JSONObject urlMap = (JSONObject) jsonRoot.get("userurls");

		if(urlMap == null)
			return;

		JSONArray sourcePages = (JSONArray) urlMap.get(sourceFid);
		JSONArray removedPages = new JSONArray();
		List<JSONObject> movingPages = new ArrayList<JSONObject>();
		int sourcePageCount = sourcePages.length();

		//Remove the pages from the source folder
		for(int i = 0; i < sourcePageCount; i++)
		{
			JSONObject page = (JSONObject) sourcePages.get(i);
			String urlId = page.getString("urlId");

			if(!urls.contains(urlId))
				removedPages.put(page);
			else
				movingPages.add(page);
		}

		//Update the pages in the source folder with the removed pages
		urlMap.put(sourceFid, removedPages);

		//Add the moved pages to the destination folder
		JSONArray destinationPages = null;
		if(urlMap.isNull(destinationFolderId))
			destinationPages = new JSONArray();
		else
			destinationPages = (JSONArray) urlMap.get(destinationFolderId);

		JSONArray updatedPages = new JSONArray();
		int destinationPageCount = destinationPages.length();

		//Add the removed pages to the destination folder
		for(JSONObject page : movingPages)
		{
			updatedPages.put(page);
		}

		//Copy over all the other pages
		for(int i = 0; i < destinationPageCount; i++)
		{
			updatedPages.put(destinationPages.get(i));
		}
		//Update the destination folder
		urlMap.put(destinationFolderId, updatedPages);

		//Update the master array
		jsonRoot.put("userurls", urlMap);

		SharedPreferences.Editor spEditor = prefs.edit();
		spEditor.putString("psjson", jsonRoot.toString());
		spEditor.commit();

	}

	/**
	 * Opens the search bar with focus and the soft keyboard, or closes it through hideSearch; the
	 * views are looked up on first use.
	 */
	private void toggleSearch() {
		if (searchLayout == null) {
			searchLayout = (FrameLayout) findViewById(R.id.searchLayout);
		}
		if (searchLayout.getVisibility() == View.VISIBLE) {

			hideSearch();
		} else {

			searchLayout.setVisibility(View.VISIBLE);
			if (searchBox == null)
				searchBox = (EditText) findViewById(R.id.search_box);

			searchBox.requestFocus();

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Reload the page list from the server if automatic sync is set, otherwise schedule a sync job
	 */
	private void runAutoSync()
	{
		// With "auto_sync" on, the list is fetched right away with the refresh spinner showing;
		// otherwise requestSync schedules a background refresh instead.
		boolean autoSync = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_sync", false);
		if(autoSync)
		{
			if (swipeRefreshLayout != null)
				swipeRefreshLayout.setRefreshing(true);

            loadRemotePages(true);

		} else
			requestSync();

	}

	/**
	 * Queues a single "deletegroupurl" task for all the given pages, with their ids joined by
	 * commas (pages "5" and "9" give "5,9"), and "times" starting at "0" for SyncTaskRunner's
	 * retry count. It then edits the stored JSON through removePagesLocally.
	 */
	private void deletePagesOffline(List<PageItem> pages)
	{
		//Remove pages locally
		SharedPreferences sharedPref = getSharedPreferences("syncPreferences", MODE_PRIVATE);
		String jsonJob = sharedPref.getString("syncJobJson", null);
		JSONObject syncJob = null;
		try
		{

			// The first queued task creates the job skeleton {"syncTasks": []}; later tasks are
			// appended to the array already saved.
			if(jsonJob == null)
			{
				syncJob = new JSONObject();
				syncJob.put("syncTasks", new JSONArray());
			} else
			{
				syncJob = new JSONObject(jsonJob);
			}

			JSONArray syncTasks = (JSONArray) syncJob.get("syncTasks");

			JSONObject deleteTask = new JSONObject();
			deleteTask.put("operation", "deletegroupurl");
			StringBuffer sb = new StringBuffer();
			int pageCount = pages.size();
			for(int i = 0; i < pageCount; i++)
			{
				PageItem pi = pages.get(i);
				sb.append(pi.urlId);
				if(i < pageCount - 1)
				{
					sb.append(",");
				}
			}

            deleteTask.put("urlid", sb.toString());
            deleteTask.put("times", "0");
			syncTasks.put(deleteTask);
			syncJob.put("syncTasks", syncTasks);
			SharedPreferences.Editor spEditor = sharedPref.edit();
			spEditor.putString("syncJobJson", syncJob.toString());
			spEditor.commit();

			removePagesLocally(pages);
		} catch(Exception e)
		{

		}

		//Finally delete the pages locally
		for(PageItem pi : pages)
		{
			// The rows leave both the shown list and allPages, even if queuing failed. Without
			// removePage, the next filter would bring them back from allPages.
			pageAdapter.remove(pi);
			pageAdapter.removePage(pi);
		}

	}


	/**
	 * Move a page offline if there is not internet connection
	 * @param moveFolder
	 * @param pages
	 */
	private void movePagesOffline(FolderItem moveFolder, List<PageItem> pages)
	{

		//Move pages locally
		List<String> urls = new ArrayList<String>();
		// The ids are kept twice: as a list for moveUrlsLocally, and comma-joined for the queued
		// task that SyncTaskRunner later splits on ",".
		StringBuffer sb = new StringBuffer();
		int pageCnt = pages.size();

		//Create comma separated String of Urls
		for(int i = 0; i < pageCnt; i++)
		{
			PageItem pi = pages.get(i);
			urls.add(pi.urlId);
			sb.append(pi.urlId);
			if(i < pageCnt - 1)
			{
				sb.append(",");
			}
		}

		SharedPreferences sharedPref = getSharedPreferences("syncPreferences", MODE_PRIVATE);
		String jsonJob = sharedPref.getString("syncJobJson", null);
		JSONObject syncJob = null;
		try
		{
			if(jsonJob == null)
			{
				syncJob = new JSONObject();
				syncJob.put("syncTasks", new JSONArray());
			} else
				syncJob = new JSONObject(jsonJob);

			JSONArray syncTasks = (JSONArray) syncJob.get("syncTasks");
			//Add Move Request to Task List
			JSONObject moveTask = new JSONObject();
			// Carries the destination id, so that SyncTaskRunner's "movetofolder" branch can call
			// moveUrls with it.
			moveTask.put("operation", "movetofolder");
			moveTask.put("urlid", sb.toString());
			moveTask.put("folderid", moveFolder.folderId);
			moveTask.put("times", "0");
			syncTasks.put(moveTask);
			syncJob.put("syncTasks", syncTasks);

			SharedPreferences.Editor spEditor = sharedPref.edit();
			spEditor.putString("syncJobJson", syncJob.toString());
			spEditor.commit();


			//Move the urls locally in the saved page list
			moveUrlsLocally(currentFolderId, moveFolder.folderId, urls);

		} catch(Exception e)
		{
			showToast(R.string.move_folder_problem, Toast.LENGTH_SHORT);
		}

		// The rows are dropped from the screen even when queuing or the local move failed; the
		// toast above is then the only sign.
		if(pageAdapter != null) {
			for (PageItem pi : pages) {
				pageAdapter.remove(pi);
				pageAdapter.removePage(pi);
			}
		}
	}

	/**
	 * Queues a "deletefolder" task, removes the folder's name entry from the stored "folders" map
	 * and removes selectedFolder from the drawer. The folder's array under "userurls" stays in the
	 * stored JSON.
	 */
	private void deleteFolderOffline(FolderItem dFolder)
	{
		SharedPreferences sharedPref = getSharedPreferences("syncPreferences", MODE_PRIVATE);
		String jsonJob = sharedPref.getString("syncJobJson", null);
		JSONObject syncJob = null;
		try
		{
			if(jsonJob == null)
			{
				syncJob = new JSONObject();
				syncJob.put("syncTasks", new JSONArray());
			} else
				syncJob = new JSONObject(jsonJob);

			JSONArray syncTasks = (JSONArray) syncJob.get("syncTasks");

			//Add Delete Folder Request to Task List
			JSONObject deleteTask = new JSONObject();
			deleteTask.put("operation", "deletefolder");
			deleteTask.put("folderid", dFolder.folderId);
			deleteTask.put("times", "0");
			syncTasks.put(deleteTask);
			syncJob.put("syncTasks", syncTasks);
			SharedPreferences.Editor spEditor = sharedPref.edit();
			spEditor.putString("syncJobJson", syncJob.toString());
			spEditor.commit();

			//remove folder from jsonArray
			removeFolderLocally(dFolder.folderId);
			folderAdapter.remove(selectedFolder);
		}catch(Exception e)
		{
			showToast(R.string.removefolder_problem, Toast.LENGTH_LONG);
		}

	}

    /**
     * Receives a name that showNewFolderDialog has already URL-encoded. On reply, the returned id
     * and name go into the stored "folders" map, and the drawer is rebuilt from that JSON. A reply
     * without a body fails inside the try and shows the common_problem toast.
     */
    private void createFolderOnServer(String folderName)
	{
		ContentApi iContentApi = ApiClientFactory.createContentApi(this);
		String authTkn = SessionManager.getAuthorizationHeader(this);
		Call<FolderResponse> fCall = iContentApi.addFolder(authTkn, folderName);

		fCall.enqueue(new Callback<FolderResponse>() {
			@Override
			public void onResponse(Response<FolderResponse> resp, Retrofit retr) {
				FolderResponse folderResp = resp.body();
				//Add folder object to folder list
				//Notify List change
				try {
					SharedPreferences prefs = getSharedPreferences("response", MODE_PRIVATE);
					String rawJson = prefs.getString("psjson", null);
					JSONObject jsonObj = new JSONObject(rawJson);
					JSONObject folderMap = ((JSONObject) jsonObj.get("folders"));
					folderMap.put(folderResp.getFolderId(), folderResp.getFolderName());
					jsonObj.put("folders", folderMap);

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("psjson", jsonObj.toString());
					editor.commit();
					// Rebuilding through buildFolderList keeps the default folder first and the
					// others sorted, rather than appending the new one at the end.
					folders = buildFolderList(jsonObj, getAccountUserId());
					if(folderAdapter != null)
					{
						folderAdapter.clear();
						folderAdapter.addAll(folders);
					}else
						folderAdapter = new FolderListAdapter(UrlDisplayActivity.this, R.layout.folderdata, 0, folders);

					folderListView.setAdapter(folderAdapter);

				} catch(Exception e)
				{
					showToast(R.string.common_problem, Toast.LENGTH_LONG);
				}

			}

			@Override
			public void onFailure(Throwable t) {

                Toast.makeText(getApplicationContext(), getString(R.string.nointernet_addfolder), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Fetches the page with Jsoup on a background thread only to learn its title, then saves the
	 * page on the main thread in onPostExecute. A fetch error gives an empty title, so the page is
	 * still saved.
	 */
	private class FetchTitleTask extends AsyncTask<String, String, String>
	{
		String url = null;
		@Override
		protected  void onPreExecute(){

		}
		@Override
		protected String doInBackground(String... params)
		{
			Document doc;
			url = params[0];
			try
			{
				doc = Jsoup.connect(url).get();
				if(doc != null)
					return doc.title();
			} catch(IOException ioe)
			{
				return null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(String title)
		{

            if(title == null)
                title = "";

			fetchAndSavePage(url, title);
		}

	}

	/**
	 * Offers to save the first URL found in plain-text clipboard content. The snackbar appears
	 * only for a URL that has not been offered before and is not already saved, and the URL is
	 * then recorded as offered, so each one is suggested once.
	 */
	private void checkClipboardUrl()
	{
	    boolean showClipSnackBar = false;

	    String clipTxt = null;
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if(clipboard.hasPrimaryClip() == true && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) == true)
		{
			ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
			CharSequence clipText = item.getText();
			if (clipText != null){
				clipTxt = clipText.toString();
			}

		}

		if(!StringUtils.isEmpty(clipTxt)) {
		      List<String> clipUrls = ArticleUtils.extractUrls(clipTxt);
		      if(clipUrls!= null && !clipUrls.isEmpty())
		      {
		        final String clipItem = clipUrls.get(0);
		      	showClipSnackBar = !ArticleUtils.isInClipItemsShown(this, clipItem) && !ArticleUtils.isInClipItems(this, clipItem);
		        if(showClipSnackBar)
		        {
                    Snackbar.make(findViewById(R.id.drawer_layout), Html.fromHtml(getString(R.string.clip_add)) + clipItem, Snackbar.LENGTH_LONG).setDuration(0).setAction(R.string.clip_add_button,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //Fetch the page title in the background and save the page
                                    new FetchTitleTask().execute(clipItem);
                                }
                            }).show();

		          ArticleUtils.addClipItemShown(clipItem, this);
		        }
		      }
		}
	}

	/**
	 * Removes the selected rows from the screen before the request, so they stay gone even if the
	 * server call fails. On a reply with a body, CacheCleanupTask deletes each page's stored files
	 * and index entry; a reply without a body or a network failure only reports the problem.
	 */
	private void deletePagesOnServer(final List<String> urlIds)
	{
		//Remove pages from list
	    for(PageItem pi : selectedPages)
	    {
		    pageAdapter.remove(pi);
		    pageAdapter.removePage(pi);
	    }
		ContentApi iContentApi = ApiClientFactory.createContentApi(this);
		String authTkn = SessionManager.getAuthorizationHeader(this);
		Call<ApiResponse> pageRemCall = iContentApi.deleteUrls(authTkn, urlIds);
		pageRemCall.enqueue(new Callback<ApiResponse>()	{
			@Override
			public void onResponse(Response<ApiResponse> resp, Retrofit retr) {
				ApiResponse apiResponse = resp.body();
				if(apiResponse != null) {

					if (urlIds.size() == 1)
						showToast(R.string.page_deleted, Toast.LENGTH_SHORT);
					else if (urlIds.size() > 1)
					{
                        // The count comes first, so three deleted pages give "3 " followed by the
                        // page_multi_deleted text.
                        Toast.makeText(UrlDisplayActivity.this, urlIds.size() + " " + getString(R.string.page_multi_deleted), Toast.LENGTH_SHORT).show();
					}

					String[] keysArray = urlIds.toArray(new String[urlIds.size()]);
					new CacheCleanupTask().execute(keysArray);

				} else {

					showToast(R.string.nointernet_delurl, Toast.LENGTH_SHORT);

				}
			}

			@Override
			public void onFailure(Throwable t) {

				showErrorPopup( getResources().getString(R.string.nointernet_delurl), getString(R.string.network_connection_popuptitle));

			}
		});

	}

	/**
	 * Central handler for a fresh server list. It stores the JSON, rebuilds the drawer and the
	 * current folder's pages, then refreshes downloads, scheduled sync, categories and
	 * cross-folder search data. Any exception is swallowed, so a malformed reply leaves the screen
	 * as it was, apart from whatever had already changed.
	 */
	private void handleRemotePageList(String psData)
	{
        try
        {
            JSONObject json = (JSONObject) new JSONTokener(psData).nextValue();
            SharedPreferences prefs = null;

	        prefs = getSharedPreferences("response", MODE_PRIVATE);
	        SharedPreferences.Editor editor = prefs.edit();
	        editor.putString("psjson", json.toString());
	        editor.commit();

            // "1" is the default folder id throughout this class; the current folder is kept when
            // one is set.
            String fid = "1";
            if (currentFolderId != null && !currentFolderId.equals("")) {
                fid = currentFolderId;
            } else
            {
                currentFolderId = "1";
                currentFolderTitle = getString(R.string.read_later);
            }

            String userId = (String) json.get("userId");
            View view = findViewById(R.id.drawer_layout);
            // Layouts with a DrawerLayout get the full drawer; other layouts get a plain folder
            // list with the home button disabled.
            if(view != null && view instanceof DrawerLayout) {
	            if (userId != null) {
		            setupDrawer(json, userId);
	            }
            } else
            {

	            folders = buildFolderList(json, userId);
	            folderAdapter = new FolderListAdapter(this, R.layout.folderdata, 0, folders);

	            folderListView = (ListView) findViewById(R.id.folderview);
	            folderListView.setOnItemClickListener(new FolderClickListener());
	            folderListView.setAdapter(folderAdapter);

	            getSupportActionBar().setHomeButtonEnabled(false);

            }

            pages = getPagesInFolder(json, fid);
			// Done before the empty check, so a page saved just before this reload still counts
			// toward a non-empty list.
			insertPendingPage();

            if(pages != null && pages.size() > 0)
            {
			    sortedByDate = false;
			    sortedByReadTime = false;
                // The first load builds the adapters; a later load refills the existing adapter,
                // so the list view keeps its adapter.
                if(pageAdapter == null)
                    setupAdapters();
                else
                {
                   dismissProgressDialog(false);
                   // Restarts the load-more paging for the new list.
                   setPageOffset(10);
			       pageAdapter.clear();
                   for(int i=0; i < pages.size(); i++)
                   {
                       pageAdapter.add(pages.get(i));
                   }
                   // Keeps the filter base equal to the refilled rows; without it, the next search
                   // would run over the old list.
                   pageAdapter.setAllPages(pages);
                   pageAdapter.notifyDataSetChanged();
                   if(loadMoreAdapter != null)
                       loadMoreAdapter.notifyDataSetChanged();

                   // A reload shows the plain folder again, so the category or sort header is
                   // hidden.
                   RelativeLayout filterlayout = (RelativeLayout)findViewById(R.id.filterHeader);
                   if(filterlayout != null)
                       filterlayout.setVisibility(View.GONE);

                   this.setTitle(currentFolderTitle);
                }
                hideEmptyView();
	            if(isAutoDownloadEnabled())
		            applyDefaultPreferences();

                // Schedules the background refresh even right after a successful fetch, so later
                // changes are still picked up.
                requestSync();
			    saveFolderCategories(json);

			    new FilterLoadTask().execute(json);

            } else
            {
                showEmptyState();
            }

        } catch (Exception e)
        {

        }

    }

	/**
	 * Full-text search needs both the "full_search" preference and premium status. When both hold,
	 * the index is opened and its writable database is created at once on the calling thread. This
	 * runs from onCreate and again from onResume, so a changed setting takes effect on return.
	 */
	private void initFullTextIndex()
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		fullSearchEnabled = sharedPref.getBoolean("full_search", false);

		fullSearchEnabled = fullSearchEnabled && PremiumManager.isPremium(this);
		if(fullSearchEnabled)
		{
			fullTextSearch = ArticleIndex.getInstance(this, true);
			fullTextSearch.getDatabase().getWritableDatabase();
		}
	}

	/**
	 * Same pattern as deletePagesOnServer: the rows in movingPages leave the screen first, and the
	 * call's result is only reported. The caller moves the pages in the stored JSON right after
	 * this call, whatever the reply.
	 */
	private void movePagesOnServer(String folderId, List<String> urlIds)
	{
		for(PageItem pi : movingPages)
		{
			pageAdapter.remove(pi);
			pageAdapter.removePage(pi);
		}

		ContentApi iContentApi = ApiClientFactory.createContentApi(this);
		String authTkn = SessionManager.getAuthorizationHeader(this);
		Call<ApiResponse> pageMoveCall = iContentApi.moveUrls(authTkn, folderId, urlIds);
		pageMoveCall.enqueue(new Callback<ApiResponse>()	{
            @Override
            public void onResponse(Response<ApiResponse> resp, Retrofit retr) {
                ApiResponse apiResponse = resp.body();
                if(apiResponse != null) {
                    showToast(R.string.page_moved, Toast.LENGTH_SHORT);
	                if(checkedPositions != null)
						checkedPositions.clear();
                } else {

                    showToast(R.string.nointernet_moveto, Toast.LENGTH_SHORT);

                }
            }

            @Override
            public void onFailure(Throwable t) {

                showErrorPopup( getResources().getString(R.string.nointernet_moveto), getString(R.string.network_connection_popuptitle));

            }
        });
	}

    /**
     * Removes selectedFolder from the drawer before the request. On a reply, the folder id
     * returned by the server is dropped from the stored names, and the first drawer entry is
     * selected with the drawer left open. A reply without a body fails inside the try and shows
     * the error popup.
     */
    private void deleteFolderOnServer(String folderId)
    {
	    folderAdapter.remove(selectedFolder);
        ContentApi iContentApi = ApiClientFactory.createContentApi(this);
        String authTkn = SessionManager.getAuthorizationHeader(this);
        Call<FolderResponse> fCall = iContentApi.removeFolder(authTkn, folderId);

        fCall.enqueue(new Callback<FolderResponse>() {
            @Override
            public void onResponse(Response<FolderResponse> resp, Retrofit retr) {
                FolderResponse folderResp = resp.body();
                //Remove folder from the saved list and select first item
                try {
                    SharedPreferences prefs = getSharedPreferences("response", MODE_PRIVATE);
                    String rawJson = prefs.getString("psjson", null);
                    JSONObject jsonObj = new JSONObject(rawJson);
                    JSONObject folderMap = ((JSONObject) jsonObj.get("folders"));
	                folderMap.remove(folderResp.getFolderId());
                    jsonObj.put("folders", folderMap);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("psjson", jsonObj.toString());
                    editor.commit();

                    selectFolder(0, true);
                    showToast(R.string.folder_removed, Toast.LENGTH_LONG);
                } catch(Exception e)
                {
                    showErrorPopup(getString(R.string.connection_error_cyratix), getString(R.string.network_connection_popuptitle));
                }

            }

            @Override
            public void onFailure(Throwable t) {
                showErrorPopup( getString(R.string.connection_error_cyratix), getString(R.string.network_connection_popuptitle));

            }
        });
    }

    /**
     * The reply is ignored; showRenameFolderDialog has already renamed the folder locally, and
     * only a network failure is reported.
     */
    private void renameFolderOnServer(final String folderId, final String folderName)
    {
        ContentApi iContentApi = ApiClientFactory.createContentApi(this);
        String authTkn = SessionManager.getAuthorizationHeader(this);
        Call<FolderResponse> fCall = iContentApi.renameFolder(authTkn, folderId, folderName);

        fCall.enqueue(new Callback<FolderResponse>() {
            @Override
            public void onResponse(Response<FolderResponse> resp, Retrofit retr) {
            }

            @Override
            public void onFailure(Throwable t) {

				Toast.makeText(getApplicationContext(), getString(R.string.nointernet_renamefolder), Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Records a newly saved URL locally in folder "1", marks it as a saved clip, and shows it at
     * the top of the list at once. It then schedules its download when the device is online,
     * downloads are allowed now and external storage is writable. The page is kept in pendingPage,
     * so the next server reload does not lose it.
     */
    private void saveNewPage(String url, String title, String urlId)
	{
		ArticleUtils.saveUserUrl(url, title, urlId, "1", this);
		ArticleUtils.addClipItem(url, this);
		String domain = ArticleUtils.extractHost(url);
		// Holds only what is known right after saving: user id "0", no date, unread, no image or
		// read time.
		pendingPage = new PageItem(url, domain, title, urlId, "0", "", false, ArticleUtils.getLastDomainSegment(domain), "", "", "", "", "", 0, "");
		pageAdapter.insert(pendingPage, 0);
		// insert changes the shown rows and insertPage changes allPages; both are needed for a
		// later filter to include the page.
		pageAdapter.insertPage(pendingPage);
		pageAdapter.notifyDataSetChanged();
		Context appContext = getApplicationContext();
		Toast.makeText(appContext, R.string.saveUrlNotify, Toast.LENGTH_LONG).show();

		if(isOnline()) {
			if(canDownloadNow())
			{

                Map<String, String> sdCardStatus = getSdCardStatus();
                // Any state other than writable storage skips the download and tells the user that
                // offline saving failed.
                if(sdCardStatus.get("isavailable").equals("available")) {
                    JSONObject externalRequestJson = new JSONObject();
                        JSONArray urlArrayJson = new JSONArray();
                        try {
                            JSONObject urlObj = new JSONObject();
                            urlObj.put("urlId", urlId);
                            urlObj.put("url", url);
                            urlObj.put("urlTitle", title);
                            urlArrayJson.put(urlObj);
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }

                        if (urlArrayJson.length() > 0) {
                            try {
                                externalRequestJson.put("userurls", urlArrayJson);
                            } catch (JSONException je) {
                                je.printStackTrace();
                            }

                            String urlJsonDownload = externalRequestJson.toString();
                            if(!StringUtils.isEmpty(urlJsonDownload))
			                  SyncScheduler.scheduleSync(this, false, urlJsonDownload, Integer.valueOf(urlId));
                        }

                } else
                {
                    Toast.makeText(appContext, getString(R.string.saveurl_offlinefailed), Toast.LENGTH_LONG).show();
                }

            }
		}
	}


	/**
	 * pagePositions index pageAdapter rows. The read times are summed in whole minutes, skipping
	 * any that cannot be parsed: times rounding to "3" and "5" give 8. The title is the page's own
	 * title for a single titled page, and buildDateTitle otherwise.
	 */
	private void sendPagesToKindle(Integer[] pagePositions, String kindleEmail)
	{
		//get list of selected Urls

		List<String> pageUrls = new ArrayList<String>();
		Integer totalTime = 0;
		for(int i = 0; i <pagePositions.length; i++)
		{
			PageItem pi = pageAdapter.getItem(pagePositions[i]);
			pageUrls.add(pi.url);
			try
			{
				String readTime = ArticleUtils.roundToMinutes(pi.readTime);
				if(!StringUtils.isEmpty(readTime)) {
                    totalTime += Integer.valueOf(readTime);
                }
			}catch(Exception e)
			{

			}

		}

		String bookTitle = null;
		if(pagePositions.length == 1 && !StringUtils.isEmpty((pageAdapter.getItem(pagePositions[0])).title))
		{
			PageItem book = pageAdapter.getItem(pagePositions[0]);
			bookTitle = book.title;
		} else
			bookTitle = ArticleUtils.buildDateTitle();


		String[] pageUrlArray = pageUrls.toArray(new String[pageUrls.size()]);
		//Check for Edit Title preference
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// With "kindle_edit_title" set, the user edits the book in KindleBookActivity first;
		// "time" is passed as null when no read time was summed.
		if(sharedPref.getBoolean("kindle_edit_title", false))
		{
			Intent kindleBook = new Intent(this, KindleBookActivity.class);
			kindleBook.putExtra("urls",pageUrlArray);
			kindleBook.putExtra("title",bookTitle);
			kindleBook.putExtra("multi", pageUrls.size() > 1);
			kindleBook.putExtra("time", totalTime <= 0 ? null : String.valueOf(totalTime));
			startActivity(kindleBook);
		} else
		{
			try
			{
				// Encoded only on this path, where the title goes straight to the request or to
				// the queue.
				bookTitle = URLEncoder.encode(bookTitle, "UTF-8");
			} catch (Exception e)
			{

			}

			// Offline sends are queued for SyncTaskRunner's "sendtokindle" branch; the addresses
			// are split on "," in both cases.
			if(isOnline()) {
				sendToKindleServer(Arrays.asList(pageUrlArray), Arrays.asList(TextUtils.split(kindleEmail, ",")), bookTitle, String.valueOf(totalTime));
			} else
			{
				ArticleUtils.queueSendToKindleSync(pageUrls, Arrays.asList(TextUtils.split(kindleEmail, ",")), bookTitle, String.valueOf(totalTime), this);
			}
		}



	}

	/**
	 * Closes the progress dialog if it is showing. A failing dismiss, for example after the window
	 * is gone, is swallowed.
	 */
	private void dismissProgressDialog(boolean finishActivity)
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			try
			{

				progressDialog.dismiss();

			} catch (Exception e)
			{

			}
		}
	}

	/**
	 * Rebuilds the "folders" map without the given id and saves it. It throws when no list is
	 * stored, and callers catch that.
	 */
	private void removeFolderLocally(String folderId) throws JSONException
	{
		SharedPreferences prefs = getSharedPreferences("response", MODE_PRIVATE);
		String rawJson = prefs.getString("psjson", null);
		JSONObject jsonObj = new JSONObject(rawJson);
		JSONObject newFolderMap = new JSONObject();

		JSONObject folderMap = ((JSONObject) jsonObj.get("folders"));
		Iterator<String> fIds = folderMap.keys();

		while(fIds.hasNext())
		{
			String fId = fIds.next();
			if(!folderId.equals(fId))
			{
				newFolderMap.put(fId, folderMap.get(fId));
			}
		}

		jsonObj.put("folders", newFolderMap);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("psjson", jsonObj.toString());
		editor.commit();
	}

	/**
	 * Remove pages from the downloaded pages list
	 * @param pageIds
	 */
	private void removeDownloadedPageIds(List<String> pageIds)
	{
		// Keeps only the downloaded entries whose "urlid" is not among pageIds. With nothing
		// stored, there is nothing to change.
		SharedPreferences prefs = getSharedPreferences("downloadedurlprefs", MODE_PRIVATE);
		String downloadedJson = prefs.getString("downloadedurls", null);
		if(downloadedJson == null)
			return;

		try
		{
			JSONObject downloadedObj = new JSONObject(downloadedJson);
			JSONArray downloadedPages = (JSONArray) downloadedObj.get("downloadedurls");
			JSONArray remainingPages = new JSONArray();
			int pageCount = downloadedPages.length();
			for(int i = 0; i < pageCount; i++)
			{
				JSONObject downloadedPage = (JSONObject) downloadedPages.get(i);
				if(!pageIds.contains(downloadedPage.getString("urlid")))
				{
					remainingPages.put(downloadedPage);
				}
			}

			downloadedObj.put("downloadedurls", remainingPages);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("downloadedurls", downloadedObj.toString());
			editor.commit();
		} catch(JSONException je)
		{

		}


	}

	/**
	 * Drops every saved reading-position entry for this page from "readingpagesps"; removedPages
	 * passes each deleted id here.
	 */
	private void removeReadingPositions(String urlId)
	{
		SharedPreferences prefs = getSharedPreferences("readingpagesps", MODE_PRIVATE);
		String positionsJson = prefs.getString("readingposition", null);


		if(positionsJson == null)
			return;


		try
		{
			JSONObject positionsObj = null;
			positionsObj = new JSONObject(positionsJson);

			JSONArray  positions = (JSONArray)positionsObj.get("readingpositionjson");
			JSONArray keptPositions = new JSONArray();
			int itemCount  = positions.length();
			for(int i = 0 ; i < itemCount;  i++) {
				JSONObject obj = (JSONObject)positions.get(i);
				// Two keys mark a page: urlId + "text" and urlId alone, so page "42" checks
				// "42text" and "42". An entry holding neither is kept.
				Object textPosition = obj.remove(urlId + "text");
				Object position = obj.remove(urlId);
				// entries holding a position of this page are dropped
				if(textPosition == null && position == null)
					keptPositions.put(obj);

			}

			positionsObj.put("readingpositionjson", keptPositions);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("readingposition", positionsObj.toString());
			editor.commit();
		}catch(JSONException e)
        {
        }
    }

    /**
     * Removes the pages from the current folder's array in the stored JSON, then clears their
     * download records, reading positions and playlist entries. All of this sits in one try, so a
     * JSON failure in the first part skips the cleanup that follows.
     */
    public void removePagesLocally(List<PageItem> removedPages)
	{

		SharedPreferences sharedPref = getSharedPreferences("response", MODE_PRIVATE);
		try {
			//Get saved list of pages
			JSONObject json = new JSONObject(sharedPref.getString(
					"psjson", null));
			String fId = "1";
            if (currentFolderId != null && !currentFolderId.equals("")) {
				fId = currentFolderId;
            } else
            {
                currentFolderId = "1";
                currentFolderTitle = "Read Later";
            }

			JSONObject userLinks = (JSONObject) json.get("userurls");

			JSONArray uLinks = null;
			uLinks = (JSONArray) userLinks.get(fId);

			int fLinksCount = uLinks.length();
			JSONArray pageList = new JSONArray();
			List<String> urlIds = ArticleUtils.extractUrlIds(removedPages);
			for (int j = 0; j < fLinksCount; j++) {
				JSONObject webPage = (JSONObject) uLinks.get(j);
				String urlId = (String) webPage.get("urlId");

				if(!urlIds.contains(urlId))
					pageList.put(webPage);
			}

			userLinks.put(fId, pageList);
			json.put("userurls", userLinks);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("psjson", json.toString());
			editor.commit();

            //Remove downloaded page ids from list
            removeDownloadedPageIds(urlIds);
			for(String urlId: urlIds)
			{
				//Remove reading pages positions
				removeReadingPositions(urlId);
                ArticleUtils.removeFromPlaylist(urlId, this);
			}


		} catch (JSONException e) {
		}
	}

	/**
	 * Prepends the page saved by saveNewPage unless the reloaded list already starts with it. The
	 * field is cleared in every case, so the page is inserted at most once, and a reload with no
	 * pages drops it.
	 */
	private void insertPendingPage()
	{
		if(pendingPage != null && pages != null && !pages.isEmpty())
		{
			String urlId = pendingPage.urlId;
			if(urlId != null && !urlId.equals(pages.get(0).urlId))
				pages.add(0, pendingPage);
		}

		pendingPage = null;
	}

    private void hideEmptyView()
    {
		LinearLayout emptyLayout = (LinearLayout) findViewById(R.id.emptyLayout);
		emptyLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The duplicate check runs on the raw name; only the name sent to the server is URL-encoded
     * (for example "My News" becomes "My+News").
     */
    private void showNewFolderDialog()
	{
		LayoutInflater inflater = getLayoutInflater();

		LinearLayout dView = (LinearLayout) inflater.inflate(R.layout.dialog_newfolder, null);


		final EditText folderTitle = (EditText) dView.findViewById(R.id.newFolderName);
		folderTitle.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the keyboard up, so the new name can be typed without tapping the field.
		imm.showSoftInput(folderTitle, InputMethodManager.SHOW_FORCED);

		MaterialDialog.Builder mdb = new MaterialDialog.Builder(this).title(R.string.folder_dialog_title).customView(dView, true)
				.positiveText(R.string.folder_add_submit)
				.negativeText(R.string.folder_add_cancel).callback(
				new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog)
					{

						String newFolderName = folderTitle.getText().toString();

						if (!StringUtils.isEmpty(newFolderName))
						{
							if (!isFolderNameTaken(newFolderName)) {
								if (isOnline())
								{
									SharedPreferences prefs = getSharedPreferences("authe", MODE_PRIVATE);
								    String folderName = newFolderName;
									try
									{
										folderName = URLEncoder.encode(newFolderName, "UTF-8");
									} catch (UnsupportedEncodingException e)
									{

									}

									createFolderOnServer(folderName);

								} else {
									showToast(R.string.createfolder_internet, Toast.LENGTH_LONG);
								}
							} else {

								Toast.makeText(UrlDisplayActivity.this, R.string.renamefolder_exists, Toast.LENGTH_LONG).show();
							}
						}
					}

					@Override
					public void onNegative(MaterialDialog dialog)
					{

					}
				});

		if(ArticleUtils.getNightModeJson(this, MODE_PRIVATE) != null)
			mdb.theme(Theme.DARK);

		mdb.show();
	}

	/**
	 * A failure shows a toast. Without an authorization header no request is made.
	 */
	private void fetchAndSavePage(final String url, final String title)
	{
		// Status 1 counts as saved, and the reply's subject code becomes the page's url id in
		// saveNewPage; any other reply gets the failure toast.
		Callback<ApiResponse> urlCreationCallback = new Callback<ApiResponse>() {
			@Override
			public void onFailure(Throwable t)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.saveurl_failed), Toast.LENGTH_LONG).show();

			}

			@Override
			public void onResponse(Response<ApiResponse> resp, Retrofit retrofit)
			{

				ApiResponse apiResponse = resp.body();
				if (apiResponse != null && apiResponse.getStatus().intValue() == 1)
				{
					//Save in sharedpreferences
					saveNewPage(url, title, apiResponse.getSubjectCode());


				} else
				{

					Toast.makeText(getApplicationContext(), getString(R.string.saveurl_failed), Toast.LENGTH_LONG).show();
				}
			}
		};

		ContentApi iContentApi = ApiClientFactory.createContentApi(this);
		String authT = SessionManager.getAuthorizationHeader(this);
        if(!StringUtils.isEmpty(authT)) {

	        // The column count is sent with every new URL.
	        String colNum = ArticleUtils.getColumnCount(this);
            Call<ApiResponse> urlSaveCall = iContentApi.addUrl(authT, url, title, colNum);
            urlSaveCall.enqueue(urlCreationCallback);
        }
	}

	/**
	 * position indexes folders, not drawer rows. FolderClickListener has already subtracted the
	 * header, so a header tap arrives as -1 and is ignored here. When all folders together hold
	 * more than 600 pages and the chosen one is not empty, a placeholder is shown and
	 * FolderLoadTask loads the pages; otherwise the pages are loaded at once. For example, folders
	 * of 400 and 250 pages total 650, which goes to the background.
	 */
	private void selectFolder(int position, boolean keepDrawerOpen)
	{
		if(position >= 0 && position < folders.size()) {
			int totalCount = 0;
			for(FolderItem folder1 : folders)
				totalCount+=folder1.pageCount;

			FolderItem folder = folders.get(position);
			getSupportActionBar().setTitle(folder.folderName);

			// Large lists are loaded in the background behind a placeholder
			if(totalCount > 600 && folder.pageCount > 0)
			{
				// Tablets show a progress overlay; phones hide the list and run the shimmer
				// placeholder, which showFolderPages later stops.
				if(getResources().getBoolean(R.bool.isTablet))
				{
					FrameLayout progressLayout = (FrameLayout) findViewById(R.id.loadProgressBarLayout);
					if(progressLayout != null)
					    progressLayout.setVisibility(View.VISIBLE);
				} else {
					swipeRefreshLayout.setVisibility(View.GONE);
					shimmerLayout.setVisibility(View.VISIBLE);
					shimmerLayout.startShimmer();
					LinearLayout emptyView = (LinearLayout) findViewById(R.id.emptyLayout);
					if(emptyView != null) {
						if(emptyView.getVisibility() == View.VISIBLE)
							emptyView.setVisibility(View.GONE);
					}
				}
			}

			if(totalCount > 600 && folder.pageCount > 0)
				new FolderLoadTask().execute(position, totalCount);
			else {

				SharedPreferences sharedPref = getSharedPreferences("response", MODE_PRIVATE);

				try {
					JSONObject json = new JSONObject(sharedPref.getString("psjson", null));

					// Sets the id before the lookup below, which reads pages for currentFolderId.
					setCurrentFolder(json, position);

					pages = getPagesInFolder(json, currentFolderId);
					showFolderPages(json, totalCount, position);

				} catch (Exception e) {
					showToast(R.string.failed_selectedFolder, Toast.LENGTH_LONG);
				}
			}
			if(!keepDrawerOpen && drawerLayout != null)
				drawerLayout.closeDrawer(leftDrawer, true);

		}
	}

	private void trackScreen(String screenName)
	{
		((CyraTixApplication) getApplication()).getTracker(CyraTixApplication.TrackerId.APP_TRACKER);
	}

	/**
	 * Sets filtering before the empty filter, so publishResults resets the reading-time marks and
	 * may show the empty state. Clearing the text fires searchWatcher, which ignores empty text,
	 * so the filter runs only once.
	 */
	private void hideSearch()
	{
		if(searchLayout != null)
			searchLayout.setVisibility(View.GONE);

		filtering = true;
		pageAdapter.getFilter().filter("");
		searchBox.clearComposingText();
		searchBox.setText("");

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
	}

	/**
	 * A reply without a body is handled exactly like a failure, by calling onFailure directly. The
	 * default locale is sent along with the request.
	 */
	private void sendToKindleServer(final List<String> pageUrls, List<String> kindleEmails, String bookTitle, String totalTime)
	{
		ContentApi iContentApi = ApiClientFactory.createContentApi(this);
		String authTkn = SessionManager.getAuthorizationHeader(this);
		Call<ApiResponse> sendCall = iContentApi.sendToKindle(authTkn, pageUrls, kindleEmails, bookTitle, totalTime, Locale.getDefault().toString());
		sendCall.enqueue(new Callback<ApiResponse>() {
			@Override
			public void onResponse(Response<ApiResponse> resp, Retrofit retr) {
				if(resp.body() == null)
				{
					// Passing null is safe here, because onFailure does not read its argument.
					onFailure(null);
					return;
				}
				int message;
				if(pageUrls.size() > 1)
					message = R.string.kindle_book_send_success_multi;
				else
					message = R.string.kindle_book_send_success_single;

				Toast.makeText(getApplicationContext(), getString(message), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(Throwable t) {
				Toast.makeText(getApplicationContext(), getString(R.string.kindle_book_send_failed), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Blocked sites are handed to an external viewer after recording the read, sent now when
	 * online or queued otherwise; the read mark uses the page's own folder when known. All other
	 * pages open in PageDisplayActivity.
	 */
	private void openPage(PageItem page)
	{
		if(ArticleUtils.isBlockedSite(page.url))
		{
			if(isOnline())
				ArticleSyncer.sendReadStatus(this, page.urlId, page.url, page.readTime);
			else
				ArticleUtils.queueStatusReadSync(page.urlId, page.url, page.readTime, this);

			ArticleUtils.markUrlRead(page.urlId, !StringUtils.isEmpty(page.folderId) ? page.folderId : currentFolderId, this);
			super.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page.url)));
		} else
		{
			Intent pageIntent = new Intent(this, PageDisplayActivity.class);
			String fId = "1";
			if (currentFolderId != null && !currentFolderId.equals("")) {
				fId = currentFolderId;
			} else
			{
				currentFolderId = "1";
				currentFolderTitle = "Read Later";
			}

			// "folderId" is the folder on screen and "urlFolderId" the page's own folder; they
			// differ for search hits from other folders.
			pageIntent.putExtra("folderId", fId);
			pageIntent.putExtra("urlFolderId", page.folderId);
			pageIntent.putExtra("url", page.url);
			pageIntent.putExtra("urlid", page.urlId);
			pageIntent.putExtra("urlTitle", page.title);
			pageIntent.putExtra("imageurl", page.imageUrl);
			pageIntent.putExtra("read", page.readStatus);
			pageIntent.putExtra("readtime", page.readTime);
			startActivity(pageIntent);
		}
	}

	/**
	 * Builds a fresh PageListAdapter over pages, wraps it in a new LoadMoreAdapter and attaches
	 * that to the list; the paging offset restarts at 10. Every filter, sort or folder switch goes
	 * through here.
	 */
	private void setupAdapters()
	{
		dismissProgressDialog(false);
		setPageOffset(10);
		getPageListView();
		pageAdapter = new PageListAdapter(this, R.layout.rowdata, R.layout.readnow, pages);
		loadMoreAdapter = new LoadMoreAdapter();
		setListAdapter(loadMoreAdapter);
		this.setTitle(currentFolderTitle);
	}

    /**
     * Shows one of three empty layouts: the welcome text after registration (shown once, since
     * isRegisterFlow is then cleared), the empty text for a user folder, or the empty text for the
     * default folder "1". The list then gets pageAdapter directly, without the load-more wrapper.
     */
    public void showEmptyState()
    {

        TextView emptyTxtView = (TextView) findViewById(android.R.id.empty);
        LinearLayout innerLayout = (LinearLayout) findViewById(R.id.emptyLayout);
        TextView sepLineTxtView = (TextView) findViewById(R.id.seperatorline);
        TextView moreInfoView = (TextView) findViewById(R.id.moreInfoText);
	    moreInfoView.setTextColor(ThemeColors.getThemeColor(this, R.attr.message_text_color));

        TextView welcomeTitleTxtView = (TextView) findViewById(R.id.welcomeTitle);
        if(isRegisterFlow) {
            LinearLayout myInnerLayout = (LinearLayout) findViewById(R.id.innerEmptyLayout);
            if(myInnerLayout != null)
            {
                myInnerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) myInnerLayout.getLayoutParams();
                params.setMargins(0, 90, 0, 0);
                myInnerLayout.setLayoutParams(params);

                ImageView folderEmptyImg = (ImageView) findViewById(R.id.folderEmpty);
                folderEmptyImg.setPadding(0, 0, 0, 70);
            }

            welcomeTitleTxtView.setVisibility(View.VISIBLE);
            welcomeTitleTxtView.setTextSize(20);
            emptyTxtView.setText(Html.fromHtml(getString(R.string.registeredUserMessage)));
            emptyTxtView.setTypeface(null, Typeface.NORMAL);
            emptyTxtView.setTextSize(17);
            innerLayout.setPadding(0, 20, 0, 0);
            innerLayout.setVisibility(View.VISIBLE);

            sepLineTxtView.setVisibility(View.VISIBLE);
            moreInfoView.setVisibility(View.VISIBLE);
            moreInfoView.setText(R.string.more_info_text);
	        moreInfoView.setTextColor(ThemeColors.getThemeColor(this, R.attr.empty_message_descr_color));
            ImageView folderEmptyImg = (ImageView) findViewById(R.id.folderEmpty);
            folderEmptyImg.setImageResource((ArticleUtils.getNightModeJson(this, MODE_PRIVATE) == null) ? R.drawable.ic_sofa : R.drawable.ic_sofa);
            folderEmptyImg.setVisibility(View.VISIBLE);
            isRegisterFlow = false;
        } else
        {
            if(!"1".equals(currentFolderId))
            {

                innerLayout.setVisibility(View.VISIBLE);
                emptyTxtView.setPadding(0, 25, 0, 0);
                emptyTxtView.setTextSize(18);
                emptyTxtView.setText(R.string.emptyFolder);
                emptyTxtView.setTypeface(FontCache.getTypeface(this, 3));
                sepLineTxtView.setVisibility(View.VISIBLE);
                moreInfoView.setText(R.string.emptyfolder_infotext);
	            moreInfoView.setTextColor(ThemeColors.getThemeColor(this, R.attr.empty_message_descr_color));
                moreInfoView.setVisibility(View.VISIBLE);
                ImageView folderEmptyImg = (ImageView) findViewById(R.id.folderEmpty);
                folderEmptyImg.setImageResource((ArticleUtils.getNightModeJson(this, MODE_PRIVATE) == null) ? R.drawable.ic_folder_empty : R.drawable.ic_folder_empty_dark);
                folderEmptyImg.setVisibility(View.VISIBLE);
                welcomeTitleTxtView.setVisibility(View.GONE);
            } else
            {

                emptyTxtView.setText(R.string.emptyDefaultFolder);
                emptyTxtView.setTextSize(17);
                emptyTxtView.setPadding(0, 25, 0, 0);
                innerLayout.setVisibility(View.VISIBLE);

                sepLineTxtView.setVisibility(View.VISIBLE);
                moreInfoView.setVisibility(View.VISIBLE);
                moreInfoView.setText(R.string.more_info_text);
                ImageView folderEmptyImg = (ImageView) findViewById(R.id.folderEmpty);
                folderEmptyImg.setImageResource((ArticleUtils.getNightModeJson(this, MODE_PRIVATE) == null) ? R.drawable.ic_readlater_empty : R.drawable.ic_readlater_empty_dark);
                folderEmptyImg.setVisibility(View.VISIBLE);

                welcomeTitleTxtView.setVisibility(View.GONE);
            }
        }

        pageAdapter = new PageListAdapter(this, R.layout.rowdata, R.layout.readnow,
                pages);
        loadMoreAdapter = new LoadMoreAdapter();
        this.setListAdapter(pageAdapter);
        // The empty TextView becomes the list's empty view, so it shows whenever the adapter has
        // no rows.
        pageListView.setEmptyView(emptyTxtView);
        this.setTitle(currentFolderTitle);
        dismissProgressDialog(false);

    }

	/**
	 * position is the adapter index, already corrected for the header. The default folder "1" gets
	 * no menu, so it can be neither renamed nor deleted. Item 0 renames and item 1 deletes.
	 */
	private void showFolderMenu(int position)
    {
		CharSequence[] folderOptions = new CharSequence[] {getString(R.string.folder_rename_action), getString(R.string.folder_remove_action) };
		if(position != -1 && position < folderAdapter.getCount())
		{


			final FolderItem folder = folderAdapter.getItem(position);
            if("1".equals(folder.folderId))
                return;

            MaterialDialog.Builder mdb = new MaterialDialog.Builder(this);
			mdb.title(getString(R.string.folder_edit_title));
			mdb.items(folderOptions);
			mdb.itemsCallback(new MaterialDialog.ListCallback()
			{
				@Override
				public void onSelection(MaterialDialog dialog, View v, int which, CharSequence text)
				{
					switch(which)
					{
						case 0: //renameFolder
							showRenameFolderDialog(folder);
							break;

						case 1: //Remove Folder
							confirmDeleteFolder(folder);
							break;
						default: break;
					}
				}
			});
			mdb.negativeText(getString(R.string.folder_remove_cancel));

        if(ArticleUtils.getNightModeJson(this, MODE_PRIVATE) != null)
                mdb.theme(Theme.DARK);

        mdb.build().show();
		}

    }

    /**
     * Does nothing while the activity is not resumed, so a late network reply cannot show a dialog
     * over a paused screen.
     */
    private void showMessageDialog(String descr, String title)
	{
		if(resumed) {

            MaterialDialog.Builder mdb = new MaterialDialog.Builder(this).title(title);
            mdb.content(descr);
			mdb.positiveText(android.R.string.ok);
			mdb.callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(MaterialDialog dialog)
				{

				}

				@Override
				public void onNegative(MaterialDialog dialog)
				{
				}
			});

            if(ArticleUtils.getNightModeJson(this, MODE_PRIVATE) != null)
                mdb.theme(Theme.DARK);

            mdb.build().show();

		}
	}

	/**
	 * Copies only the checked entries, so size() equals the number of checked rows and keyAt(i)
	 * gives their positions in ascending order. For example, {2:true, 5:false, 7:true} becomes {2,
	 * 7}.
	 */
	private SparseBooleanArray cloneCheckedItems(SparseBooleanArray orig)
	{
		SparseBooleanArray clone = new SparseBooleanArray();

			for(int i = 0; i < orig.size(); i++)
			{
				boolean isChecked = orig.valueAt(i);
				if(isChecked)
					clone.put(orig.keyAt(i), isChecked);


			}

		return clone;
	}

	/**
	 * Reads the id from the folders vector and the title from the stored "folders" map. The
	 * default folder, or a missing name, gets the localised read_later title.
	 */
	private void setCurrentFolder(JSONObject json, int position)
	{
		FolderItem fi = folders.get(position);
		currentFolderId = fi.folderId;

		if (!currentFolderId.equals("1"))
		{
			try
			{
				JSONObject folderNames = (JSONObject) json.get("folders");
				currentFolderTitle = (String) folderNames.get(currentFolderId);

			} catch (JSONException e) {
                currentFolderTitle = getString(R.string.read_later);
            }
		} else {
			currentFolderTitle = getString(R.string.read_later);
		}
	}

	/**
	 * Return list of ids of downloaded pages.
	 */
	private List<String> getDownloadedPageIds()
	{
		// An entry without "urlid" is skipped, and unreadable JSON gives an empty list, so no page
		// is then marked as downloaded.
		List<String> dPageIds = new ArrayList<String>();
		SharedPreferences prefs = getSharedPreferences("downloadedurlprefs", MODE_PRIVATE);
		String downloadedJson = prefs.getString("downloadedurls", null);
		if(StringUtils.isEmpty(downloadedJson))
			return dPageIds;

		JSONArray downloadedPages;
		int pageCnt;
		try
		{
			downloadedPages = (JSONArray) new JSONObject(downloadedJson).get("downloadedurls");
			pageCnt = downloadedPages.length();

		} catch(JSONException e)
		{
			return dPageIds;
		}

		for (int i = 0; i < pageCnt; i++)
		{
			try
			{
				dPageIds.add(((JSONObject) downloadedPages.get(i)).getString("urlid"));
			} catch(JSONException ex)
			{

			}
		}

		return dPageIds;
	}

    /**
     * Adds the drawer's header and footer rows and wires the footer actions: new folder, settings
     * and feedback. The header makes every drawer row position one higher than its adapter index,
     * which the click and long-click listeners subtract.
     */
    private void setupFolderList()
    {

        folderListView = (ListView) findViewById(R.id.folderview);

        // add header and footer
        LayoutInflater inflater = getLayoutInflater();
        RelativeLayout headerLayout = (RelativeLayout) inflater.inflate(R.layout.readnow_header, null);


        RelativeLayout footerLayout = (RelativeLayout) inflater.inflate(R.layout.readnow_footer, null);

        RelativeLayout addFolderAction = (RelativeLayout) footerLayout.findViewById(R.id.addFolderLayout);
        addFolderAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showNewFolderDialog();
            }
        });

        RelativeLayout settingsLayout = (RelativeLayout) footerLayout.findViewById(R.id.settingsNavRow);
        settingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingsActivity = new Intent(UrlDisplayActivity.this,
                        SettingsActivity.class);
                startActivity(settingsActivity);

            }
        });

        RelativeLayout helpLayout = (RelativeLayout) footerLayout.findViewById(R.id.helpNavRow);
        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog feedbackDialog;
                // The feedback dialog opens only with a network; offline, a toast is shown
                // instead.
                if(ArticleUtils.isNetworkAvailable(UrlDisplayActivity.this))
                {
                    //Launch feedback dialog

                    feedbackDialog = new MaterialDialog.Builder(UrlDisplayActivity.this)
                            .title(R.string.feedback_title).customView(R.layout.feedback, true)
                            .negativeText(R.string.feedback_cancel).negativeColorRes(R.color.feedback_cancel_color)
                            .positiveText(R.string.feedback_send)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {

                                    View dv = dialog.getCustomView();
                                    EditText fbTxt = (EditText) dv.findViewById(R.id.feedbackText);
                                    if(fbTxt.getText() != null)
                                    {
                                        String fbData = fbTxt.getText().toString();
                                        if(!StringUtils.isEmpty(fbData))
                                        {
                                            SharedPreferences prefs = getSharedPreferences("authe", MODE_PRIVATE);
                                            final String uName = prefs.getString("uName", "");
                                            final Map<String, String> params = new HashMap<String, String>();
                                            params.put("cname", "Android : " + uName);
                                            params.put("cmessage", fbData);
                                            params.put("cemail", uName);
                                            AsyncTask<Void, Void, String> feedbackTask = new AsyncTask<Void, Void, String>()
                                            {
                                                @Override
                                                protected String doInBackground(Void... voids) {

                                                    // Posted on a background thread; the thank-you toast
                                                    // is shown at once without waiting for the result.
                                                    ArticleUtils.postForText(System.getProperty("cyratix.feedback.url", "https://www.readlater.example/contact.do"), params);

                                                    return null;
                                                }
                                            };

                                            feedbackTask.execute();
                                            Toast.makeText(UrlDisplayActivity.this, "Thank you!", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {

                                }
                            })

                            .build();

                    feedbackDialog.setCanceledOnTouchOutside(false);
                    feedbackDialog.show();

                }else
                {
                    //show toast no internet connection
                    Toast.makeText(UrlDisplayActivity.this, R.string.internet_problem, Toast.LENGTH_SHORT).show();
                }

            }
        });


        RelativeLayout fLayout = (RelativeLayout) footerLayout.findViewById(R.id.footerView);
        fLayout.setOnClickListener(null);

        // Guards against adding the header and footer twice if this runs again on the same list.
        if(folderListView.getHeaderViewsCount() == 0) {
            folderListView.addHeaderView(headerLayout);
            folderListView.addFooterView(footerLayout);
        }

    }



	/**
	 * urlId, url and urlTitle are required; a missing one, or a JSONException from any field,
	 * returns null, which every caller skips. The optional fields default to "" and "read" to 0.
	 */
	private PageItem parsePage(JSONObject webPage, String uId, String fId, List<String> downloadedPages)
	{

		PageItem pItem = null;
		try {

			String pageId = (String) webPage.get("urlId");
			String dateTime = "";
			if (!webPage.isNull("dateTime")) {
				dateTime = (String) webPage.get("dateTime");
			}
			String url = (String) webPage
					.get("url");
			String domain = ArticleUtils
					.extractHost(url);

			String shortDomain = ArticleUtils
					.getLastDomainSegment(domain);

			String imageUrl = "";
			if (!webPage.isNull("pimage"))
				imageUrl = (String) webPage.get("pimage");

			String author = "";
			if (!webPage.isNull("author")) {
				author = (String) webPage.get("author");
			}

            String readingTime = "";
            if(!webPage.isNull("readTime"))
                readingTime = (String) webPage.get("readTime");

			String category = "";
			if (!webPage.isNull("category")) {
				category = (String) webPage.get("category");
			}

            Integer readStatus = 0;
			if(!webPage.isNull("read")){
				readStatus = (Integer) webPage.get("read");
			}


			pItem = new PageItem(url, domain,
					webPage.getString("urlTitle"),
					pageId, uId, dateTime, downloadedPages.contains(pageId), shortDomain, imageUrl, "", author, readingTime, category, readStatus, fId);
		} catch (JSONException e) {
        }

		return pItem;
	}

	private int getPageOffset()
	{
        return pageOffset;
	}

    private void setPageOffset(int pageOffset)
	{
        this.pageOffset = pageOffset;
    }

	/**
	 * selectedFolder is set before both delete paths, because each of them removes that exact item
	 * from folderAdapter.
	 */
	private void confirmDeleteFolder(final FolderItem folder)
	{
		MaterialDialog.Builder mdb = new MaterialDialog.Builder(this);
		mdb.content(getString(R.string.folder_remove_message1) + folder.folderName  + getString(R.string.folder_remove_message2));
		mdb.title(getString(R.string.folder_remove_confirm));
		mdb.negativeText(R.string.folder_remove_cancel);
		mdb.positiveText(getString(R.string.folder_remove_action));
		mdb.callback(
				new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog)
					{
						if(isOnline())
						{
							selectedFolder = folder;
                            deleteFolderOnServer(selectedFolder.folderId);
						} else
						{
							selectedFolder = folder;
							deleteFolderOffline(selectedFolder);

						}

						dialog.dismiss();
					}

					@Override
					public void onNegative(MaterialDialog dialog)
					{
						dialog.dismiss();
					}
				});

        if(ArticleUtils.getNightModeJson(this, MODE_PRIVATE) != null)
            mdb.theme(Theme.DARK);

        mdb.build().show();
	}

	/**
	 * An empty name, or the unchanged name, does nothing. The server gets the URL-encoded name,
	 * while the stored JSON and the row keep the raw text. The local change is made at once,
	 * without waiting for the reply.
	 */
	private void showRenameFolderDialog(final FolderItem folder)
	{
		LayoutInflater inflater = getLayoutInflater();

		LinearLayout dView = (LinearLayout) inflater.inflate(R.layout.dialog_renamefolder, null);

		final EditText folderTitle = (EditText) dView.findViewById(R.id.newFolderName);
		folderTitle.requestFocus();

		TextView existingFnameView = (TextView) dView.findViewById(R.id.folderReameEnterTitle);
		existingFnameView.setText(getString(R.string.rename_folder_dialog_title_hint) + " " + folder.folderName );
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(folderTitle, InputMethodManager.SHOW_FORCED);


		MaterialDialog.Builder mdb = new MaterialDialog.Builder(this).title(getString(R.string.rename_folder_dialog_title))
				.customView(dView, true)
				.positiveText(R.string.folder_rename_submit)
				.negativeText(R.string.folder_add_cancel).callback(
						new MaterialDialog.ButtonCallback() {
							@Override
							public void onPositive(MaterialDialog dialog)
							{

								String newFolderName = folderTitle.getText().toString();
								if(StringUtils.isEmpty(newFolderName) || newFolderName.equals(folder.folderName))
									return;

								else if (!isFolderNameTaken(newFolderName)) {
									if (isOnline()) {
										SharedPreferences prefs = getSharedPreferences("authe", MODE_PRIVATE);

										try {
											newFolderName = URLEncoder.encode(newFolderName, "UTF-8");

										} catch (UnsupportedEncodingException e) {

										}

										renameFolderOnServer(folder.folderId, newFolderName);

										// rename folder and notify change in
										// adapter

										SharedPreferences prefresp = getSharedPreferences("response", MODE_PRIVATE);
										try {
											JSONObject json = new JSONObject(prefresp.getString("psjson", null));
											JSONObject folderNames = (JSONObject) json.get("folders");
											folderNames.put(String.valueOf(folder.folderId), folderTitle.getText().toString());
											json.put("folders", folderNames);
											SharedPreferences.Editor editor = prefresp.edit();
											editor.putString("psjson", json.toString());
											editor.commit();

											folder.folderName = folderTitle.getText().toString();
											folderAdapter.notifyDataSetChanged();


										} catch (Exception e) {
											showToast(R.string.renamefolder_internet_problem, Toast.LENGTH_LONG);
										}

									} else {
										showToast(R.string.renamefolder_internet, Toast.LENGTH_LONG);
									}
								} else {
                                    Toast.makeText(UrlDisplayActivity.this, R.string.renamefolder_exists, Toast.LENGTH_LONG).show();

								}

							}

							@Override
							public void onNegative(MaterialDialog dialog)
							{

							}
						});

        if(ArticleUtils.getNightModeJson(this, MODE_PRIVATE) != null)
            mdb.theme(Theme.DARK);

        mdb.show();

	}

	/**
	 * Finishes a folder switch from selectFolder or FolderLoadTask. Above the same 600-page total
	 * it hides the placeholder that selectFolder showed, then shows the pages or the empty state
	 * and refreshes cross-folder search data.
	 */
	private void showFolderPages(JSONObject json, int totalCount, int position)
	{

		if (totalCount > 600)
		{
			if (!getResources().getBoolean(R.bool.isTablet))
			{
				shimmerLayout.stopShimmer();
				shimmerLayout.setVisibility(View.GONE);
				swipeRefreshLayout.setVisibility(View.VISIBLE);
			} else
			{
				FrameLayout progressLayout = (FrameLayout) findViewById(R.id.loadProgressBarLayout);
				if (progressLayout != null)
					progressLayout.setVisibility(View.GONE);
			}
		}

		if(json != null && pages != null && pages.size() > 0) {
			sortedByDate = false;
			sortedByReadTime = false;
			setupAdapters();
            hideEmptyView();
            if(swipeRefreshLayout != null)
                swipeRefreshLayout.setEnabled(true);
        } else {
			// Only a wholly empty account keeps the registration welcome; any stored page turns it
			// off.
			if(totalCount > 0)
                isRegisterFlow = false;

			showEmptyState();
		}

        folderListView.setItemChecked(position, true);
		if(json != null)
			new FilterLoadTask().execute(json);

    }

	/**
	 * Reuses folderListView found in setupFolderList. Opening the drawer closes an open search,
	 * and drawerOpen stops the search action from toggling while the drawer is out.
	 */
	private void setupDrawer(JSONObject json, String userId)
	{
		folders = buildFolderList(json,userId);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawer = (LinearLayout) findViewById(R.id.left_drawer);

		// Asks the parent not to steal the drawer's touch events.
		drawerLayout.getParent().requestDisallowInterceptTouchEvent(true);

		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        folderAdapter = new FolderListAdapter(this, R.layout.folderdata, 0, folders);

        folderListView.setOnItemClickListener(new FolderClickListener());
        folderListView.setAdapter(folderAdapter);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,  R.string.open_folders, R.string.close_folders) {

            @Override
            public void onDrawerOpened(View view) {
                UrlDisplayActivity.this.supportInvalidateOptionsMenu();

                if(searchLayout != null && searchLayout.getVisibility()== View.VISIBLE)
                {

                    hideSearch();
                }
                drawerOpen = true;
            }

            @Override
            public void onDrawerClosed(View view) {
                drawerOpen = false;
                UrlDisplayActivity.this.supportInvalidateOptionsMenu();
            }
        };


        drawerLayout.setDrawerListener(drawerToggle);
		drawerToggle.syncState();
	}

	/**
	 * Shows the header for a category, unread or sort view. Its remove button reloads the current
	 * folder from the stored JSON with the sorts reset; setupAdapters runs even if reading the
	 * JSON fails.
	 */
	private void showFilterHeader(String filterTxt)
	{
		RelativeLayout filterlayout = (RelativeLayout)findViewById(R.id.filterHeader);
		filterlayout.setVisibility(View.VISIBLE);

		TextView headerTitle = (TextView)findViewById(R.id.filterHeaderTitle);
		headerTitle.setText(filterTxt);

		ImageView filterRemoveView = (ImageView)findViewById(R.id.removeFilterHeader);
		filterRemoveView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPreferences prefresp = getSharedPreferences("response", MODE_PRIVATE);
				try {
					JSONObject json = new JSONObject(prefresp.getString("psjson", null));
					pages = getPagesInFolder(json, currentFolderId);

					sortedByDate = false;
					sortedByReadTime = false;

					if(pages!= null && pages.isEmpty())
						showEmptyState();
				} catch (JSONException e) {

				}

				setupAdapters();

				RelativeLayout filterlayout = (RelativeLayout)findViewById(R.id.filterHeader);
				filterlayout.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Posts the dialog to the main thread, so it can be called from any thread.
	 */
	private void showErrorPopup(final String message, final String title)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				showMessageDialog(message, title);
			}
		});
	}

	/**
	 * The dialog cannot be cancelled, so the user has to accept, and accepting logs out through
	 * SessionManager.
	 */
	private void showReloginDialog()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MaterialDialog.Builder mdb = new MaterialDialog.Builder(UrlDisplayActivity.this)
						.title(getString(R.string.app_logout_title))
						.content(R.string.relogin)
						.positiveText(android.R.string.ok)
						.cancelable(false)
						.callback(new MaterialDialog.ButtonCallback() {
							@Override
							public void onPositive(MaterialDialog dialog)
							{
								SessionManager.logout(UrlDisplayActivity.this);
							}

							@Override
							public void onNegative(MaterialDialog dialog)
							{

							}
						});

				if(ArticleUtils.getNightModeJson(UrlDisplayActivity.this, MODE_PRIVATE) != null)
					mdb.theme(Theme.DARK);

				mdb.build().show();
			}
		});
	}

	/**
	 * Checks <root>/<urlId>/<urlId><page><ext>; for example id "42", page 1 and ".html" give
	 * "42/421.html" under the storage root.
	 */
	private boolean hasOfflineCopy(String urlId, Integer pageNumber, String extension)
	{
		File pageFile = new File(StorageFiles.getStorageRoot(StorageFiles.getStorageLocation(getApplicationContext()), getApplicationContext()),
				urlId + "/" + urlId + pageNumber + extension);
		if(!pageFile.exists())
			return false;

		return true;
	}

	private void showToast(int messageId, int duration)
	{
		Toast.makeText(this, getResources().getString(messageId), duration).show();
	}

	private boolean isOnline()
	{
		return ArticleUtils.isNetworkAvailable(getApplicationContext());
	}

	/**
	 * Online only: queued tasks are replayed first, and SyncTaskRunner then runs runAutoSync when
	 * it finishes; with no queue, runAutoSync runs directly.
	 */
	private void startupSync()
	{
		if(isOnline())
		{
			if(hasPendingSyncTasks())
				new SyncTaskRunner().execute(new String[1]);
			else
				runAutoSync();

			StatsBuilder.fetchReadStats(this, true);
		}
	}

	/**
	 * True when the saved job holds at least one task; a missing or unreadable job counts as none.
	 */
	public boolean hasPendingSyncTasks()
	{
		SharedPreferences sharedPref = getSharedPreferences("syncPreferences", MODE_PRIVATE);
		String jsonJob = sharedPref.getString("syncJobJson", null);
		if(jsonJob == null)
			return false;

		try
		{
			JSONArray syncTasks = (JSONArray) new JSONObject(jsonJob).get("syncTasks");
			if(syncTasks != null && syncTasks.length() >= 1)
				return true;
		} catch(Exception e)
		{

		}

		return false;
	}

	public boolean isAutoDownloadEnabled()
	{
		// Returns true only when the stored value is 0 or 75; a stored value that is not a number
		// throws.
		int autoDownloadCount = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this)
				.getString("number_autodownload", "0"));
		return autoDownloadCount == 0 || autoDownloadCount == 75;
	}

    /**
     * Request code 1 with RESULT_OK and "isLoginSuccess" set to 0 reloads the list. A missing
     * extra reads as 1, so nothing happens then.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {

            if(resultCode == RESULT_OK){
                int loginResult=data.getIntExtra("isLoginSuccess",1);
                if(loginResult==0) {
                    SharedPreferences settings = getSharedPreferences("authe", MODE_PRIVATE);
                    progressDialog = ProgressDialog.show(this, "",
                            getString(R.string.load_progress), true);
	                loadRemotePages(true);
                }
            }
        }
    }

    /**
     * Back closes an open search first and leaves the screen only on the next press.
     */
    @Override
    public void onBackPressed() {

        if(searchLayout == null)
        {
            searchLayout = (FrameLayout)findViewById(R.id.searchLayout);
        }

        if(searchLayout.getVisibility() == View.VISIBLE)
        {
            hideSearch();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if(drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Picks the theme, wires search and pull-to-refresh, then chooses the start path from the
     * intent extras. With "customCall", the stored list opens at the given folder. The register
     * flow and "emptyFolderMessage" fetch from the server with a progress dialog. With no extras
     * the list is fetched as well; extras that set none of these three flags load nothing here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){

		activityCreated = true;
		int theme = R.style.Theme_Ps_Light;
		if(ArticleUtils.getNightModeJson(getApplicationContext(), MODE_PRIVATE) == null)
			darkTheme = false;
		else
        {
            darkTheme = true;
			theme = R.style.Theme_Ps_dark;
        }

		// setTheme has to come before any view is created, so it runs before super.onCreate and
		// every findViewById.
		setTheme(theme);

        super.onCreate(savedInstanceState);
        shimmerLayout = (ShimmerFrameLayout) findViewById(R.id.shimmer_view_container);

        if(!darkTheme)
            getSupportActionBar().setElevation(3.0f);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		initFullTextIndex();
	    ArticleUtils.resetStorageLocation(getApplicationContext());

		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		searchBox = (EditText) findViewById(R.id.search_box);
		searchBox.addTextChangedListener(searchWatcher);

		clearSearchButton = (ImageView) findViewById(R.id.removeBtnSearch);
		clearSearchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				hideSearch();

			}
		});

        Bundle intentBundle = getIntent().getExtras();
		boolean customCall = false;
		boolean emptyFolder = false;
		if(intentBundle != null){
	        customCall = intentBundle.getBoolean("customCall");
	        isRegisterFlow = intentBundle.getBoolean("isRegister");
	        emptyFolder = intentBundle.getBoolean("emptyFolderMessage");
        }

		// Runs before any setupDrawer call, which relies on folderListView being set here.
		setupFolderList();

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.main_swipe_refresh_layout);

        // Setup refresh listener which triggers new data loading
        swipeRefreshLayout.setColorSchemeResources(R.color.material_blue, R.color.refresh_black);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
				UrlDisplayActivity.this.onRefresh(null);
            }
        });

        if(customCall)
        {

	        String fId = intentBundle.getString("folderId");

            SharedPreferences sharedPref = getSharedPreferences("response", MODE_PRIVATE);
            JSONObject json = null;
	        String userId = null;
            try
            {
	            json = new JSONObject(sharedPref.getString("psjson", null));
	            userId = (String) json.get("userId");
	            JSONObject folderNames = (JSONObject) json.get("folders");
	            currentFolderTitle = (String) folderNames.get(fId);
	            currentFolderId = fId;

            } catch(JSONException e)
            {

            }

	        View view = findViewById(R.id.drawer_layout);
	        if(view != null && view instanceof DrawerLayout) {
		        setupDrawer(json, userId);
	        } else {

		        folders = buildFolderList(json, userId);
		        folderAdapter = new FolderListAdapter(this, R.layout.folderdata, 0, folders);

		        folderListView = (ListView) findViewById(R.id.folderview);
		        folderListView.setOnItemClickListener(new FolderClickListener());
		        folderListView.setAdapter(folderAdapter);

		        getSupportActionBar().setHomeButtonEnabled(false);
	        }


            // Only on a fresh start, so recreating the activity does not select the folder again.
            if(savedInstanceState == null)
			{
				int fPos = 0;
				// Chooses the drawer index of the requested folder; the last match wins, and the
				// default is 0 when none matches.
				for(int i = 0; i < folders.size(); i++) if(folders.get(i).folderId.equals(fId)) fPos = i;
				selectFolder(fPos, false);
			}

            startupSync();

        } else if(isRegisterFlow)
        {
            currentFolderId = intentBundle.getString("folderId");
            currentFolderTitle = getString(R.string.read_later);
            progressDialog = ProgressDialog.show(this, "", getString(R.string.load_progress), true);
            loadRemotePages(true);
        } else if(intentBundle != null){
	        if(emptyFolder) {
		        currentFolderId = intentBundle.getString("folderId");
		        currentFolderTitle = intentBundle.getString("folderName");
		        SharedPreferences settings = getSharedPreferences("authe", MODE_PRIVATE);
		        progressDialog = ProgressDialog.show(this, "", getString(R.string.load_progress), true);
		        loadRemotePages(true);
	        }
        } else {

	        SharedPreferences settings = getSharedPreferences("authe", MODE_PRIVATE);
	        progressDialog = ProgressDialog.show(this, "",
			        getString(R.string.load_progress), true);
	        loadRemotePages(true);

        }
        // Each new screen starts the date and reading-time sorts in descending order.
        reverseDateOrder = false;
        reverseReadTimeOrder = false;
		new LoadPreferencesTask().execute();
		PremiumManager pm = new PremiumManager();
		pm.refreshPremiumStatus(this);
		trackScreen(trackerScreenName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.list_activity_actions, menu);
        MenuItem searchItem = menu.findItem(R.id.ic_action_search);
        searchItem.setVisible(true);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Stops the playlist service unless it is currently speaking, so speech that is still playing
     * continues after the screen closes.
     */
    @Override
	public void onDestroy()
	{
		if(releasable != null)
			releasable.release();

        PlaylistService psService = PlaylistService.getInstance();
        if(psService!= null && !psService.speaking){
                psService.shutdown();
        }

		super.onDestroy();
	}

	@Override public boolean onDown(MotionEvent event) {
		return true;
	}

	/**
	 * A move with more than 250 px of vertical travel returns false; every other fling counts as
	 * handled.
	 */
	@Override public boolean onFling(MotionEvent event1,
		MotionEvent event2, float velocityX, float velocityY)	{

		  try {
		    if (Math.abs(event1.getY() - event2.getY()) > 250) return false;
		    // right to left swipe
		    if(event1.getX() - event2.getX() > 120 && Math.abs(velocityX) > 200)
		    {
		    }
		    else if (event2.getX() - event1.getX() > 120 && Math.abs(velocityX) > 200)
		    {
		    }
		  } catch (Exception e) {
		      // nothing
		  }
		  return true;
	}

    /**
     * A repeated tap on this screen's navigation entry scrolls to the top, but only when the list
     * has more than 7 rows.
     */
    @Override
    protected void onNewIntent(Intent incomingIntent) {
        super.onNewIntent(incomingIntent);
        Bundle extras = incomingIntent.getExtras();
        boolean repeatTap = extras != null && extras.getBoolean("repeattap", false);
        if(activityCreated && repeatTap) {
            ListView lv = getPageListView();
            if (lv != null && lv.getCount() > 7)
            {
                lv.setSelection(0);
            }

        }
    }

    @Override
	public void onLongPress(MotionEvent e) {
    }

	/**
	 * The drawer toggle gets the first chance at the item. The filter action closes search before
	 * opening FilterDialog, and search toggles only while the drawer is closed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        int id = item.getItemId();

		if(drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
			return true;

		if (id == R.id.ic_action_filter)
		{

			hideSearch();
           	FilterDialog fd = FilterDialog.newInstance();
	  	    fd.show(getSupportFragmentManager(), "Filter");
			return false;
		}

		if (id == R.id.ic_action_search) {
            if(!drawerOpen)
			   toggleSearch();
			return false;
		}

		return false;
	}

	@Override public void onPause() {
		super.onPause();
		resumed = false;
	}

	/**
	 * Syncs the drawer icon after the saved state has been restored, so it matches whether the
	 * drawer is open.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if(drawerToggle != null)
			drawerToggle.syncState();
	}

	/**
	 * Called by pull-to-refresh with a null view. Offline, it only stops the spinner and warns;
	 * online, it fetches the list again through syncCallback.
	 */
	public void onRefresh(View view)
	{
		sortedByDate = false;
		sortedByReadTime = false;
		if(!isOnline())
		{
			dismissProgressDialog(false);
			if(swipeRefreshLayout != null)
				swipeRefreshLayout.setRefreshing(false);
			showToast(R.string.no_internet, Toast.LENGTH_LONG);
		}else
        {
            loadRemotePages(false);
        }
	}

	/**
	 * A night-mode change since onCreate restarts the activity with the same intent, so the other
	 * theme is applied. Otherwise the notes are reloaded. The clipboard check and the full-text
	 * setup also run here, so changes made on other screens show up.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		resumed = true;
		boolean isDarkMode = (ArticleUtils.getNightModeJson(getApplicationContext(), MODE_PRIVATE) != null);
		// True when exactly one of the theme in use and the current setting is dark.
		if(activityCreated && ((darkTheme && !isDarkMode) || (!darkTheme && isDarkMode))) {
			finish();
			startActivity(getIntent());

		} else if(activityCreated)
		{
			new LoadPreferencesTask().execute();
		}
        if(isOnline()) {
            checkClipboardUrl();
        }
		initFullTextIndex();

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean backFromPage = sharedPref.getBoolean("backfrom_page", false);

		// The "backfrom_page" flag makes the rating check run once after returning from a page,
		// and the flag is then cleared.
		if(backFromPage)
		{
			AppRate appRate = AppRate.with(this);
			appRate.setInstallDays(21).setLaunchTimes(25);
			appRate.setShowLaterButton(true).setShowNeverButton(true);
			appRate.setDebug(false);
			appRate.monitor();
			if (ArticleUtils.isNetworkAvailable(this))
				AppRate.showRateDialogIfMeetsConditions(this);

			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("backfrom_page", false);
			editor.apply();
		}

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {

		return true;

	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return true;
	}

    /**
     * Schedule a refresh of the page list
     */
    public void requestSync()
    {
            // Scheduled with an empty payload and a fixed job id, unlike the download jobs, which
            // carry a JSON list.
            SyncScheduler.scheduleSync(this, true, "",12376);
    }

	/**
	 * Layout resource that this screen supplies through the BottomNavActivity override.
	 */
	@Override
	public int getLayoutResId()
	{
		return R.layout.readnow;
	}

	@Override
	protected int getSelectedItemId() {
		return R.id.urldisplay_nav;
	}

	public void hideSeparatorLine()
	{
		TextView emptyText = (TextView) findViewById(android.R.id.empty);
		TextView seperatorTxtView = (TextView) findViewById(R.id.seperatorline);
		seperatorTxtView.setVisibility(View.GONE);
		emptyText.setVisibility(View.GONE);
	}

	/**
	 * With readAgain false, the XML defaults are written only on the first call, so later calls
	 * leave the user's settings alone.
	 */
	public void applyDefaultPreferences()
	{
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
	}

    /**
     * Builds the drawer list from the stored "folders" map and sizes each entry from its
     * "userurls" array. Folder "1" gets the localised read_later name and is put first; the others
     * are sorted by name. For example, {"1", "7":"zeta", "9":"Alpha"} gives [read later, Alpha,
     * zeta]. The total page count is saved as "totalurlcount".
     */
    public Vector<FolderItem> buildFolderList(JSONObject json, String userId)
	{
		Vector<FolderItem> folders = new Vector<FolderItem>();
		FolderItem defaultFolder = null;
		try
		{
			JSONObject folderNames = (JSONObject) json.get("folders");
			Iterator<String> folderIds = folderNames.keys();
			int totalCount = 0;
			while (folderIds.hasNext())
			{
				String fId = folderIds.next();
				String fName;
				int pCount = 0;
				try
				{
					JSONObject userUrls = (JSONObject) json.get("userurls");
					if(!userUrls.isNull(fId))
					{
						JSONArray uurls = (JSONArray) userUrls.get(fId);
						pCount = uurls.length();
					}else {
						pCount = 0;
					}

				} catch(Exception e)
				{
					e.printStackTrace();
					pCount = 0;
				}
				if ("1".equals(fId))
				{

					fName = getString(R.string.read_later);
					defaultFolder = new FolderItem(fId, fName, userId, pCount);
				} else {
					fName = (String)folderNames.get(fId);

					folders.add(new FolderItem(fId, fName, userId, pCount));
				}

				// Adds up every folder's pages, including the default one, for the saved total.
				totalCount+=pCount;
			}

			SharedPreferences prefs = getSharedPreferences("psutilityprefs", Context.MODE_PRIVATE);
			// Skipped when a JSONException ends the loop early; the list built so far is still
			// sorted and returned.
			prefs.edit().putInt("totalurlcount", totalCount).apply();
		}catch(JSONException j)
		{
		}

		Collections.sort(folders, new FolderNameComparator());
		if(folders.size() >= 0 && defaultFolder != null)
			folders.add(0,defaultFolder);

		return folders;
	}

	/**
	 * Empty reading times sort after filled ones. Filled values are compared as "minutes:seconds",
	 * for example "1:05" after "0:45".
	 */
	class ReadTimeComparator implements Comparator<PageItem>
	{
		/**
		 * Used on lists that contain only pages with a read time; onFilterSelected appends the
		 * rest afterwards.
		 */
		@Override
		public int compare(PageItem a, PageItem b)
		{
			String readTimeA = a.readTime;
			String readTimeB = b.readTime;
			if(StringUtils.isEmpty(readTimeA))
				if(!StringUtils.isEmpty(readTimeB))
					return 1;
				else
					return 0;
			else if(StringUtils.isEmpty(readTimeB))
				return -1;

			Integer minutesA = null;
			Integer minutesB = null;
			Integer secondsA = null;
			Integer secondsB = null;
			try
			{
				// Splits on ":" and compares minutes first, then seconds when the minutes are
				// equal. For example, "7" and "7:30" give seconds 0 and 30, so "7" sorts first.
				String[] timePartsA = readTimeA.split(":");
				String[] timePartsB = readTimeB.split(":");

				minutesA = Integer.valueOf(timePartsA[0]);
				minutesB = Integer.valueOf(timePartsB[0]);
				int comparison = minutesA.compareTo(minutesB);
				if (comparison == 0)
				{
					// A plain number, "7", is read as "7:00".
					secondsA = timePartsA.length == 1 ? 0 : Integer.valueOf(timePartsA[1]);
					secondsB = timePartsB.length == 1 ? 0 : Integer.valueOf(timePartsB[1]);
					return secondsA.compareTo(secondsB);
				} else
					return comparison;

			} catch(Exception e)
			{
			}


			// A value that cannot be parsed sorts after one that can; when both minutes parse but
			// a seconds part does not, the pair counts as equal.
			if(minutesA == null)
			{
				if(minutesB == null)
					return 0;
				else
					return 1;
			} else if(minutesB == null)
			{
				return -1;
			}

			return 0;
		}
	}

	/**
	 * Orders pages by parsed dateTime; empty or unparseable dates sort after valid ones. Both
	 * dates are parsed in one try, so when the first fails the second is not parsed and the pair
	 * compares as equal.
	 */
	class DateAddedComparator implements Comparator<PageItem>
	{
		@Override
		public int compare(PageItem a, PageItem b)
		{
			String dateA = a.dateAdded;
			String dateB = b.dateAdded;

			if(StringUtils.isEmpty(dateA))
				if(!StringUtils.isEmpty(dateB))
					return 1;
				else
					return 0;
			else if(StringUtils.isEmpty(dateB))
				return -1;

			Date dateAD = null;
			Date dateBD = null;

			try
			{
				dateAD = dateFormat.parse(dateA);
				dateBD = dateFormat.parse(dateB);

			} catch(ParseException pe)
			{
			}

			if(dateAD == null)
			{
				if(dateBD == null)
					return 0;
				else
					return 1;
			} else if(dateBD == null)
			{
				return -1;
			}

			return dateAD.compareTo(dateBD);
		}
	}

	/**
	 * Compares trimmed, lowercased names, with null read as "". For example " beta" sorts after
	 * "Alpha", because "beta" > "alpha".
	 */
	class FolderNameComparator implements Comparator<FolderItem>
	{
	    @Override
		public int compare(FolderItem aItem, FolderItem bItem)
		{

			String aName = aItem.folderName;
			String bName = bItem.folderName;

			if(aName == null)
				aName = "";

			aName = aName.trim().toLowerCase();

			if(bName == null)
				bName = "";

			bName = bName.trim().toLowerCase();
			return aName.compareTo(bName);
        }
    }

	/**
	 * Lazily finds the list and sets it up once: multi-select through a contextual action mode
	 * handled by PageMultiChoiceListener, and taps through itemClickListener.
	 */
	@TargetApi(11)
	public ListView getPageListView() {
		if (pageListView == null) {

			pageListView = (ListView) findViewById(android.R.id.list);
			pageListView.setTextFilterEnabled(true);
			pageListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			pageListView.setMultiChoiceModeListener(new PageMultiChoiceListener());

			pageListView.setOnItemClickListener(itemClickListener);
		}
		return pageListView;
	}

	public void setListAdapter(ListAdapter adapter) {
		getPageListView().setAdapter(adapter);
	}

	/**
	 * Position 0 opens the category picker, 1 shows unread pages from all folders, 2 sorts by
	 * reading time and 3 sorts by date added. Each sort flips direction on every tap and puts the
	 * pages without the sort value at the end. Results go through setupAdapters and a filter
	 * header.
	 */
	@Override
	public void onFilterSelected(int position)
	{
		sortedByDate = false;
		sortedByReadTime = false;
        if(position == 0)
		{
			ArrayList<CategoryItem> catItems = new ArrayList<CategoryItem>();
			SharedPreferences sharedPref = getSharedPreferences("categories_prefs", Context.MODE_PRIVATE);

			// Every category in SiteLists gets an entry, with an empty id set when
			// saveFolderCategories stored none for it.
			for(String categKey : SiteLists.categories)
			{
				Set<String> uIds = sharedPref.getStringSet(categKey, null);
				if(uIds == null)
					uIds = new HashSet<String>();

				catItems.add(new CategoryItem(categKey, uIds));
			}

			CategoryListDialog cld = CategoryListDialog.newInstance(catItems.size(), catItems);
	  	    cld.show(getSupportFragmentManager(), "Choose Category");


        } else if(position == 1)
		{
			//Show Unread Pages

		    List<PageItem> unreadPages = null;
			SharedPreferences prefresp = getSharedPreferences("response", MODE_PRIVATE);

			try {
				JSONObject json = new JSONObject(prefresp.getString("psjson", null));
				unreadPages = getUnreadPages(json);
				if(unreadPages == null || unreadPages.isEmpty())
				{
					Snackbar.make(findViewById(R.id.drawer_layout), Html.fromHtml(getString(R.string.unread_empty_message)), Snackbar.LENGTH_SHORT).show();
					return;
				}

				// Clears the empty-state view before showing the filtered list in place of the
				// empty folder.
				if(pages!= null && pages.isEmpty())
					hideEmptyView();

				pages = (Vector<PageItem>) unreadPages;
				setupAdapters();
				showFilterHeader(getString(R.string.unread));
			} catch (Exception e) {
				Snackbar.make(findViewById(R.id.drawer_layout), Html.fromHtml(getString(R.string.common_problem)), Snackbar.LENGTH_SHORT).show();
			}


		} else if(position==2)
		{
			List<PageItem> orderedPages = new ArrayList<PageItem>();
			List<PageItem> unorderedPages = new ArrayList<PageItem>();

			if(pages == null || pages.size() <= 0)
				return;

            for(PageItem pi : pages)
            {
                if(StringUtils.isEmpty(pi.readTime))
                    unorderedPages.add(pi);
                else
                    orderedPages.add(pi);
            }

			// The ascending sort is reversed on the first tap, giving the longest first; the next
			// tap keeps it ascending.
			Collections.sort(orderedPages, new ReadTimeComparator());
			if(!reverseReadTimeOrder) {
				Collections.reverse(orderedPages);
				reverseReadTimeOrder = true;
			} else
			{
				reverseReadTimeOrder = false;
			}
			orderedPages.addAll(unorderedPages);
			pages = new Vector<PageItem>(orderedPages);
			sortedByDate = false;
			sortedByReadTime = true;
			setupAdapters();
			showFilterHeader(getString(R.string.readtime_added_header));
			if(drawerLayout == null)
				return;

            drawerLayout.closeDrawers();

		} else if(position == 3)
		{
			if (pages == null || pages.size() <= 0)
				return;

			sortedByDate = true;
			sortedByReadTime = false;

			List<PageItem> orderedPages = new ArrayList<PageItem>();
			List<PageItem> unorderedPages = new ArrayList<PageItem>();
			for (PageItem pi : pages)
			{
				if (StringUtils.isEmpty(pi.dateAdded))
					unorderedPages.add(pi);
				else
					orderedPages.add(pi);
			}

            Collections.sort(orderedPages, new DateAddedComparator());
			if(!reverseDateOrder)
			{
                Collections.reverse(orderedPages);
				reverseDateOrder = true;
			} else
			{
				reverseDateOrder = false;
			}
			orderedPages.addAll(unorderedPages);
			pages = new Vector<PageItem>(orderedPages);

			setupAdapters();
            showFilterHeader(getString(R.string.date_added_header));
			if(drawerLayout == null)
				return;

            drawerLayout.closeDrawers();
        }
	}

	/**
	 * Collects the pages of every folder except excludeFolderId (compared case-insensitively) as
	 * search candidates. An empty id returns nothing, and an entry that fails to parse is skipped
	 * on its own.
	 */
	public Vector<PageItem> getPagesExcludingFolder(JSONObject psJSON, String excludeFolderId)
	{

		Vector<PageItem> pageList = new Vector<PageItem>();
		if(StringUtils.isEmpty(excludeFolderId))
			return pageList;

		if(psJSON != null)
		{

			try
			{
				JSONObject userLinks = (JSONObject) psJSON.get("userurls");
				JSONObject folderNames = (JSONObject) psJSON.get("folders");
				Map<String, String> pageTitles = new HashMap<String, String>();
				List<String> downloadedPages = getDownloadedPageIds();
				
				JSONArray uLinks =  null;
				Iterator<String> folderIds = folderNames.keys();
				while(folderIds.hasNext())
				{
					String fId = folderIds.next();
					
					if(excludeFolderId.equalsIgnoreCase(fId))
						continue;
					
					if(userLinks.isNull(fId))
						continue;
					
					uLinks = (JSONArray) userLinks.get(fId);
					
					int fLinksCount = uLinks.length();
					for (int j = 0; j < fLinksCount; j++)
					{
						Object webPageObj = null;
						try {
							webPageObj = uLinks.get(j);
							if (webPageObj != null && webPageObj instanceof JSONObject) {
								JSONObject webPage = (JSONObject) webPageObj;
								PageItem pItem = parsePage(webPage, (String) psJSON.get("userId"), fId, downloadedPages);
								if(pItem == null)
									continue;


								pageList.add(pItem);
							}
						} catch(JSONException e)
						{
                        }
					}
				}
			} catch(JSONException e)
			{

			}
		}

		return pageList;
	}

	/**
	 * Returns the pages of all folders whose category equals the key, ignoring case. A page
	 * without a "category" key throws and is skipped.
	 */
	public Vector<PageItem> getPagesByCategory(JSONObject psJSON, String category)
	{
		Vector<PageItem> pageList = new Vector<PageItem>();

		if(psJSON != null)
		{

			try
			{
				JSONObject userLinks = (JSONObject) psJSON.get("userurls");
				JSONObject folderNames = (JSONObject) psJSON.get("folders");
				Map<String, String> pageTitles = new HashMap<String, String>();
				List<String> downloadedPages = getDownloadedPageIds();

				JSONArray uLinks =  null;
				Iterator<String> folderIds = folderNames.keys();
				while(folderIds.hasNext())
				{
					String fId = folderIds.next();

					if(userLinks.isNull(fId))
						continue;

					uLinks = (JSONArray) userLinks.get(fId);

					int fLinksCount = uLinks.length();
					for (int j = 0; j < fLinksCount; j++)
					{
						Object webPageObj = null;
						try {
							webPageObj = uLinks.get(j);
							if (webPageObj != null && webPageObj instanceof JSONObject) {
								JSONObject webPage = (JSONObject) webPageObj;

								String pageCategory = (String)webPage.get("category");
								if(!StringUtils.isEmpty(pageCategory) && category.equalsIgnoreCase(pageCategory))
								{
									PageItem pItem = parsePage(webPage, (String) psJSON.get("userId"), fId, downloadedPages);
									if(pItem == null)
										continue;

									pageList.add(pItem);
								}

							}
						} catch(JSONException e)
						{

						}
					}
				}
			} catch(JSONException e)
			{

			}
		}

		return pageList;
	}

    /**
     * Parses one folder's array. A missing folder or broken JSON gives an empty list, and a single
     * bad entry is skipped.
     */
    public Vector<PageItem> getPagesInFolder(JSONObject json, String folderId)
	{
		Vector<PageItem> pageList = new Vector<PageItem>();
		try {
			JSONObject userUrls = (JSONObject) json.get("userurls");
			JSONArray uLinks = (JSONArray) userUrls.get(folderId);
            List<String> downloadedPages = getDownloadedPageIds();
			int fLinksCount = uLinks.length();

				for (int j = 0; j < fLinksCount; j++)
				{
					Object webPageObj = null;
					try {
                        webPageObj = uLinks.get(j);
                        if (webPageObj != null && webPageObj instanceof JSONObject) {
							JSONObject webPage = (JSONObject) webPageObj;
                            PageItem pItem = parsePage(webPage, (String) json.get("userId"), folderId, downloadedPages);
                            if(pItem == null)
                                continue;

                            pageList.add(pItem);
						}
					} catch(Exception e)
					{
                    }
				}



		} catch (Exception e)
		{
        }

		return pageList;
	}

	/**
	 * Collects pages from every folder whose "read" value is 0 or 1; an entry without "read" is
	 * skipped.
	 */
	public Vector<PageItem> getUnreadPages(JSONObject psJson)
	{
		Vector<PageItem> pageList = new Vector<PageItem>();

		if(psJson != null)
		{
			try
			{
				JSONObject userLinks = (JSONObject) psJson.get("userurls");
				JSONObject folderNames = (JSONObject) psJson.get("folders");
				Map<String, String> pageTitles = new HashMap<String, String>();
				List<String> downloadedPages = getDownloadedPageIds();

				JSONArray uLinks =  null;
				Iterator<String> folderIds = folderNames.keys();
				while(folderIds.hasNext())
				{
					String fId = folderIds.next();
					if(userLinks.isNull(fId))
						continue;

					uLinks = (JSONArray) userLinks.get(fId);

					int fLinksCount = uLinks.length();
					for (int j = 0; j < fLinksCount; j++)
					{
						Object webPageObj = null;
						try {
							webPageObj = uLinks.get(j);
							if (webPageObj != null && webPageObj instanceof JSONObject) {
								JSONObject webPage = (JSONObject) webPageObj;

								Integer readFlag = (Integer)webPage.get("read");
								if(readFlag == 0 || readFlag == 1)
								{
									PageItem pItem = parsePage(webPage, (String) psJson.get("userId"), fId, downloadedPages);
									if(pItem == null)
										continue;

									pageList.add(pItem);
								}

							}
						} catch(JSONException e)
						{

						}
					}
				}
			} catch(JSONException e)
			{

			}
		}

		return pageList;
	}

	/**
	 * Reads "userId" from the stored list; null when nothing is stored or the key is missing.
	 */
	public String getAccountUserId()
	{
		SharedPreferences sharedPref = getSharedPreferences("response", MODE_PRIVATE);
		String userId = null;
		String psData = sharedPref.getString("psjson", null);
		if(!StringUtils.isEmpty(psData))
		{
			try
			{
				JSONObject json = new JSONObject(psData);
				userId = (String) json.get("userId");
			}catch(Exception e)
			{

			}
		}

		return userId;
	}

	/**
	 * Filters by categoryItemKey; an empty result leaves the list unchanged and only shows a
	 * snackbar.
	 */
	@Override
	public void onCategoryPicked(int categoryId, String categoryItemKey, String categTitle) {

		List<PageItem> catPages = null;
		SharedPreferences sharedPref = getSharedPreferences("response", MODE_PRIVATE);
		try {
			JSONObject json = new JSONObject(sharedPref.getString("psjson", null));
			catPages = getPagesByCategory(json, categoryItemKey);
			if(catPages == null || catPages.isEmpty())
			{
				Snackbar.make(findViewById(R.id.drawer_layout), Html.fromHtml(getString(R.string.category_empty_message)), Snackbar.LENGTH_LONG).show();
				return;
			}

			if(pages!= null && pages.isEmpty())
				hideEmptyView();

			pages = (Vector<PageItem>) catPages;
			setupAdapters();
			showFilterHeader(categTitle);

		} catch (JSONException e) {

		}
	}

    /**
     * Handles the actions on the pages checked in the list
     */
    @TargetApi(11)
	class PageMultiChoiceListener implements AbsListView.MultiChoiceModeListener {

		/**
		 * Handles actions on the rows checked in multi-select mode. Positions from
		 * getCheckedItemPositions are used directly as pageAdapter indexes.
		 */
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.multi_activity_actions, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because the menu needs no update after inflation.
			return false;
		}

		@Override
		@TargetApi(16)
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

				switch (item.getItemId())
				{
					case R.id.ic_action_delete:
					{

						// Online, the stored JSON is edited first, so a later reload does not
						// bring the pages back; the server then deletes them. Offline, the delete
						// is queued and done locally.
						SparseBooleanArray checkedArray = cloneCheckedItems(pageListView.getCheckedItemPositions());
						if(checkedArray != null && checkedArray.size() >= 1)
						{
							int pageCount = checkedArray.size();
							selectedPages.clear();

							for(int i = 0; i < pageCount; i++)
							{
								int location = checkedArray.keyAt(i);
								PageItem page = pageAdapter.getItem(location);
								selectedPages.add(page);
								pageAdapter.notifyDataSetChanged();
							}

							if(isOnline())
							{
								removePagesLocally(selectedPages);
								List<String> selectedIds = new ArrayList<String>();
								for(PageItem pi : selectedPages)
								{
									selectedIds.add(pi.urlId);
								}

								deletePagesOnServer(selectedIds);
							} else
							{

								deletePagesOffline(selectedPages);
								if (checkedArray.size() == 1)
									showToast(R.string.page_deleted, Toast.LENGTH_SHORT);
								else
								{
                                    Toast.makeText(UrlDisplayActivity.this, checkedArray.size() + " " + getString(R.string.page_multi_deleted), Toast.LENGTH_SHORT).show();
								}
							}
						}
						mode.finish();
						return true;
					}
					case R.id.ic_action_move:
					{
						// Saved into the field so the folder tap below can still use it after the
						// action mode's selection changes.
						checkedPositions = cloneCheckedItems(pageListView.getCheckedItemPositions());
						if(checkedPositions == null || checkedPositions.size() < 1)
							return true;

						checkedPositions = checkedPositions.clone();

						if(pages!= null && pages.size() >= 1)
						{
							PageItem firstPage = pages.get(0);
							SharedPreferences prefs = getSharedPreferences("response", MODE_PRIVATE);
							JSONObject json = null;
							try {
								String rawJson = prefs.getString("psjson", null);
								json = new JSONObject(rawJson);
							} catch(Exception e)
							{

							}

							// Built from the stored JSON; the first page supplies the user id for
							// the folder rows.
							Vector<FolderItem> folders = buildFolderList(json, firstPage.userId);


					        MaterialDialog.Builder mdb = new MaterialDialog.Builder(UrlDisplayActivity.this)
							        .title(R.string.move_to_folder)
							        .adapter(new FolderListAdapter(UrlDisplayActivity.this, R.layout.folderdata, 0, folders), null)
							        .positiveText(R.string.movefolder_ok)
							        .callback(
							        new MaterialDialog.ButtonCallback() {
								        @Override
								        public void onPositive(MaterialDialog dialog)
								        {
							        dialog.dismiss();
							        mode.finish();
							        return;
						        }

						        @Override
						        public void onNegative(MaterialDialog dialog)
						        {

						        }
							        });
							if (ArticleUtils.getNightModeJson(UrlDisplayActivity.this, MODE_PRIVATE) != null)
								mdb.theme(Theme.DARK);

							final MaterialDialog moveDialog = mdb.build();
							moveDialog.show();



							moveDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
							{
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id)
								{

									FolderItem moveFolder = (FolderItem) parent.getItemAtPosition(position);
									// Picking the folder already on screen only closes the dialog.
									if(moveFolder.folderId.equals(currentFolderId))
									{
										moveDialog.dismiss();
										mode.finish();
										return;
									}

									movingPages.clear();
									int movePagesCnt = checkedPositions.size();
									for(int i = 0; i < movePagesCnt; i++)
									{
										int pos = checkedPositions.keyAt(i);
										boolean isItemChecked = checkedPositions.get(pos);
										if(isItemChecked)
										{
											PageItem movingPage = pageAdapter.getItem(pos);
											movingPages.add(movingPage);
										}
									}

									if(isOnline())
									{
										List<String> moveUrls = new ArrayList<String>();
										for(PageItem pi: movingPages)
										{
											moveUrls.add(pi.urlId);
										}

										movePagesOnServer(moveFolder.folderId, moveUrls);
										try
										{
											// Moves the pages in the stored JSON as well, so the
											// next reload from storage matches.
											moveUrlsLocally(currentFolderId, moveFolder.folderId, moveUrls);
										} catch(Exception e)
										{

										}

									} else {
										movePagesOffline(moveFolder, movingPages);
										showToast(R.string.page_moved, Toast.LENGTH_SHORT);
										checkedPositions.clear();

									}

									moveDialog.dismiss();
									mode.finish();
								}
							});
						}

						return true;
					}

					case R.id.ic_action_download:
					{
						if(pages == null || pages.size() == 0)
						{
							mode.finish();
							return true;
						}

						//get selected url positions
						SparseBooleanArray checkedArray = cloneCheckedItems(pageListView.getCheckedItemPositions());
						// Needs both a network and writable storage. The checked pages are bundled
						// into {"userurls":[{urlId, url, urlTitle}, ...]} and scheduled as one
						// download job with a random id below 10000.
						Map<String,String> sdCardStatus = getSdCardStatus();
						boolean sdCardAvailable = sdCardStatus.get("isavailable").equals("available");
						int pageCount = checkedArray.size();
						JSONObject externalRequestJson = new JSONObject();
						JSONArray urlArrayJson = new JSONArray();

						boolean connected = isOnline();
						boolean scheduledSync = false;
						if(!connected)
							showToast(R.string.no_internet,Toast.LENGTH_LONG);
						else if(!sdCardAvailable)
							showToast(R.string.sdcard_notavailable, Toast.LENGTH_LONG);
						else
						{
                            for(int i = 0; i < pageCount; i++)
                            {
					            int location = checkedArray.keyAt(i);
					            PageItem page = pageAdapter.getItem(location);
					            try
					            {
						            JSONObject urlObj = new JSONObject();
						            urlObj.put("urlId", page.urlId);
						            urlObj.put("url", page.url);
						            urlObj.put("urlTitle", page.title);
						            urlArrayJson.put(urlObj);
					            } catch(JSONException je)
					            {
						            je.printStackTrace();
					            }
				            }

                            if (urlArrayJson.length() > 0) {
                                try {
                                    externalRequestJson.put("userurls", urlArrayJson);
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                }

                                String urlJsonDownload = externalRequestJson.toString();
                                if(!StringUtils.isEmpty(urlJsonDownload)) {
                                    SyncScheduler.scheduleSync(UrlDisplayActivity.this, false, urlJsonDownload, new Random().nextInt(10000));
                                    scheduledSync = true;
                                }
                            }

                        }

			            if(scheduledSync)
				            showToast(R.string.download_progress, Toast.LENGTH_SHORT);

			            mode.finish();
                        return true;

					}
					// Shares the checked pages as one text message, with a subject built from the
					// same pages.
					case R.id.ic_action_share: {

						SparseBooleanArray checkedArray = cloneCheckedItems(pageListView.getCheckedItemPositions());

						int pageCount = checkedArray.size();
						List<PageItem> sharedPages = new ArrayList<PageItem>();
						for(int index = 0; index < pageCount; index++)
						{

							if(pages == null || pages.size() == 0)
							{
								mode.finish();
								return true;
							}

							PageItem selectedPage = pageAdapter.getItem(checkedArray.keyAt(index));
							sharedPages.add(selectedPage);

						}




						Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/*");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, ArticleUtils.formatUrlListForShare(sharedPages, UrlDisplayActivity.this));
						shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, ArticleUtils.urlShareSubject(sharedPages, UrlDisplayActivity.this));
						startActivity(Intent.createChooser(shareIntent, getResources()
								.getText(R.string.share_link_title)));

						mode.finish();
						return true;
					}

					case R.id.ic_action_playlist: {
						//Add items to playlist....
						Vector<ArticleRef> pList = ArticleUtils.loadPlaylist(UrlDisplayActivity.this);

						SparseBooleanArray checkedArray = cloneCheckedItems(pageListView.getCheckedItemPositions());

						int pageCount = checkedArray.size();

						// Non-premium users cannot push the playlist over PLAYLIST_LIMIT. For
						// example, 8 queued plus 5 checked gives 13, which is compared against
						// that limit, and a prompt shown instead.
						if( (pList.size() + pageCount) > PremiumManager.PLAYLIST_LIMIT && !PremiumManager.isPremium(UrlDisplayActivity.this))
						{
							PremiumManager pm = new PremiumManager();
							pm.showUpgradePrompt(UrlDisplayActivity.this, UpgradeReason.PLAYLIST);
							return true;
						}
                        boolean addPages = false;
						for(int index = 0; index < pageCount; index++)
						{

							if(pages == null || pages.size() == 0)
							{
								mode.finish();
								return true;
                            }
                            addPages = true;
							PageItem selectedPage = pageAdapter.getItem(checkedArray.keyAt(index));

                            ArticleUtils.addToPlaylist(selectedPage.url, selectedPage.domain, selectedPage.title, selectedPage.urlId, selectedPage.userId, selectedPage.dateAdded,
                                selectedPage.imageUrl, selectedPage.readStatus, selectedPage.readTime, selectedPage.folderId, getApplicationContext());
						}

	                    if(addPages) {
                            Toast.makeText(UrlDisplayActivity.this, R.string.playlist_add_message, Toast.LENGTH_SHORT).show();
                        }

						mode.finish();
						return true;
					}

					case R.id.ic_action_sendtokindle:
					{
						//get email
						final String kindleEmail = ArticleUtils.getKindleEmail(UrlDisplayActivity.this);
						if(StringUtils.isEmpty(kindleEmail))
						{
							Snackbar promptBar = Snackbar.make(findViewById(R.id.drawer_layout), getString(R.string.enter_kindle_email_prompt),
								Snackbar.LENGTH_LONG);
							promptBar.setAction(
									getString(R.string.open_prompt),
									new View.OnClickListener(){
										@Override
										public void onClick(View v) {
											Intent settingIntent = new Intent(UrlDisplayActivity.this, KindleSetupActivity.class);
											startActivity(settingIntent);

										}
									}
							);

							promptBar.show();
							return true;
						}

						//get selected urls
						final SparseBooleanArray checkedArray = cloneCheckedItems(pageListView.getCheckedItemPositions());

						int pageCount = checkedArray.size();
						if(pages == null || pages.size() == 0)
						{
							mode.finish();
							return true;
						}

						boolean connected = isOnline();
						// Non-premium users are prompted when sending more than KINDLE_LIMIT pages
						// or when offline; the prompt reason says which of the two applied.
						if ((pageCount > PremiumManager.KINDLE_LIMIT || !connected) && !PremiumManager.isPremium(UrlDisplayActivity.this))
						{
							PremiumManager pm = new PremiumManager();
							UpgradeReason reason = UpgradeReason.KINDLE;
							if(!connected)
								reason = UpgradeReason.OFFLINE;

							pm.showUpgradePrompt(UrlDisplayActivity.this, reason);

						} else if(pageCount > 10)
						{
							MaterialDialog.Builder mdb = new MaterialDialog.Builder(UrlDisplayActivity.this)
									.title(getString(R.string.confirm_prompt))
									.content(getString(R.string.kindle_article_limit_prompt))
									.positiveText(R.string.ok)
									.negativeText(R.string.cancel)
									.callback(
											new MaterialDialog.ButtonCallback() {
												@Override
												public void onPositive(MaterialDialog dialog)
												{

													// After confirmation only the first ten checked rows
													// are sent, taken in ascending position order; for
													// example, 12 checked rows send positions keyAt(0)
													// to keyAt(9).
													Integer []pagePositions = new Integer[10];
													for(int index = 0; index < 10; index++)
													{
														int location = checkedArray.keyAt(index);
														pagePositions[index] = location;
													}

													sendPagesToKindle(pagePositions, kindleEmail);
													mode.finish();
												}

												@Override
												public void onNegative(MaterialDialog dialog)
												{

												}
											});

							if (ArticleUtils.getNightModeJson(UrlDisplayActivity.this, MODE_PRIVATE) != null)
								mdb.theme(Theme.DARK);

							mdb.show();
						} else
						{
							Integer []pagePositions = new Integer[checkedArray.size()];
							for(int index = 0; index < checkedArray.size(); index++)
							{
								int location = checkedArray.keyAt(index);
								pagePositions[index] = location;
							}

							sendPagesToKindle(pagePositions, kindleEmail);
							mode.finish();
						}

						return true;
					}
				}
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                long id, boolean checked) {
        }
    }

    /**
     * Caches the row's views after the first findViewById, so a recycled row does not search its
     * tree again.
     */
    class PageViewHolder
    {

        private TextView urlView = null;
        private TextView domainView = null;


        private TextView titleView = null;
        private TextView urlIdView = null;
        private TextView extraView = null;

        private TextView dateView = null;
        private TextView readingTimeView = null;


        private ImageView extraImage = null;

        private ImageView extraImage2 = null;

        private ImageView thumbnailView = null;


        private View rowView;

        public PageViewHolder(View row)
        {
            rowView = row;
        }

	    public ImageView getThumbnailView() {
		    if(thumbnailView == null)
			    thumbnailView = (ImageView) rowView.findViewById(R.id.image);
		    return thumbnailView;
	    }

	    public TextView getDateView() {
		    if(dateView == null)
			    dateView = (TextView) rowView.findViewById(R.id.date);
		    return dateView;
	    }

	    public TextView getDomainView()
        {
            if(domainView == null)
            {
                domainView = (TextView) rowView.findViewById(R.id.domain);
            }

            return domainView;
        }

		public TextView getReadingTimeView() {
			if(readingTimeView == null)
			{
				readingTimeView = (TextView) rowView.findViewById(R.id.readingtime);
			}

			return readingTimeView;
		}

        public TextView getUrlView()
        {
            if(urlView == null)
            {
                urlView = (TextView) rowView.findViewById(R.id.theurl);
            }

            return urlView;
        }

        public TextView getUrlIdView()
        {
            if(urlIdView == null)
            {
                urlIdView = (TextView) rowView.findViewById(R.id.urlId);
            }

            return urlIdView;
        }

        public TextView getTitleView()
        {
            if(titleView == null)
            {
                titleView = (TextView) rowView.findViewById(R.id.urlTitle);
            }

            return titleView;
        }

        @Override
        public String toString()
        {
            return titleView + " " + urlView + " " + domainView;
        }

    }

    /**
     * Same lazy view cache for a drawer folder row.
     */
    private class FolderViewHolder
    {

        private LinearLayout countLayout = null;

        private TextView folderIdView = null;
        private TextView folderNameView = null;
        private TextView userIdView = null;
		private View folderRow = null;
        private TextView folderCountView = null;

        private ImageView folderImage = null;

        private View rowView;

        public FolderViewHolder(View row)
        {
            rowView = row;
        }

	    public LinearLayout getCountLayout() {
		    if(countLayout == null)
			    countLayout = (LinearLayout) rowView.findViewById(R.id.countLayout);

		    return countLayout;
	    }

	    public TextView getFolderIdView()
        {
            if(folderIdView == null)
            {
                folderIdView = (TextView) rowView.findViewById(R.id.folderId);
            }

            return folderIdView;
        }


	    public ImageView getFolderImage() {
		    if(folderImage == null)
			    folderImage = (ImageView) rowView.findViewById(R.id.folderimage);

		    return folderImage;
	    }

	    public TextView getFolderNameView()
        {
            if(folderNameView == null)
            {
                folderNameView = (TextView) rowView.findViewById(R.id.folderName);
            }

            return folderNameView;
        }

		public View getFolderRow() {
			if(folderRow == null)
			{
				folderRow = rowView.findViewById(R.id.folderRow);
			}

			return folderRow;
		}

		public TextView getFolderCountView()
        {
            if(folderCountView == null)
            {
                folderCountView = (TextView) rowView.findViewById(R.id.folderCount);
            }

            return folderCountView;
        }

        public TextView getUserIdView()
        {
            if(userIdView == null)
            {
                userIdView = (TextView) rowView.findViewById(R.id.userId);
            }

            return userIdView;
        }

    }

    //Load the pages in a background thread and show a placeholder until they are there
    private class FolderLoadTask extends AsyncTask<Integer, Void, Void>
    {

        /**
         * Runs setCurrentFolder and getPagesInFolder off the main thread for large lists;
         * onPostExecute then finishes through showFolderPages with the position and total passed
         * to execute.
         */
        JSONObject json = null;
        long startTime = 0;
        int position = 0;
	    int totalCount = 0;

        @Override
        protected Void doInBackground(Integer... params)
        {
            if(params.length > 0){
                position = params[0];
            }

	        if(params.length > 1){
		        totalCount = params[1];
	        }

            SharedPreferences sharedPref = getSharedPreferences("response", MODE_PRIVATE);

            try {
                json = new JSONObject(sharedPref.getString("psjson", null));
                setCurrentFolder(json, position );

            } catch (Exception e) {
            }

            if(json !=  null)
            {
                // Load new page list for folder in background
				publishProgress();
				pages = getPagesInFolder(json, currentFolderId);

            } else {
                showToast(R.string.failed_selectedFolder, Toast.LENGTH_LONG);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void arg)
        {
            super.onPostExecute(arg);
	        showFolderPages(json, totalCount, position);
        }

        @Override
        protected void onProgressUpdate(Void... progress)
        {
            super.onProgressUpdate(progress);
         }
    }

	// The click listener for ListView in the navigation drawer
	private class FolderClickListener implements AdapterView.OnItemClickListener
	{
        /**
         * Subtracts the header row added in setupFolderList, so the header gives -1, which
         * selectFolder ignores.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            isRegisterFlow = false;
	        selectFolder(position - 1, false);
        }
    }

    /**
     * Draws a drawer row: name, count, and a highlight when the folder is the current one, with
     * separate colours for the dark theme. The count badge is hidden for empty folders.
     */
    private class FolderListAdapter extends ArrayAdapter<FolderItem>
	{

        public FolderListAdapter(Context context, int resource,
                int textViewResourceId, List<FolderItem> objects)
        {
            super(context, resource, objects);

        }

        @Override
		public View getView(int pos, View v, ViewGroup parent)
		{
            View view = null;
            FolderViewHolder folderViewHolder = null;

            FolderItem folder = getItem(pos);
            if (v == null)
            {

                view = layoutInflater.inflate(R.layout.folderdata, null);
                folderViewHolder = new FolderViewHolder(view);
                view.setTag(folderViewHolder);

            } else
            {

                view = v;
                folderViewHolder = (FolderViewHolder) view.getTag();
            }

			if(folderListView == null)
			{
				folderListView = (ListView) findViewById(R.id.folderview);
			}

            // Set again on every getView call with the same behaviour. The long-press position is
            // corrected for the header before showFolderMenu.
            folderListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent,
                                               View row, int pos, long id) {
                    showFolderMenu(pos -1);
                    return true;
                }
            });


            TextView folderNameView = folderViewHolder.getFolderNameView();
            folderNameView.setText(folder.folderName);
            folderNameView.setTextSize(14);
            folderNameView.setTextColor(getResources().getColor(R.color.text_color_folder_name));

            TextView folderIdView = folderViewHolder.getFolderIdView();
            String fId = folder.folderId;
            folderIdView.setText(fId);

            TextView folderCountView = folderViewHolder.getFolderCountView();
            folderCountView.setText(String.valueOf(folder.pageCount));

            ImageView folderImage = folderViewHolder.getFolderImage();
	        folderImage.setColorFilter(ContextCompat.getColor(UrlDisplayActivity.this, R.color.folderimage_side_select_color));

            LinearLayout countLayout = folderViewHolder.getCountLayout();

            View rowLayout = folderViewHolder.getFolderRow();

            if (currentFolderId != null && fId != null && fId.equalsIgnoreCase(currentFolderId)) {

	                rowLayout.findViewById(R.id.selected).setVisibility(View.VISIBLE);
	               if(ArticleUtils.getNightModeJson(UrlDisplayActivity.this, MODE_PRIVATE) == null) {
		               rowLayout.setBackgroundResource(R.color.folder_list_background_pressed);
		               folderImage.setColorFilter(ContextCompat.getColor(UrlDisplayActivity.this, R.color.text_color_folder_name));
	               } else {
		               rowLayout.setBackgroundResource(R.color.folder_list_background_pressed_dark);
		               folderNameView.setTextColor(getResources().getColor(R.color.white));
		               folderImage.setColorFilter(ContextCompat.getColor(UrlDisplayActivity.this, R.color.white));
	                }
	                folderNameView.setTypeface(FontCache.getTypeface(UrlDisplayActivity.this, 4));
	                folderNameView.setTextSize(15);
	                folderCountView.setTextColor(getResources().getColor(R.color.text_color_folder_count_selected));

                    if (folder.pageCount == 0) {
                        countLayout.setVisibility(View.INVISIBLE);
                    } else {
                        countLayout.setBackgroundResource(R.drawable.rounded_corner_folder_square);
                        countLayout.setVisibility(View.VISIBLE);
                    }
            } else {

	                if(ArticleUtils.getNightModeJson(UrlDisplayActivity.this, MODE_PRIVATE) != null) {
		                folderNameView.setTextColor(getResources().getColor(R.color.white));
		                folderImage.setColorFilter(ContextCompat.getColor(UrlDisplayActivity.this, R.color.white));
	                }
                    rowLayout.findViewById(R.id.selected).setVisibility(View.INVISIBLE);
                    rowLayout.setBackgroundResource(android.R.color.transparent);

	                folderNameView.setTypeface(FontCache.getTypeface(UrlDisplayActivity.this, 3));

                    folderCountView.setTextColor(getResources().getColor(R.color.text_color_folder_count));
                    countLayout.setBackgroundResource(0);
                    if (folder.pageCount <= 0) {
                        countLayout.setVisibility(View.INVISIBLE);
                    } else {
                        countLayout.setVisibility(View.VISIBLE);
                    }
            }

            TextView userIdView = folderViewHolder.getUserIdView();
            userIdView.setText(folder.userId);

            return view;
        }

    }

    /**
     * Wraps pageAdapter to add rows in batches of 10 as the user scrolls. cacheInBackground
     * collects the next batch off the main thread, and appendCachedData adds it on the main
     * thread.
     */
    class  LoadMoreAdapter extends EndlessAdapter
    {
	    private RotateAnimation spinAnimation = null;
	    ArrayList<PageItem> pendingPages = new ArrayList<PageItem>();

	    LoadMoreAdapter()
	    {
		    super(pageAdapter);
		    progressBar = (ProgressBar) findViewById(R.id.leadProgressBar);
		    if(progressBar != null)
		    {
			    progressBar.setVisibility(View.INVISIBLE);
		    }
		    spinAnimation = new RotateAnimation(0f, 360f,
				    Animation.RELATIVE_TO_SELF, 0.5f,
				    Animation.RELATIVE_TO_SELF, 0.5f);

		    // One full turn about the spinner's centre every 600 ms, repeated until the row is
		    // replaced.
		    spinAnimation.setDuration(600);
		    spinAnimation.setRepeatMode(Animation.RESTART);
		    spinAnimation.setRepeatCount(Animation.INFINITE);
	    }

		/**
		 * Adds the pages gathered by the last cacheInBackground() call to the wrapped adapter. If pageAdapter was
		 * reset to null, it is restored from the wrapped adapter first.
		 */
		@Override
		protected void appendCachedData() {

		    // Appends the batch collected by cacheInBackground to the wrapped adapter.
		    ArrayAdapter<PageItem> itemAdapter = (ArrayAdapter<PageItem>) this.getWrappedAdapter();
            if(pageAdapter == null)
            {
                pageAdapter = (PageListAdapter) itemAdapter;
            }

            for( int i = 0; i < pendingPages.size(); i++)
            {
                PageItem pItem = pendingPages.get(i);
                itemAdapter.add(pItem);
            }
		}

		@Override
		protected boolean cacheInBackground(){

			pendingPages.clear();
            // Returns true while more rows remain. For example, offset 10 with pageCount 35 moves
            // the offset to 20 and returns true, and the batch that takes it to 40 returns false.
            // An offset already at or past pageCount returns false at once.
            int offset = getPageOffset();
            if(offset < pageCount)
            {
				int nextOffset = offset + 10;

                for(int i = offset + 1; i <= nextOffset && i < pageCount; i++)
                {
                    pendingPages.add(pages.get(i));
                }

                setPageOffset(nextOffset);
                if(nextOffset < pageCount)
                    return true;
            }

            return false;
        }

		/**
		 * The loading row reuses the page row layout, with the title hidden and the spinner
		 * running.
		 */
		@Override
        protected View getPendingView(ViewGroup parent) {

            View newView = getLayoutInflater().inflate(R.layout.rowdata, null);
            View titleView = newView.findViewById(R.id.urlTitle);
            titleView.setVisibility(View.GONE);
		    View spinner = newView.findViewById(R.id.throbber);
		    spinner.setVisibility(View.VISIBLE);
		    spinner.startAnimation(spinAnimation);
            return newView;
        }

    }

    /**
     * Shows page rows and runs PageFilter. allPages is the filter's base list, kept apart from the
     * shown rows, which the filter clears and refills; removePage, insertPage and setAllPages keep
     * it matched with the list's edits.
     */
    class PageListAdapter extends ArrayAdapter<PageItem>
    {

        int storageLocation = Integer.valueOf(StorageLocation.INTERNAL.getValue());
	    Context appContext = getApplicationContext();

        public PageListAdapter(Context context, int resource,
                int textViewResourceId, List<PageItem> objects)
        {
            super(context, resource, objects);

            // Copies, so that clear() and add() on the shown list do not change the filter's base.
            allPages = new Vector<PageItem>(objects);
            visiblePages = new Vector<PageItem>(objects);
            // Replaces the INTERNAL default with the saved storage location once, at construction.
            storageLocation = StorageFiles.getStorageLocation(UrlDisplayActivity.this.getApplicationContext());

        }

        public void removePage(PageItem page)
        {
            allPages.remove(page);
        }

        /**
         * Must be called next to a reload's add() calls, and insertPage next to insert(), so the
         * next filter starts from the same pages as the list.
         */
        public void setAllPages(List<PageItem> pages)
        {
            allPages = new Vector<PageItem>(pages);
        }

        public void insertPage(PageItem page)
        {
            allPages.add(0, page);
        }

        @Override
		public View getView(int pos, View v, ViewGroup parent)
		{
            View view;
            PageViewHolder pageViewHolder = null;
            if (v == null)
            {
                view = layoutInflater.inflate(R.layout.rowdata,	null);
                pageViewHolder = new PageViewHolder(view);
                view.setTag(pageViewHolder);

            } else
            {
                view = v;
                pageViewHolder = (PageViewHolder) v.getTag();
            }

		    // Hidden by default and made visible only when a date or reading time is shown.
		    LinearLayout dateLayout = (LinearLayout) view.findViewById(R.id.label_layout);
            PageItem pg = null;
            if(pos <  this.getCount())
                pg = getItem(pos);


			if (pageListView == null)
			{
				pageListView = getPageListView();
				pageListView.setTextFilterEnabled(true);
			}

            if (pg == null)
            {
                return view;
            }

            TextView urlView = pageViewHolder.getUrlView();

            urlView.setText(pg.url);
            urlView.setTextColor(Color.rgb(25, 25, 112));

            // A locally stored main image wins; a remote image is loaded only when online and
            // imageUrl is neither empty nor "0"; otherwise the thumbnail is hidden.
            String mainImagePath = StorageFiles.getMainImagePath(pg.urlId, storageLocation, appContext);
            if (!StringUtils.isEmpty(mainImagePath))
            {
				pageViewHolder.getThumbnailView().setVisibility(View.VISIBLE);
                Picasso.with(UrlDisplayActivity.this).load("file://" + mainImagePath).transform(new ScaleTransformation(150, true))
                        .placeholder(R.drawable.no_image).into(pageViewHolder.getThumbnailView());

            } else
            {
	            if(isOnline() && !StringUtils.isEmpty(pg.imageUrl) && !pg.imageUrl.equals("0"))
	            {
		            Picasso.with(UrlDisplayActivity.this).load(pg.imageUrl).transform(new ScaleTransformation(150, true))
				            .placeholder(R.drawable.no_image).into(pageViewHolder.getThumbnailView());

		            pageViewHolder.getThumbnailView().setVisibility(View.VISIBLE);
	            } else {

		            Picasso.with(UrlDisplayActivity.this).load(R.drawable.no_image).into(pageViewHolder.getThumbnailView());
		            pageViewHolder.getThumbnailView().setVisibility(View.GONE);
	            }

            }

            TextView domainView = pageViewHolder.getDomainView();
            domainView.setText(pg.domain);
            domainView.setTypeface(FontCache.getTypeface(UrlDisplayActivity.this, 2));

            TextView titleView = pageViewHolder.getTitleView();
            if(StringUtils.isEmpty(pg.title))
                pg.title = pg.url;

            titleView.setText(pg.title);
            titleView.setTypeface(FontCache.getTypeface(UrlDisplayActivity.this, 3));

            TextView urlIdView = pageViewHolder.getUrlIdView();
	        String urlId = pg.urlId;
	        if(urlId != null)
                urlIdView.setText(urlId);

		    dateLayout.setVisibility(View.INVISIBLE);
		    TextView dateView = pageViewHolder.getDateView();
		    // The relative date label appears only while the list is sorted by date.
		    if(sortedByDate)
		    {
				if(sortedByReadTime)
					pg.readTimeMatched = false;

			    if(!StringUtils.isEmpty(pg.dateAdded))
			    {
				    String relativeTime = DateUtils.getRelativeTimeSpanString(new Date(pg.dateAdded).getTime(), System.currentTimeMillis(),
						    0, DateUtils.FORMAT_ABBREV_MONTH).toString();

				    dateView.setText(relativeTime);
				    dateLayout.setVisibility(View.VISIBLE);

			    } else {
					dateView.setText("");
			    }
		    } else
			    dateView.setText("");

		    TextView readingTimeView = pageViewHolder.getReadingTimeView();
		    // Minutes show for the reading-time sort or a reading-time search match, never while a
		    // cleared search is being applied, and not when they round to "0".
		    if((sortedByReadTime || pg.readTimeMatched) && !filtering && !StringUtils.isEmpty(pg.readTime))
		    {
			    String readingTime = ArticleUtils.roundToMinutes(pg.readTime);
			    if(!StringUtils.isEmpty(readingTime) && !readingTime.equals("0"))
			    {
				    readingTimeView.setText(readingTime + " " + getString(R.string.minutes));
				    dateLayout.setVisibility(View.VISIBLE);
			    } else
			    {
				    readingTimeView.setText("");
			    }
		    } else
		    {
			    readingTimeView.setText("");
		    }

            return view;
        }

        @Override
        public Filter getFilter()
        {
            if(pageFilter == null)
                pageFilter = new PageFilter();

            return pageFilter;
        }

        private Vector<PageItem> allPages, visiblePages;
        private Filter pageFilter = new PageFilter();

        /**
         * Runs on Filter's worker thread and tests each candidate in order. A title starting with
         * the key or a domain containing it matches first. A numeric key then matches on reading
         * time. Otherwise the note words, the title or author phrase, or a full-text hit count.
         * For example, key "5" keeps a page whose time rounds to 4 and marks readTimeMatched.
         */
        private class PageFilter extends Filter
        {
	        @Override
	        protected FilterResults performFiltering(CharSequence constraint)
	        {
		        FilterResults filterResults = new FilterResults();
		        boolean isNumericKeyword = false;

		        String key = constraint.toString().toLowerCase();

		        // An empty key returns every base page.
		        if (StringUtils.isEmpty(key))
		        {
			        Vector<PageItem> list = new Vector(allPages);
			        filterResults.values = list;
			        filterResults.count = list.size();

			        if(filtering) {
				        int pageCount = filterResults.count;
				        for (int i = 0; i < pageCount; i++) {
					        PageItem pi = list.get(i);
					        pi.readTimeMatched = false;
				        }
			        }

		        } else
		        {
			        List<String> pagesWithWholeKeywords = new ArrayList<String>();
			        // Single-character keys skip the full-text index, and the empty list leaves no
			        // full-text hits. Without an index the value is null, which the match test
			        // checks for.
			        if(key.length() > 1)
			        {
				        ArticleIndex fullTextSearch = UrlDisplayActivity.this.fullTextSearch;
				        if (fullTextSearch != null)
					        pagesWithWholeKeywords = fullTextSearch.search(key);
				        else
					        pagesWithWholeKeywords = null;
			        }

			        // The candidates are the folder's own pages plus searchMatches from the other
			        // folders.
			        Vector<PageItem> newValues = new Vector(allPages);
			        List<PageItem> allTmpPages = new ArrayList<PageItem>(newValues);

			        // pages of the other folders are searched as well
			        if(searchMatches != null && !searchMatches.isEmpty())
			        {
				        allTmpPages.addAll(searchMatches);
			        }

			        allTmpPages = new Vector<PageItem>(allTmpPages);
			        Vector<PageItem> values = new Vector<PageItem>();

			        int count = allTmpPages.size();
			        PageItem page = null;

			        isNumericKeyword = StringUtils.isNumeric(key);
			        List<String> maxTimes = new ArrayList<String>();
			        if(isNumericKeyword)
				        maxTimes.add(key);

			        for (int i = 0; i < count; i++) {
				        page = allTmpPages.get(i);
				        String title = (StringUtils.isEmpty(page.title)) ? "" : page.title.toLowerCase();
				        String domain = (StringUtils.isEmpty(page.domain)) ? "" : page.domain.toLowerCase();
				        String pageTime = (StringUtils.isEmpty(page.readTime))? "" : page.readTime.toLowerCase();
				        String author = (StringUtils.isEmpty(page.author))? "" : page.author.toLowerCase();

				        // readTimeMatched is cleared before each test, so only the reading-time branch
				        // leaves it set. It makes getView show the minutes for that row.
				        page.readTimeMatched = false;
				        if (title.startsWith(key) || (!StringUtils.isEmpty(domain) && domain.contains(key))) {
					        values.add(page);

				        } else if(!StringUtils.isEmpty(pageTime) && isNumericKeyword && matchesReadingTime(pageTime, maxTimes)) {

					        page.readTimeMatched = true;
					        values.add(page);
				        } else if (matchesTitleKeywords(key, page.urlId) || matchesPhrase(key,title) ||
						        (!StringUtils.isEmpty(author) && matchesPhrase(key, author)) ||
						        (pagesWithWholeKeywords != null && pagesWithWholeKeywords.contains(page.urlId) )) {
					        values.add(page);
				        }

				        // Set inside the loop, so with no candidates at all values stays null and
				        // publishResults leaves the list unchanged.
				        filterResults.values = values;
				        filterResults.count = values.size();
			        }
		        }

		        return filterResults;
	        }

	        /**
	         * Replaces the shown rows with the result. When the filter was a reset from
	         * hideSearch, filtering is cleared here, and an empty folder shows its empty state
	         * again.
	         */
	        @Override
	        protected void publishResults(CharSequence constraint,
			        FilterResults results)
	        {

		        visiblePages = (Vector<PageItem>) results.values;
		        if (visiblePages == null)
			        return;

		        notifyDataSetChanged();
		        clear();
		        int matchCount = visiblePages.size();
		        if (matchCount > 0) {
			        if (allPages != null && allPages.size() == 0) {
				        hideEmptyView();
			        }
		        }

		        if(filtering)
		        {
			        if (matchCount == 0) {

				        if (allPages != null && allPages.size() == 0) {
					        showEmptyState();
				        }
			        }

			        filtering = false;
		        }

		        for (int i = 0; i < matchCount; i++) {
			        add(visiblePages.get(i));
			        notifyDataSetInvalidated();
		        }
	        }

        }
    }

    /**
     * Loads the note map that matchesTitleKeywords searches, off the main thread.
     */
    private class LoadPreferencesTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params) {


            urlTitles = ArticleUtils.loadNotes(getApplicationContext(), MODE_PRIVATE);
            return null;
        }
    }

    /**
     * Fills searchMatches from the given JSON, excluding the folder that is current when the task
     * runs.
     */
    private class FilterLoadTask extends AsyncTask<JSONObject, String, String>
    {

        @Override
        protected String doInBackground(JSONObject... params) {


            if(params != null && params.length > 0)
            {
                JSONObject json =  params[0];
                searchMatches = getPagesExcludingFolder(json, currentFolderId);
            }
            return "";
        }

        @Override
        protected void onPostExecute(java.lang.String value)
        {
            super.onPostExecute(value);

        }

        @Override
        protected void onProgressUpdate(java.lang.String... values)
        {
            super.onProgressUpdate(values);

        }
    }

    /**
     * For each deleted id, removes its stored article files and its full-text index entry, off the
     * main thread.
     */
    private class CacheCleanupTask extends AsyncTask<String, String, String>
    {
        @Override
        protected String doInBackground(String... params) {

            for(int i = 0; i < params.length; i++)
            {
                String urlIdStr = params[i];
				StorageFiles.deleteArticleFiles(urlIdStr, getApplicationContext());
				ArticleIndex searchIndex = ArticleIndex.getInstance(UrlDisplayActivity.this, true);
				searchIndex.remove(urlIdStr);
            }

            return null;
        }

        @Override
        protected void onPostExecute(java.lang.String value)
        {

        }

        @Override
        protected void onProgressUpdate(java.lang.String... values)
        {

        }

        @Override
        protected void onPreExecute()
        {

        }
    }



    /**
     * Scales an image to a fixed height (or width) while keeping its aspect ratio. For example, a
     * 300x200 image with height 150 gets the factor 0.75 and becomes 225x150. The key includes the
     * size and the mode, so Picasso caches each variant separately.
     */
    public class ScaleTransformation implements Transformation {
        int targetSize;
        boolean byHeight;

        public ScaleTransformation(int targetSize, boolean byHeight)
        {
            this.targetSize = targetSize;
            this.byHeight = byHeight;
        }

        @Override
        public String key() {
            return "scaleRespectRatio" + targetSize + byHeight;
        }

        @Override
        public Bitmap transform(Bitmap source) {

            int scaleToCalc = byHeight ? source.getHeight() : source.getWidth();
            float scaleValue = (float) targetSize / scaleToCalc;
            Bitmap result = null;
            if (byHeight)
            {
                result = Bitmap.createScaledBitmap(source, Math.round(scaleValue * source.getWidth()), targetSize, true);

            }
            else
            {
                result = Bitmap.createScaledBitmap(source, targetSize, Math.round(scaleValue * source.getHeight()), true);
            }



            // Picasso expects a transformation to recycle its source when it returns a new bitmap,
            // but not when the same one comes back.
            if (result != source) {
                // Same bitmap is returned if sizes are the same
                source.recycle();
            }

            return result;
        }
    }



    /**
     * Replays the queued offline tasks one after another on a background thread, using blocking
     * execute() calls. A reply with a body marks the task finished; a reply without one, or an
     * exception, raises its "times" count. Finished tasks are removed after the pass, and
     * onPostExecute then runs runAutoSync when online.
     */
    public class SyncTaskRunner extends AsyncTask<String, String, String>
    {
        List<Integer> finishedIndexes = new ArrayList<Integer>();

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected void onPostExecute(final String result)
        {
	        if(isOnline()) {
		        runAutoSync();
	        }

        }

        @Override
        protected void onProgressUpdate(String... progress)
        {

        }

		private void syncAddHighlight(String urlId, String hiliteStr, int index)
		{

            ContentApi iContentApi = ApiClientFactory.createContentApi(UrlDisplayActivity.this);
            String authTkn = SessionManager.getAuthorizationHeader(UrlDisplayActivity.this);
            Call<ApiResponse> highLiteSaveCall = iContentApi.addHighlight(authTkn, urlId, hiliteStr);
            try {
                Response<ApiResponse> apiResp = highLiteSaveCall.execute();
                ApiResponse response = apiResp.body();
				if(response == null)
					incrementRetries(index);
				else
	                finishedIndexes.add(index);

            } catch (Exception e)
            {
				incrementRetries(index);
			}
		}

		private void syncKindleEmail(String kindleEmail, int index)
		{
			        ContentApi iContentApi = ApiClientFactory.createContentApi(UrlDisplayActivity.this);
			        String authTkn = SessionManager.getAuthorizationHeader(UrlDisplayActivity.this);
			        Call<ApiResponse> emailCall = iContentApi.addKindleEmail(authTkn, kindleEmail);
			        try {
				        Response<ApiResponse> apiResp = emailCall.execute();
				        ApiResponse response = apiResp.body();
				        if(response == null)
					        incrementRetries(index);
				        else
					        finishedIndexes.add(index);

			        } catch (Exception e)
			        {
				        incrementRetries(index);
			        }
		}

		private void syncDeleteUrls(String[] urlIds, int index)
		{
			ContentApi iContentApi = ApiClientFactory.createContentApi(UrlDisplayActivity.this);
			String authTkn = SessionManager.getAuthorizationHeader(UrlDisplayActivity.this);
			Call<ApiResponse> deleteCall = iContentApi.deleteUrls(authTkn, Arrays.asList(urlIds));
			try {
				Response<ApiResponse> apiResp = deleteCall.execute();
				ApiResponse response = apiResp.body();
				if(response == null)
					incrementRetries(index);
				else {
					// The server has deleted these pages, so their stored files and index entries
					// are cleaned up too.
					new CacheCleanupTask().execute(urlIds);
					finishedIndexes.add(index);
				}

			} catch (Exception e)
			{
				incrementRetries(index);
			}
		}

		private void syncSendToKindle(final List<String> pageUrls, List<String> kindleEmails, String bookTitle, String totalReadTime, int index)
		{
            ContentApi iContentApi = ApiClientFactory.createContentApi(UrlDisplayActivity.this);
            String authToken = SessionManager.getAuthorizationHeader(UrlDisplayActivity.this);
			Call<ApiResponse> sendCall = iContentApi.sendToKindle(authToken, pageUrls, kindleEmails, bookTitle, totalReadTime, Locale.getDefault().toString() );

            try
			{
				Response<ApiResponse> apiResp = sendCall.execute();
				ApiResponse response = apiResp.body();
				if(response == null)
					incrementRetries(index);
				else
					finishedIndexes.add(index);

			} catch (Exception e)
			{
				// Unlike the other operations, an exception here marks the task finished, so it is
				// dropped rather than retried.
				finishedIndexes.add(index);
			}
		}

		private void syncMoveUrls(String folderId, String[] urlIds, int index)
		{
			ContentApi iContentApi = ApiClientFactory.createContentApi(UrlDisplayActivity.this);
			String authTkn = SessionManager.getAuthorizationHeader(UrlDisplayActivity.this);
			Call<ApiResponse> pageMoveCall = iContentApi.moveUrls(authTkn, folderId, Arrays.asList(urlIds));

			try {
				Response<ApiResponse> apiResp = pageMoveCall.execute();
				ApiResponse response = apiResp.body();
				if(response == null)
					incrementRetries(index);
				else
					finishedIndexes.add(index);

			} catch (Exception e)
			{

				incrementRetries(index);
			}

		}

		private void syncSaveNote(String[] urlIds, String notes, int index)
		{
			        ContentApi iContentApi = ApiClientFactory.createContentApi(UrlDisplayActivity.this);
			        String authTkn = SessionManager.getAuthorizationHeader(UrlDisplayActivity.this);
			        Call<ApiResponse> noteSaveCall = iContentApi.saveNote(authTkn, urlIds, notes);

			        try {
				        Response<ApiResponse> apiResp = noteSaveCall.execute();
				        ApiResponse response = apiResp.body();
				        if(response == null)
					        incrementRetries(index);
				        else
					        finishedIndexes.add(index);

			        } catch (Exception e)
			        {
				        incrementRetries(index);
			        }
		}

        private void syncDeleteFolder(String fId, int index)
        {
	        ContentApi iContentApi = ApiClientFactory.createContentApi(UrlDisplayActivity.this);
	        String authT = SessionManager.getAuthorizationHeader(UrlDisplayActivity.this);
	        Call<FolderResponse> fCall = iContentApi.removeFolder(authT, fId);

			 try {
				 Response<FolderResponse> apiResp = fCall.execute();
				 FolderResponse response = apiResp.body();
				 if(response == null)
					 incrementRetries(index);
				 else
					finishedIndexes.add(index);

			 } catch (Exception e)
			 {
				 incrementRetries(index);
			 }
        }

		private void syncRemoveHighlight(String[] urlIds, String hiliteJSON, int index)
		{
			// The JSON text is turned into a map; a value that cannot be read as a string is
			// skipped on its own.
			Map<String, String> hiliteTextMap = new HashMap<String, String>();
			try
			{
				JSONObject hiliteObj = new JSONObject(hiliteJSON);
				Iterator<String> keys = hiliteObj.keys();
				while(keys.hasNext())
				{
					String key = keys.next();
					try
					{
						hiliteTextMap.put(key, hiliteObj.getString(key));

					} catch(Exception e)
					{}
				}
		    }catch(Exception e)
			{}

			ContentApi iContentApi = ApiClientFactory.createContentApi(UrlDisplayActivity.this);
			String authTkn = SessionManager.getAuthorizationHeader(UrlDisplayActivity.this);
			Call<ApiResponse> hiliteRemoveCall = iContentApi.removeHighlight(authTkn, urlIds, hiliteTextMap);

			try {
				Response<ApiResponse> apiResp = hiliteRemoveCall.execute();
				ApiResponse response = apiResp.body();
				if(response == null)
					incrementRetries(index);
				else
					finishedIndexes.add(index);

			} catch (Exception e)
			{
				incrementRetries(index);
			}
		}

		private void syncReadStatus(String urlId, String url, String readTime, int index)
		{
			String authTkn = SessionManager.getAuthorizationHeader(UrlDisplayActivity.this);
			// Without an authorization header the task is neither counted as a failure nor
			// finished, so it stays queued.
			if (!StringUtils.isEmpty(authTkn))
			{

				ContentApi iContentApi = ApiClientFactory.createContentApi(UrlDisplayActivity.this);
				Call<ApiResponse> readStatusCall = iContentApi.addReadStats(authTkn, urlId, url, readTime);
				try {
					Response<ApiResponse> apiResp = readStatusCall.execute();
					ApiResponse response = apiResp.body();
					if(response == null)
						incrementRetries(index);
					else
						finishedIndexes.add(index);

				} catch (Exception e)
				{
					incrementRetries(index);
				}
			}

		}

	    /**
	     * taskIndexes are positions in the array read at the start of the pass. The saved job is
	     * re-read, those slots are set to null, and the array is compacted. For example, [A,B,C]
	     * with finished [0,2] becomes [B]. Nulling before compacting keeps the other indexes valid
	     * while slots are marked.
	     */
	    private void removeCompletedTasks(List<Integer> taskIndexes)
	    {
		    //remove saved jsonObj
		    SharedPreferences sharedPref = getSharedPreferences("syncPreferences", MODE_PRIVATE);
		    String jsonJob = sharedPref.getString("syncJobJson", null);
		    if(jsonJob == null)
			    return;

		    try
		    {
			    JSONObject syncJsonJob = new JSONObject(jsonJob);
			    JSONArray syncTasks = (JSONArray) syncJsonJob.get("syncTasks");
			    if(syncTasks == null || syncTasks.length() == 0)
				    return;

			    for (Integer id : taskIndexes) {
				    syncTasks.put(id, null);
			    }

			    JSONArray updatedSyncTasks = new JSONArray();
				for(int i = 0; i < syncTasks.length(); i++)
				{
					if(!syncTasks.isNull(i))
						updatedSyncTasks.put(syncTasks.get(i));
				}

			    //Save Sync Tasks
			    syncJsonJob.put("syncTasks",updatedSyncTasks);

			    SharedPreferences.Editor spEditor = sharedPref.edit();
			    spEditor.putString("syncJobJson", syncJsonJob.toString());
			    spEditor.commit();

		    } catch(Exception e)
		    {

		    }
	    }

	    /**
	     * Adds one to the task's "times" string and saves it, so "2" becomes "3". The pass in
	     * doInBackground compares that count against its retry limit.
	     */
	    private void incrementRetries(int index)
	    {
		    //Retrieve saved jsonObj and increment the retries and save back into shared preferences
		    SharedPreferences sharedPref = getSharedPreferences("syncPreferences", MODE_PRIVATE);
		    String jsonJob = sharedPref.getString("syncJobJson", null);
		    if(jsonJob == null)
			    return;

		    try
		    {
			    JSONObject syncJsonJob = new JSONObject(jsonJob);
			    JSONArray syncTasks = (JSONArray) syncJsonJob.get("syncTasks");
			    if(syncTasks == null || syncTasks.length() == 0)
				    return;

			    JSONObject timedTask = (JSONObject) syncTasks.get(index);
			    Integer failCount = Integer.valueOf((String) timedTask.get("times"));
			    ++failCount;
			    timedTask.put("times", String.valueOf(failCount));
			    syncTasks.put(index, timedTask);
		        syncJsonJob.put("syncTasks", syncTasks);
			    SharedPreferences.Editor spEditor = sharedPref.edit();
			    spEditor.putString("syncJobJson", syncJsonJob.toString());
			    spEditor.commit();

		    } catch(Exception e)
		    {

		    }
	    }

        /**
         * Reads the saved job and dispatches each task by its "operation". A task whose fields
         * cannot be read throws into the inner catch and is marked finished, so it is removed at
         * the end of the pass instead of failing on every pass.
         */
        @Override
        protected String doInBackground(String... params) {

            SharedPreferences sharedPref = getSharedPreferences("syncPreferences", MODE_PRIVATE);
            String jsonJob = sharedPref.getString("syncJobJson", null);

            if(jsonJob == null)
                return null;

            try {
                JSONObject syncJsonJob = new JSONObject(jsonJob);
				JSONArray syncTasks = (JSONArray) syncJsonJob.get("syncTasks");
                if(syncTasks == null || syncTasks.length() == 0)
                    return null;

                for(int i = 0; i < syncTasks.length(); i++)
                {
                    try {

				        JSONObject timedTask = (JSONObject) syncTasks.get(i);
				        String operation = (String) timedTask.get("operation");
				        Integer retries = Integer.valueOf((String) timedTask.get("times"));
				        //tasks that failed more than three times are dropped
				        switch (operation) {
                        case "highlight":
							// A task is queued with times "0" and is tried while times is 0 to 3,
							// so it gets four attempts at most. Once a null response raises it to
							// "4", the next pass adds it to finishedIndexes and it is removed
							// without being run.
							if(retries <= 3 )
							{
								String urlId = timedTask.getString("urlid");
								String hiliteStr = timedTask.getString("hiliteText");
								syncAddHighlight(urlId, hiliteStr, i);
							} else
								finishedIndexes.add(i);

							break;

						case "highlightremove":
							if(retries <= 3)
							{
								String urlIdStr = timedTask.getString("urlid");
								String urlIds[] = urlIdStr.split(",");
								String hiliteStr = timedTask.getString("hiliteText");
								syncRemoveHighlight(urlIds, hiliteStr, i);
							} else
								finishedIndexes.add(i);

							break;
						case "addnotes":
							if(retries <= 3)
							{
								String urlIdStr = timedTask.getString("urlid");
								String urlIds[] = urlIdStr.split(",");
								String notes = timedTask.getString("notestring");
								syncSaveNote(urlIds, notes, i);
							} else
								finishedIndexes.add(i);

							break;
						case "addkindleemail":
							if(retries <= 3)
							{
								String kindleEmail = timedTask.getString("email");
								syncKindleEmail(kindleEmail, i);
							} else
								finishedIndexes.add(i);

							break;
						case "sendtokindle":
							if(retries <= 3)
							{
								String urlsKindle = timedTask.getString("urls");
								String emails = timedTask.getString("email");
								String bookTitle = timedTask.getString("title");
								String bookTime = timedTask.getString("time");
								// Queued page URLs are joined by the literal "PSSEP", while
								// addresses are joined by commas.
								syncSendToKindle(Arrays.asList(TextUtils.split(urlsKindle, "PSSEP")), Arrays.asList(TextUtils.split(emails, ",")) ,bookTitle, bookTime, i);
							} else
								finishedIndexes.add(i);

							break;
						case "statusread":
							if(retries <= 3)
							{
								String urlId = timedTask.getString("urlid");
								String requestUrl = timedTask.getString("requestUrl");
								String readTime = timedTask.getString("time");
								syncReadStatus(urlId, requestUrl, readTime, i);
							} else
								finishedIndexes.add(i);

							break;

					    case "movetofolder":
							if(retries <= 3)
							{
								String urlIdsStr = timedTask.getString("urlid");
								String urlIds[] = urlIdsStr.split(",");
								String fId = timedTask.getString("folderid");
								syncMoveUrls(fId, urlIds, i);
							} else
								finishedIndexes.add(i);

							break;
					    case "deletegroupurl":
							if(retries <= 3)
							{

								String[] urlIds = timedTask.getString("urlid").split(",");
								syncDeleteUrls(urlIds, i);
							} else
								finishedIndexes.add(i);

							break;
					    case "deletefolder":
							if(retries <= 3)
							{
								String fId = timedTask.getString("folderid");
								syncDeleteFolder(fId, i);

							} else
								finishedIndexes.add(i);

							break;
					    // Unknown operations are neither run nor added to finishedIndexes, so they
					    // stay in the queue on every pass.
					    default:
							break;
                        }

                    }catch(Exception e)
					{
							finishedIndexes.add(i);
					}
                }

				//Remove finished tasks
				removeCompletedTasks(finishedIndexes);
				// Cleared so that a second run of this same object would not remove these indexes
				// again.
				finishedIndexes.clear();

            }catch(Exception e)
            {

            }


            return null;
        }



    }

}
