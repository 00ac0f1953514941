/*
 * Shows the user's saved highlights as a selectable list and lets them open, share or delete them.
 * On a background AsyncTask, highlights are read from the JSON string stored under "psjson" in the
 * "response" preferences. Each one is joined with its page's metadata by looking its urlId up
 * across folders, and the list is handed to a RecyclerView adapter whose list is also the
 * activity's highlights field. A gesture detector watching the list's touches opens a page on a
 * single tap or starts a contextual action mode on a long press; while that mode is open, taps
 * toggle selection instead. Deleting rewrites the stored JSON and then either calls the server or,
 * when offline, queues sync jobs.
 */
package com.cyratix;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.SessionManager;
import app.storage.ActionBarTitleHelper;
import app.storage.FontCache;
import app.storage.StorageFiles;
import premium.PremiumManager;
import premium.UpgradeReason;
import app.ui.BottomNavActivity;
import org.apache.commons.lang3.StringUtils;

public class HighlightsActivity extends BottomNavActivity implements
		RecyclerView.OnItemTouchListener {
	private ShimmerFrameLayout shimmerLayout ;
	/**
	 * Set in onCreate before anything reads it; the action bar elevation and each card's
	 * background in onBindViewHolder depend on it.
	 */
	boolean darkTheme = false;
	RecyclerView recyclerView = null;
	GestureDetectorCompat gestureDetector = null;
	/**
	 * Shared with HighlightAdapter, whose constructor assigns this field, so removals through the
	 * adapter and the lookups by selected position in delete and share all act on the same list.
	 */
	private List<Highlight> highlights;
	HighlightAdapter adapter = null;
	ItemClickListener itemClickListener;
	private String screenName = "HighlightsScreen";
	/**
	 * Non-null only while the contextual mode is open; GestureHandler uses it to choose between
	 * toggling selection and opening a page, and onDestroyActionMode resets it.
	 */
	public ActionMode actionMode;
	public ActionMode.Callback actionModeCallback;
	boolean inActionMode = false;

	@Override
	public int getLayoutResId() {
		return R.layout.highlights;
	}

	@Override
	protected int getSelectedItemId() {
		return R.id.highlights_nav;
	}

	/**
	 * Reads a root with a "highlights" array whose entries are objects keyed by urlId, each value
	 * an array of objects holding "hitext". Returns an empty list when nothing is stored, when
	 * "highlights" is null, or when the root fails to parse.
	 */
	private List<Highlight> loadHighlightsFromPrefs() {
		List<Highlight> highlights = new ArrayList<Highlight>();
		SharedPreferences prefs = getSharedPreferences("response", MODE_PRIVATE);
		String jsonStr = prefs.getString("psjson", null);

		if (!StringUtils.isEmpty(jsonStr)) {
			try {
				JSONObject jObject = new JSONObject(jsonStr);

				if (jObject.isNull("highlights")) {
					return highlights;
				}
				JSONArray highlightsInfo = (JSONArray) jObject.get("highlights");

				for (int k = 0; k < highlightsInfo.length(); k++) {
					// A failure inside one entry skips the rest of that entry only; highlights
					// already added from it stay, and the loop moves on to the next entry.
					try {
						JSONObject highlightObj = (JSONObject) highlightsInfo.get(k);
						Iterator<String> it = highlightObj.keys();
						String urlId = null;

						// Only the last key survives this loop, so each entry is read as holding a
						// single urlId.
						while (it.hasNext()) {
							urlId = it.next();
						}

						if(null != urlId) {
						// Entries whose page is not found in any folder are dropped, so a
						// highlight never appears without its page's title, url and domain.
						PageInfo pageInfo = findUrlInFolders(jObject, urlId);

						if(null != pageInfo) {
						JSONArray highlightArray = (JSONArray) highlightObj.get(urlId);

						for (int i = 0; i < highlightArray.length(); i++) {
							JSONObject obj = (JSONObject) highlightArray.get(i);

							// Every highlight of one page gets the same page fields; only text
							// differs between them.
							Highlight  hiData = new Highlight();

							hiData.text = obj.getString("hitext");
							hiData.domain = pageInfo.domain;
							hiData.title = pageInfo.title;
							hiData.url = pageInfo.url;
							hiData.urlId = pageInfo.urlId;
							hiData.userId = pageInfo.userId;
							hiData.image = pageInfo.image;

							highlights.add(hiData);

								}
							}
						}
					} catch (final Exception e1) {

					}
				}

				return highlights;
			} catch (JSONException e) {
				return highlights;
			}
		}
		return highlights;
	}

	private boolean isConnected() {
		return ArticleUtils.isNetworkAvailable(getApplicationContext());
	}

	private void toggleItemSelection(int position) {
		adapter.toggleSelection(position);
	}

	/**
	 * For each highlight to remove, finds the first stored entry that has its urlId key. It
	 * rebuilds that entry's list without any object whose "hitext" equals the highlight's text,
	 * then stops searching for that highlight. Entries lacking the key, or that fail to parse, are
	 * skipped. Matching is by exact text, so repeated copies of one text on a page all go
	 * together. The caller ignores the return value.
	 */
	private boolean removeHighlightsFromPrefs(final List<Highlight> highlightsToRemove) {

		SharedPreferences prefs = getSharedPreferences("response", MODE_PRIVATE);
		String jsonStr = prefs.getString("psjson", null);

		if (!StringUtils.isEmpty(jsonStr)) {
			try {
				JSONObject jObject = new JSONObject(jsonStr);

				// Nothing stored to remove from, so this counts as done.
				if (jObject.isNull("highlights")) {
					return true;
				}

				JSONArray highlightsArray = (JSONArray) jObject.get("highlights");
				for (Highlight elem : highlightsToRemove) {
					for (int k = 0; k< highlightsArray.length(); k++) {
						try {
							JSONObject highlightObj = (JSONObject) highlightsArray.get(k);

							try {
								if (highlightObj.isNull(elem.urlId)) {
									continue;
								}

								JSONArray highlightArray = (JSONArray) highlightObj.get(elem.urlId);
								JSONArray keptHighlights = new JSONArray();

								for (int i = 0; i < highlightArray.length(); i++) {
									JSONObject obj = (JSONObject) highlightArray.get(i);
									if (!elem.text.equals(obj.getString("hitext"))) {
										keptHighlights.put(obj);
									}
								}
								// highlightObj lives inside highlightsArray, so replacing its
								// value here changes the array written back below.
								highlightObj.put(elem.urlId, keptHighlights);

								break;
							} catch (JSONException e1) {
								continue;
							} catch (final Exception e) {
								continue;
							}
						} catch (JSONException e) {
							continue;
						}
					}
				}
				jObject.put("highlights", highlightsArray);
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString("psjson", jObject.toString());

				// commit writes synchronously, so the stored JSON is already updated when
				// deleteSelectedHighlights goes on to the server call or the queued jobs.
				prefsEditor.commit();
			} catch (JSONException e) {
				return false;
			} 
		}
		return false;
	}

	private void deleteSelectedHighlights() {
		List<Highlight> highlightsToDelete = new ArrayList<Highlight>();
		List<Integer> positions = adapter.getSelectedPositions();
		Set<String> urlIds = new HashSet<String>();
		// Keyed by identity, so two highlights of one page keep their own "highlight<urlId>" entry
		// and the request repeats that parameter for each.
		Map<String, String> highlightParams = new IdentityHashMap<String, String>();

		// getSelectedPositions returns keys in ascending order, so walking backwards removes the
		// highest position first and lower positions still point at their items. With {1,4}
		// selected, removing 4 and then 1 is correct; removing 1 first would shift the item at 4
		// to 3.
		for (int i = positions.size()-1;i >=0;i--) {
			int position =  positions.get(i);

			Highlight hlObj =  highlights.get(position);
			urlIds.add(hlObj.urlId);
			String highlightText = hlObj.text;

			try {
				// URLEncoder turns spaces into "+", which is then rewritten as "%20"; a literal
				// plus was already encoded as "%2B", so only spaces change. For example, "a b+c"
				// becomes "a+b%2Bc" and then "a%20b%2Bc". If encoding throws, the raw text is
				// kept.
				highlightText = URLEncoder.encode(highlightText, "UTF-8");
				highlightText = highlightText.replaceAll("\\+","%20");
			} catch (Exception e) {}

			highlightParams.put("highlight" + hlObj.urlId, highlightText);
			highlightsToDelete.add(hlObj);
			// This also removes the item from the shared highlights list, which is why hlObj is
			// read before the call.
			adapter.removeItem(position);
		}

		// The local store is updated first whatever the connectivity, so the next load no longer
		// shows these highlights.
		removeHighlightsFromPrefs(highlightsToDelete);

		if (isConnected()) {
			SessionManager.removeHighlights(urlIds.toArray(new String[urlIds.size()]),
					highlightParams, this);
		} else {
			// Joins the distinct urlIds with commas and no trailing comma, so "a" and "b" give
			// "a,b" or "b,a", since HashSet order is unspecified.
			StringBuffer urlIdsStr = new StringBuffer();
			List<String> urls = new ArrayList<String>(urlIds);
			int size = urls.size();

			for (int i = 0; i < size; i++) {
				urlIdsStr.append(urls.get(i));
				if (i < size-1) {
					urlIdsStr.append(",");
				}
			}

			// One job a highlight, as a JSON object keeps one "highlight<urlId>" text a page.
			for (Map.Entry<String, String> highlightParam : highlightParams.entrySet()) {
				// Each queued job carries the full comma-joined urlId list together with one
				// highlight parameter.
				JSONObject jsonData = new JSONObject(Collections.singletonMap(highlightParam.getKey(), highlightParam.getValue()));
				ArticleUtils.queueHighlightRemoveSync(urlIdsStr.toString(), jsonData.toString(), this);
			}
		}
	}

	private void trackScreen(String screenName) {
		CyraTixApplication application = (CyraTixApplication) getApplication();
		application.getTracker(CyraTixApplication.TrackerId.APP_TRACKER);
	}

	/**
	 * Runs after the first load and after a delete empties the list; it only turns the empty-state
	 * views on and sets the action bar title again.
	 */
	private void showEmptyState() {
		TextView textView = (TextView) findViewById(android.R.id.empty);
		LinearLayout hilghtsEmptyLayout = (LinearLayout) findViewById(R.id.highlightsEmptyLayout);
		TextView sepearatorLine = (TextView) findViewById(R.id.highlightsSeperatorline);
		TextView moreInfoText = (TextView) findViewById(R.id.highlightsMoreInfoText);
		ImageView imageView = (ImageView) findViewById(R.id.hilightsEmptyImage);

		hilghtsEmptyLayout.setVisibility(View.VISIBLE);

		textView.setPadding(0, 25, 0, 0);
		textView.setTextSize(17);
		textView.setText(R.string.highlights_empty_message);
		textView.setTypeface(FontCache.getTypeface(this, 3));
		sepearatorLine.setVisibility(View.VISIBLE);
		moreInfoText.setVisibility(View.VISIBLE);
		moreInfoText.setText(getString(R.string.highlights_empty_additional_message));

		imageView.setVisibility(View.VISIBLE);

		new ActionBarTitleHelper().setupActionBarTitle(this, getString(R.string.highlights_title));

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Dark theme is chosen whenever any night-mode JSON is stored. setTheme runs before
		// super.onCreate so that the views created there get the theme.
		if(ArticleUtils.getNightModeJson(getApplicationContext(), MODE_PRIVATE) == null) {
			darkTheme = false;
			setTheme(R.style.Theme_Ps_Light);
		} else {
			darkTheme = true;
			setTheme(R.style.Theme_Ps_dark);
		}
		super.onCreate(savedInstanceState);


		shimmerLayout = (ShimmerFrameLayout) findViewById(R.id.shimmer_view_container_highlights);
		recyclerView = (RecyclerView) findViewById(R.id.highlightListview);

		if (!darkTheme) {
			getSupportActionBar().setElevation(2);
		}
		// Above 600 stored urls, the list is hidden behind a running shimmer until loading ends.
		// LoadHighlightsTask receives the same count and applies the same test to undo this, so
		// the two conditions must change together.
		SharedPreferences pref = getSharedPreferences("psutilityprefs", MODE_PRIVATE);
		int totalUrlCount = pref.getInt("totalurlcount", 0);

		if (null != shimmerLayout && null != recyclerView && totalUrlCount > 600) {
			recyclerView.setVisibility(View.GONE);
			shimmerLayout.setVisibility(View.VISIBLE);
			shimmerLayout.startShimmer();
		}

		// The adapter, gesture detector and touch listener are created only in the task's
		// onPostExecute, so touches on the list are not observed before then.
		new LoadHighlightsTask().execute(totalUrlCount);

		new ActionBarTitleHelper().setupActionBarTitle(this, getString(R.string.highlights_title));

		trackScreen(screenName);
	}

	/**
	 * Its only implementation here is the empty one set in onPostExecute; opening and selection go
	 * through GestureHandler.
	 */
	public interface ItemClickListener {
		public void onItemClick(View v, int pos);
	}

	@Override
	public ActionMode startSupportActionMode(ActionMode.Callback callback) {
		// Records the callback before delegating, so actionModeCallback holds the last callback
		// passed in.
		actionModeCallback = callback;
		return super.startSupportActionMode(callback);
	}

	/**
	 * Holds a highlight's text plus page data copied from PageInfo; GestureHandler also builds
	 * partial ones holding only urlId, url and title.
	 */
	public class Highlight {
		protected String text;
		protected String domain;
		protected String title;
		protected String url;
		protected String urlId;
		protected String userId;
		protected String image;

		/**
		 * Compares only the owning activity, text and urlId; domain, title, url, userId and image
		 * are ignored.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Highlight other = (Highlight) obj;

			if (!getOuterActivity().equals(other.getOuterActivity()))
				return false;
			if (text == null) {
				if (other.text != null)
					return false;
			} else if (!text.equals(other.text))
				return false;
			if (urlId == null) {
				if (other.urlId != null)
					return false;
			} else if (!urlId.equals(other.urlId))
				return false;
			return true;
		}

		private HighlightsActivity getOuterActivity() {
			return HighlightsActivity.this;
		}

		/**
		 * Mixes the same three values as equals, so highlights that are equal also have equal
		 * hashes.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ getOuterActivity().hashCode();
			result = prime * result + ((text == null) ? 0 : text.hashCode());
			result = prime * result + ((urlId == null) ? 0 : urlId.hashCode());
			return result;
		}

	}

	/**
	 * Finds each child view on first use and caches it for later binds.
	 */
	public class HighlightViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		protected TextView titleView;
		protected TextView domainView;
		protected TextView contentView;
		protected TextView userIdView;
		protected TextView urlIdView;
		protected TextView urlView;
		protected ImageView thumbnailView;
		private View rootView;

		public HighlightViewHolder(View v) {
			super(v);
			rootView = v;
			rootView.setOnClickListener(this);
		}

		public ImageView getThumbnail() {
			if (null == thumbnailView) {
				thumbnailView = (ImageView) rootView.findViewById(R.id.async_image);
			}
			return thumbnailView;
		}

		public TextView getContent() {
			if (null == contentView) {
				contentView = (TextView) rootView.findViewById(R.id.hiContent);
			}
			return contentView;
		}

		public TextView getDomain() {
			if (null == domainView) {
				domainView = (TextView) rootView.findViewById(R.id.hiDomain);
			}
			return domainView;
		}

		public TextView getTitle() {
			if (null == titleView) {
				titleView = (TextView) rootView.findViewById(R.id.hiTitle);
			}
			return titleView;
		}

		public TextView getUrl() {
			if (null == urlView) {
				urlView = (TextView) rootView.findViewById(R.id.hiUrl);
			}
			return urlView;
		}

		public TextView getUrlId() {
			if (null == urlIdView) {
				urlIdView = (TextView) rootView.findViewById(R.id.hiUrlId);
			}
			return urlIdView;
		}

		public TextView getUserId() {
			if (null == userIdView) {
				userIdView = (TextView) rootView.findViewById(R.id.hiUserId);
			}
			return userIdView;
		}

		@Override
		public void onClick(View v) {
			// Forwards the tap with the current adapter position; the listener set in
			// onPostExecute does nothing with it.
			if (itemClickListener != null) {
				itemClickListener.onItemClick(v, getAdapterPosition());
			}
		}
	}

	public class HighlightAdapter extends RecyclerView.Adapter<HighlightViewHolder> {
		/**
		 * Holds only selected positions, since toggling off deletes the key instead of storing
		 * false, so size() and keyAt() enumerate exactly the selection. Keys are adapter positions
		 * and removeItem does not shift them; the clearSelection call from onDestroyActionMode
		 * empties them after a delete.
		 */
		private SparseBooleanArray selectedPositions;

		public HighlightAdapter(List<Highlight> loadedHighlights) {
			highlights = loadedHighlights;
			selectedPositions = new SparseBooleanArray();
		}

		public void removeItem(int position) {
			// Removes the item from the shared highlights list and animates only that row.
			highlights.remove(position);
			notifyItemRemoved(position);
		}

		public void setOnItemClickListener(ItemClickListener itemClickListener) {
			HighlightsActivity.this.itemClickListener = itemClickListener;
		}

		public void toggleSelection(int pos) {
			if (selectedPositions.get(pos, false)) {
				selectedPositions.delete(pos);
			} else {
				selectedPositions.put(pos, true);
			}
			notifyItemChanged(pos);
		}

		@Override
		public int getItemCount() {
			return highlights.size();
		}

		public void clearSelection() {
			selectedPositions.clear();
			// Rebinds every row so each one's activated state is reset.
			notifyDataSetChanged();
		}

		public List<Integer> getSelectedPositions() {
			List<Integer> positions = new ArrayList<Integer>(selectedPositions.size());

			for (int i = 0; i < selectedPositions.size(); i++) {
				// SparseBooleanArray keeps its keys sorted, so positions come out ascending.
				positions.add(selectedPositions.keyAt(i));
			}
			return positions;
		}

		@Override
		public void onBindViewHolder(HighlightViewHolder hlHolder, int position) {
			Highlight hlt = highlights.get(position);

			hlHolder.getTitle().setText(hlt.title);
			hlHolder.getTitle().setTypeface(FontCache.getTypeface(HighlightsActivity.this, 3));
			hlHolder.getDomain().setText(hlt.domain);
			hlHolder.getDomain().setTypeface(FontCache.getTypeface(HighlightsActivity.this, 2));
			hlHolder.getContent().setText(hlt.text);
			hlHolder.getContent().setTypeface(FontCache.getTypeface(HighlightsActivity.this, 2));
			// userId, urlId and url are also written into the row's views; GestureHandler reads
			// urlId, url and title back from the tapped row to open the page.
			hlHolder.getUserId().setText(hlt.userId);
			hlHolder.getUrlId().setText(hlt.urlId);
			hlHolder.getUrl().setText(hlt.url);

			ImageView imageView = hlHolder.getThumbnail();

			loadThumbnail(imageView, hlt.image, hlt.urlId, R.dimen.thumbnail_highlights);
			// Marks the row as activated when its position is selected; the notifyItemChanged call
			// in toggleSelection triggers this rebind.
			hlHolder.itemView.setActivated(selectedPositions.get(position, false));

			CardView cardView =  (CardView)hlHolder.itemView.findViewById(R.id.highlights_card);
			cardView.setCardElevation(2);

			// The card background is set only in the dark theme; the light theme keeps the
			// layout's own background.
			if (darkTheme) {
				cardView.setCardBackgroundColor(0xff212121);
			}
		}

		@Override
		public HighlightViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.highlights_data, parent, false);
			return new HighlightViewHolder(itemView);
		}
	}

	/**
	 * Page metadata read from "userurls"; dateTime, favorite and note are filled in, but
	 * loadHighlightsFromPrefs copies only domain, title, url, urlId, userId and image.
	 */
	static class PageInfo {
		protected String urlId;
		protected String title;
		protected String url;
		protected String dateTime;
		protected Boolean favorite;
		protected String note;
		protected String domain;
		protected String userId;
		protected String image;

		PageInfo(String url,String domain,String title,String urlId,
				String userId,String dateTime,Boolean favorite,String note,String image) {
			this.urlId = urlId;
			this.title = title;
			this.url = url;
			this.domain = domain;
			this.userId = userId;
			this.dateTime = dateTime;
			this.favorite = favorite;
			this.note = note;
			this.image = image;
		}


		@Override
		public String toString()
		{
			return title + " " + url +" " + domain;
		}
	}

	/**
	 * Scans userurls[folderName] for the first object whose "urlId" equals searchUrlId. The domain
	 * comes from the host of its "url", the image from "pimage" unless that is null, the title
	 * from "urlTitle" and the userId from the root. favorite is always false and note is always
	 * empty. An element that throws is skipped; a missing "userurls" or folder array returns null.
	 */
	public PageInfo findUrlInUserUrls(final JSONObject jObject,final String folderName,
			final String searchUrlId)
	{
		try{
			JSONArray arr;
			arr = (JSONArray) ((JSONObject) jObject.get("userurls")).get(folderName);
			int len = arr.length();

			for (int i=0; i<len; i++){
				try {
					if (null == arr.get(i) || !(arr.get(i) instanceof JSONObject))
						continue;

					JSONObject outerObj = (JSONObject)arr.get(i);

					String urlId = (String)outerObj.get("urlId");
					if(urlId!=null && urlId.equals(searchUrlId))
					{
						String dt = "";
						String image = "";
						String note = "";

						if(outerObj.has("dateTime"))
							dt =(String)outerObj.get("dateTime");

						String url = (String)outerObj.get("url");
						String domain = ArticleUtils.extractHost(url);

						if (!outerObj.isNull("pimage")){
							image = (String)outerObj.get("pimage");
						}

						String title = outerObj.getString("urlTitle");
						String userId =(String)jObject.get("userId");
						Boolean fav = false;

						return new PageInfo(url,domain,title,urlId,userId,
								dt,fav,note,image);
					}
				} catch (final Exception e) {
				}
			}
			return null;
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Tries each key of "folders" as a folder name inside userurls and returns the first match, in
	 * JSONObject key order. Returns null when "folders" is missing or no folder holds the id.
	 */
	public PageInfo findUrlInFolders(final JSONObject jObject, final String searchUrlId) {
		try{
			JSONObject jFolders = (JSONObject) jObject.get("folders");
			Iterator<?> folderKeysIt = jFolders.keys();

			while (folderKeysIt.hasNext()) {
				String folderName = (String) folderKeysIt.next();
				PageInfo pageInfo = findUrlInUserUrls(jObject, folderName, searchUrlId);

				if (null != pageInfo) {
					return pageInfo;
				}
			}
			return null;
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Starts the home screen in a new task instead of calling super, so Back leaves this activity
	 * in place behind the launcher rather than finishing it.
	 */
	@Override
	public void onBackPressed()
	{
		Intent setIntent = new Intent(Intent.ACTION_MAIN);
		setIntent.addCategory(Intent.CATEGORY_HOME);
		setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(setIntent);
	}

	private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// onSingleTapConfirmed fires only once a double tap is ruled out, so taps act after a
			// short delay.
			View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

			if (null != child) {
				int position = recyclerView.getChildPosition(child);
				if (actionMode != null) {
					toggleItemSelection(position);
				} else {
					// A partial Highlight: openHighlight reads only urlId, url and title, which
					// onBindViewHolder stored in the row's views.
					Highlight hLight = new Highlight();
					TextView urlIdView = (TextView)child.findViewById(R.id.hiUrlId);
					TextView urlView = (TextView)child.findViewById(R.id.hiUrl);
					TextView titleView = (TextView)child.findViewById(R.id.hiTitle);

					hLight.urlId = urlIdView.getText().toString();
					hLight.url = urlView.getText().toString();
					hLight.title = titleView.getText().toString();

					openHighlight(hLight);
				}
			}
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

			// Ignored while a mode is already open; at that point taps do the toggling.
			if (null != child && actionMode == null) {
				// start selection mode and select the pressed item
				actionMode = startSupportActionMode(new ActionModeCallback());

				int position = recyclerView.getChildPosition(child);
				toggleItemSelection(position);
				super.onLongPress(e);
			}
		}

	}

	private void openHighlight(Highlight hLight) {
		Intent intent = new Intent(HighlightsActivity.this, PageDisplayActivity.class);

		// Default folder in highlights
		intent.putExtra("folderId", "1");
		intent.putExtra("url", hLight.url);
		intent.putExtra("urlid", hLight.urlId);
		intent.putExtra("urlTitle", hLight.title);
		intent.putExtra("ishighlights",true);

		startActivity(intent);
	}

	/**
	 * Prefers the image saved on the device for urlid, then the remote imageUrl when online, and
	 * otherwise hides the view. An imageUrl of "0" counts as no image, like an empty one. Loaded
	 * images are resized to a square of defaultImageRid and center-cropped.
	 */
	private void loadThumbnail(ImageView thumbImage,
							   String imageUrl,
							   String urlid,
							   int defaultImageRid) {
		// check for page image
		String fileName = StorageFiles.getMainImagePath(urlid, StorageFiles.getStorageLocation(
															getApplicationContext()), getApplicationContext());

		if (!StringUtils.isEmpty(fileName)) {
			thumbImage.setVisibility(View.VISIBLE);
			Picasso.with(this).load("file://" + fileName).resizeDimen(defaultImageRid, defaultImageRid).
			centerCrop().placeholder(R.drawable.no_image).into(thumbImage);
		} else if (isConnected() && !StringUtils.isEmpty(imageUrl) && !imageUrl.equals("0")) {
			Picasso.with(this).load(imageUrl).resizeDimen(defaultImageRid, defaultImageRid).
			centerCrop().placeholder(R.drawable.no_image).into(thumbImage);
			thumbImage.setVisibility(View.VISIBLE);
		} else {
			// Loading the placeholder into the view replaces whatever a recycled row showed
			// before; the view is then hidden.
			Picasso.with(this).load(R.drawable.no_image).resizeDimen(defaultImageRid, defaultImageRid).
			centerCrop().into(thumbImage);	
			thumbImage.setVisibility(View.GONE);
		}
	}

	/**
	 * totalUrlCount is passed in so that onPostExecute can undo the shimmer under the same test
	 * used in onCreate. Its own highlights field shadows the activity's until it is handed to the
	 * adapter.
	 */
	private class LoadHighlightsTask extends AsyncTask<Integer, Void, Void> {
		int totalUrlCount = 0;
		List<Highlight> highlights;

		@Override
		protected Void doInBackground(Integer... params) {
			if(params.length > 0)
			totalUrlCount = params[0];

			highlights = loadHighlightsFromPrefs();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The adapter constructor stores this list into the activity's highlights field.
			adapter = new HighlightAdapter(highlights);
			gestureDetector = new GestureDetectorCompat(HighlightsActivity.this, new GestureHandler());
			// The activity itself is the item-touch listener and feeds the gestureDetector created
			// on the line above.
			recyclerView.addOnItemTouchListener(HighlightsActivity.this);
			recyclerView.setHasFixedSize(true);

			LinearLayoutManager llm = new LinearLayoutManager(HighlightsActivity.this);

			llm.setOrientation(LinearLayoutManager.VERTICAL);
			recyclerView.setLayoutManager(llm);
			adapter.setOnItemClickListener(new ItemClickListener() {

				@Override
				public void onItemClick(View v, int pos) {
				}

			});

			recyclerView.setAdapter(adapter);

			if (adapter.getItemCount() == 0) {
				showEmptyState();
			}

			if (null != shimmerLayout && null != recyclerView && totalUrlCount > 600) {
				shimmerLayout.stopShimmer();
				shimmerLayout.setVisibility(View.GONE);
				recyclerView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
		// Every touch goes to the gesture detector, and returning false lets RecyclerView keep
		// scrolling and delivering events to its children.
		gestureDetector.onTouchEvent(e);
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}

	private class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false leaves the menu unchanged after creation.
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.highlights_activity_actions, menu);
			// actionMode is also assigned here; the return value of startSupportActionMode in
			// onLongPress sets it again.
			actionMode = mode;
			inActionMode= true;

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode,
											   MenuItem menuItem) {
			if (menuItem.getItemId() == R.id.ic_action_highlight_delete) {
				// When offline and not premium, shows the upgrade prompt and returns without
				// finishing, so the mode and the selection stay open.
				if (!isConnected() && !PremiumManager.isPremium(HighlightsActivity.this)) {
					// Show upgrade prompt when offline
					PremiumManager premiumManager = new PremiumManager();
					premiumManager.showUpgradePrompt(HighlightsActivity.this, UpgradeReason.OFFLINE);
					return true;
				}
				// Deletion runs before mode.finish because onDestroyActionMode clears the
				// selection that deleteSelectedHighlights reads.
				deleteSelectedHighlights();

				if (adapter.getItemCount() == 0) {
					showEmptyState();
				}
				mode.finish(); // Action picked, so close the CAB

			} else if(menuItem.getItemId() == R.id.ic_action_highlight_share) {
				List<Integer> positions = adapter.getSelectedPositions();
				List<Highlight> highlightsToShare = new ArrayList<Highlight>();

				// Walks backwards, so the share list holds the highest position first.
				for (int i=positions.size()-1;i >=0;i--) {
					int position =  positions.get(i);

					Highlight hlObj =  highlights.get(position);
					highlightsToShare.add(hlObj);

				}

				if (!highlightsToShare.isEmpty()) {
					Intent share = new Intent(android.content.Intent.ACTION_SEND);
					share.setType("text/*");
					share.putExtra(Intent.EXTRA_TEXT, ArticleUtils.formatHighlightsForShare(highlightsToShare,
																							HighlightsActivity.this));
					share.putExtra(Intent.EXTRA_SUBJECT, ArticleUtils.highlightShareSubject(highlightsToShare,
																							HighlightsActivity.this));
					startActivity(Intent.createChooser(share, getResources().getText(R.string.share_link_title)));
				}
				// Closes the mode even when nothing was selected.
				mode.finish();
			} else {
				return false;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs on finish() and on user dismissal; clearing here keeps old positions from
			// carrying into the next mode.
			inActionMode=false;
			actionMode = null;
			adapter.clearSelection();
		}
	}

}
