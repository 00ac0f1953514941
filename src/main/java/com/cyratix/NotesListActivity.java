/*
 * Shows the user's saved notes as a selectable list built from a JSON document cached in shared
 * preferences. A background task reads the cached "psjson" text and pairs each entry under "notes"
 * with its URL row, found by searching the folders. It sorts the notes by numeric id, newest
 * first, and hands them to the adapter, which stores them in the activity's notes field. A gesture
 * detector, fed from onInterceptTouchEvent, turns a long press into selection mode and a single
 * tap into a selection toggle or the note editor. Delete and share act on the selected positions,
 * and onResume reloads the screen when an edited note's text changed.
 */
package com.cyratix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import app.storage.ActionBarTitleHelper;
import app.storage.FontCache;
import app.storage.StorageFiles;
import app.ui.BottomNavActivity;
import api.SessionManager;
import premium.PremiumManager;
import premium.UpgradeReason;

public class NotesListActivity extends BottomNavActivity implements
		RecyclerView.OnItemTouchListener {


	/**
	 * Shown instead of the list while notes load, but only when the stored URL count is above 600.
	 */
	private ShimmerFrameLayout shimmerLayout;
	boolean isDarkTheme = false;
	RecyclerView notesList = null;
	OnNoteClickListener itemClickListener;
	NotesAdapter adapter = null;
	GestureDetectorCompat gestureHelper = null;
	public ActionMode.Callback actionModeCallback;
	public ActionMode actionMode;
	boolean noteOpened = false;
	private String screenName = "NotesScreen";
	boolean inSelectionMode = false;
	/**
	 * Single list shared by the adapter and the activity: the NotesAdapter constructor assigns it,
	 * and positions from selection and deletion index into it.
	 */
	private List<NoteItem> notes;
	/**
	 * Text of the note passed to the editor; onResume compares it with the saved note to decide
	 * whether to reload.
	 */
	String noteContent = null;
	/**
	 * Id of the note last opened in the editor, used by onResume to read back its saved text.
	 */
	String openedNoteId = null;

	/**
	 * Holds one URL row read from the cached JSON; the only construction here passes Boolean.FALSE
	 * for flag and an empty folderId.
	 */
	static class UrlInfo {

		UrlInfo(String url, String domain, String urlTitle, String urlId,
				String userId, String dateTime, Boolean flag, String folderId,
				String imageUrl) {
			this.urlId = urlId;
			this.title = urlTitle;
			this.url = url;
			this.domain = domain;
			this.userId = userId;
			this.dateTime = dateTime;
			this.flag = flag;
			this.folderId = folderId;
			this.imageUrl = imageUrl;
		}

		@Override
		public String toString() {
			return title + " " + url + " " + domain;
		}

		protected String url, domain, title, urlId, userId, dateTime, folderId,
				imageUrl;
		protected Boolean flag;

	}

	/**
	 * One row of the list; equality uses only content, urlId and the owning activity instance, so
	 * title, url and the other fields never affect it.
	 */
	public class NoteItem {

		protected String imageUrl, userId, url, title, domain, content, urlId;

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			NoteItem other = (NoteItem) obj;
			// Items belonging to different activity instances are never equal, even with the same
			// content and id.
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (content == null) {
				if (other.content != null)
					return false;
			} else if (!content.equals(other.content))
				return false;
			if (urlId == null) {
				if (other.urlId != null)
					return false;
			} else if (!urlId.equals(other.urlId))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Hashes the same three values that equals compares, so equal items get equal hash
			// codes.
			result = prime * result + getOuterType().hashCode();
			result = prime * result
					+ ((content == null) ? 0 : content.hashCode());
			result = prime * result + ((urlId == null) ? 0 : urlId.hashCode());
			return result;
		}

		private NotesListActivity getOuterType() {
			return NotesListActivity.this;
		}

	}

	/**
	 * Scans the array psjson.userurls[urlCollection] for the row whose "urlId" matches. It returns
	 * null when a key is missing or has an unexpected type. A missing dateTime becomes "" and a
	 * null pimage gives an empty image URL.
	 */
	public UrlInfo findUrlInFolder(JSONObject psjson, String urlCollection,
			String urlId) {
		try {
			JSONObject userUrls = (JSONObject) psjson.get("userurls");
			JSONArray urlRows = (JSONArray) userUrls.get(urlCollection);
			for (int i = 0, count = urlRows.length(); i < count; i++) {
				try {
					Object entry = urlRows.get(i);
					if (entry != null && entry instanceof JSONObject) {
						JSONObject row = (JSONObject) entry;
						String rowUrlId = (String) row.get("urlId");
						if (rowUrlId != null && rowUrlId.equals(urlId)) {
							String dateTime = row.has("dateTime") ? (String) row
									.get("dateTime") : "";
							String url = (String) row.get("url");
							String domain = ArticleUtils.extractHost(url);
							String imageUrl = (row.isNull("pimage")) ? ""
									: (String) row.get("pimage");
							return new UrlInfo(url, domain,
									row.getString("urlTitle"), urlId,
									(String) psjson.get("userId"), dateTime,
									Boolean.FALSE, "", imageUrl);
						}
					}

				} catch (Exception e) {
					// A malformed row, such as one without a string urlId or url, is skipped so
					// later rows are still checked.
					continue;
				}

			}
		} catch (Exception e) {

		}

		return null;
	}

	/**
	 * Tries every key of the "folders" object as a collection name under userurls and returns the
	 * first match in key order, or null when no folder has the id or a key is missing.
	 */
	public UrlInfo findNoteUrl(JSONObject psjson, String urlId) {
		try {
			JSONObject folders = (JSONObject) psjson.get("folders");
			Iterator<String> it = folders.keys();
			while (it.hasNext()) {
				String folderName = it.next();
				UrlInfo info = findUrlInFolder(psjson, folderName, urlId);
				if (info != null) {
					return info;
				}
			}
		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * Builds the notes from the "notes" object, which maps a urlId to its note text. The result is
	 * an empty list when nothing is cached, notes is null or the JSON fails to parse.
	 */
	private List<NoteItem> loadNotesFromPrefs() {
		List<NoteItem> loadedNotes = new ArrayList<NoteItem>();
		SharedPreferences settings = getSharedPreferences("response", MODE_PRIVATE);
		String psjsonText = settings.getString("psjson", null);
		if (StringUtils.isEmpty(psjsonText)) {
			return loadedNotes;
		}

		try {
			JSONObject psjson = new JSONObject(psjsonText);
			if (psjson.isNull("notes")) {
				return loadedNotes;
			}
			JSONObject notes = (JSONObject) psjson.get("notes");
			Iterator<String> it = notes.keys();
			while (it.hasNext()) {
				try {
					NoteItem item = new NoteItem();
					String urlId = it.next();
					String content = (String) notes.get(urlId);
					UrlInfo info = findNoteUrl(psjson, urlId);
					if (info == null) {
						// A note whose urlId has no URL row in any folder is dropped from the
						// list.
						continue;
					}
					item.urlId = urlId;
					item.content = content;
					item.url = info.url;
					item.title = info.title;
					item.userId = info.userId;
					item.domain = info.domain;
					item.imageUrl = info.imageUrl;
					loadedNotes.add(item);
				} catch (Exception e) {

				}
			}
		} catch (Exception e) {

		}
		return loadedNotes;
	}

	/**
	 * Orders items by urlId read as an integer, so "9" sorts before "10". When either id is not
	 * numeric it returns -1 whatever the order of the two arguments.
	 */
	class NoteIdComparator implements Comparator<NoteItem> {
		@Override
		public int compare(NoteItem lhs, NoteItem rhs) {
			try {
				return Integer.valueOf(lhs.urlId).compareTo(
						Integer.valueOf(rhs.urlId));
			} catch (Exception e) {

			}
			return -1;
		}
	}

	/**
	 * Loads and sorts notes off the main thread, then builds the list on the main thread. urlCount
	 * carries the value passed to execute, so the shimmer is hidden under the same threshold that
	 * showed it.
	 */
	private class LoadNotesTask extends AsyncTask<Integer, Void, Void> {
		// do your long operations here
		int urlCount = 0;
		List<NoteItem> notes;

		@Override
		protected Void doInBackground(Integer[] urlCount) {
			if (urlCount.length > 0) {
				this.urlCount = urlCount[0];
			}
			notes = loadNotesFromPrefs();
			Collections.sort(notes, new NoteIdComparator());
			// Reversing the ascending sort gives newest first: ids 3, 12, 7 sort to 3, 7, 12 and
			// end up as 12, 7, 3.
			Collections.reverse(notes);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// do your task to load notes in recycle view
			adapter = new NotesAdapter(notes);
			// The detector must exist before the touch listener is added, because
			// onInterceptTouchEvent calls it without a null check.
			gestureHelper = new GestureDetectorCompat(NotesListActivity.this,
					new NoteGestureListener());
			notesList.addOnItemTouchListener(NotesListActivity.this);
			notesList.setHasFixedSize(true);
			LinearLayoutManager llm = new LinearLayoutManager(
					NotesListActivity.this);
			llm.setOrientation(LinearLayoutManager.VERTICAL);
			notesList.setLayoutManager(llm);
			// The click listener does nothing, so taps on rows act only through the gesture
			// detector.
			adapter.setItemClickListener(new OnNoteClickListener() {
				@Override
				public void onItemClick(View v, int position) {

				}
			});

			notesList.setAdapter(adapter);
			if (adapter.getItemCount() == 0) {
				NotesListActivity.this.showEmptyState();
			}
			// Hides the shimmer only when onCreate showed it; for 600 URLs or fewer the list stays
			// as it was.
			if (shimmerLayout != null && notesList != null && urlCount > 600) {
				shimmerLayout.stopShimmer();
				shimmerLayout.setVisibility(View.GONE);
				notesList.setVisibility(View.VISIBLE);
			}
		}
	}

	private boolean isNetworkAvailable() {
		return ArticleUtils.isNetworkAvailable(getApplicationContext());
	}

	/**
	 * Keeps no list of its own: every read and removal goes to the activity's notes field.
	 * Selection is kept by adapter position.
	 */
	public class NotesAdapter extends RecyclerView.Adapter<NoteViewHolder> {
		private SparseBooleanArray selectedPositions;

		public NotesAdapter(List<NoteItem> notes) {
			NotesListActivity.this.notes = notes;
			selectedPositions = new SparseBooleanArray();

		}

		public void removeItem(int position) {
			NotesListActivity.this.notes.remove(position);
			// The caller must also clear any selection at this position, because selected
			// positions are not shifted on removal.
			notifyItemRemoved(position);
		}

		public void setItemClickListener(OnNoteClickListener listener) {
			NotesListActivity.this.itemClickListener = listener;
		}

		public void toggleSelection(int position) {
			// Unselecting deletes the key rather than storing false, so size() and keyAt() count
			// only selected rows.
			if (selectedPositions.get(position, false)) {
				selectedPositions.delete(position);
			} else {
				selectedPositions.put(position, true);
			}
			notifyItemChanged(position);
		}

		@Override
		public int getItemCount() {
			return NotesListActivity.this.notes.size();
		}

		public void clearSelection() {
			selectedPositions.clear();
			notifyDataSetChanged();
		}

		/**
		 * SparseBooleanArray keeps its keys sorted, so the positions come back in ascending order.
		 */
		public List<Integer> getSelectedPositions() {
			List<Integer> selectedPositionsList = new ArrayList<Integer>(
					selectedPositions.size());
			for (int i = 0; i < selectedPositions.size(); i++) {
				selectedPositionsList.add(selectedPositions.keyAt(i));
			}
			return selectedPositionsList;
		}

		@Override
		public NoteViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View itemView = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.notes_data, viewGroup, false);
			return new NoteViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(NoteViewHolder viewHolder, int position) {
			// Binds visible text and also the url, urlId and userId views, because single tap
			// reads the note back from these views.
			NoteItem note = NotesListActivity.this.notes.get(position);
			viewHolder.getTitleView().setText(note.title);
			viewHolder.getTitleView().setTypeface(
					FontCache.getTypeface(NotesListActivity.this, 3));

			viewHolder.getDomainView().setText(note.domain);
			viewHolder.getDomainView().setTypeface(
					FontCache.getTypeface(NotesListActivity.this, 2));

			viewHolder.getContentView().setText(note.content);
			viewHolder.getContentView().setTypeface(
					FontCache.getTypeface(NotesListActivity.this, 2));

			viewHolder.getUserIdView().setText(note.userId);
			viewHolder.getUrlIdView().setText(note.urlId);
			viewHolder.getUrlView().setText(note.url);
			ImageView img = viewHolder.getThumbnailView();
			loadThumbnail(img, note.imageUrl, note.urlId, R.dimen.thumbnail_note);
			// The activated state shows the selection highlight; it is set on every bind because
			// recycled views may carry an old state.
			viewHolder.itemView.setActivated(selectedPositions.get(position,
					false));
			CardView cv = (CardView) viewHolder.itemView
					.findViewById(R.id.notes_card);
			cv.setCardElevation(2.0f);
			// Only the dark theme overrides the card colour; with the light theme the layout's own
			// background is kept.
			if (isDarkTheme) {
				cv.setCardBackgroundColor(0xFF212121);
			}

		}
	}

	/**
	 * Looks up each child view on first use and then caches it, so a recycled holder searches its
	 * layout at most once per view.
	 */
	public class NoteViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {
		protected TextView urlIdView;
		protected TextView titleView;
		protected TextView domainView;
		protected TextView urlView;
		protected TextView contentView;
		protected TextView userIdView;
		protected ImageView thumbnailView;

		private View itemView;

		public NoteViewHolder(View itemView) {
			super(itemView);
			this.itemView = itemView;
			itemView.setOnClickListener(this);
		}

		public ImageView getThumbnailView() {
			if (thumbnailView == null) {
				thumbnailView = (ImageView) itemView
						.findViewById(R.id.async_image);
			}
			return thumbnailView;
		}

		public TextView getContentView() {
			if (contentView == null) {
				contentView = (TextView) itemView.findViewById(R.id.noteContent);
			}
			return contentView;
		}

		public TextView getDomainView() {
			if (domainView == null) {
				domainView = (TextView) itemView.findViewById(R.id.noteDomain);
			}
			return domainView;
		}

		public TextView getTitleView() {
			if (titleView == null) {
				titleView = (TextView) itemView.findViewById(R.id.noteTitle);
			}
			return titleView;
		}

		public TextView getUrlView() {
			if (urlView == null) {
				urlView = (TextView) itemView.findViewById(R.id.noteUrl);
			}
			return urlView;
		}

		public TextView getUrlIdView() {
			if (urlIdView == null) {
				urlIdView = (TextView) itemView.findViewById(R.id.noteUrlId);
			}
			return urlIdView;
		}

		public TextView getUserIdView() {
			if (userIdView == null) {
				userIdView = (TextView) itemView.findViewById(R.id.noteUserId);
			}
			return userIdView;
		}

		@Override
		public void onClick(View v) {
			if (itemClickListener != null) {
				// Forwards the tap with the holder's current adapter position to the listener set
				// through the adapter.
				itemClickListener.onItemClick(v, getAdapterPosition());
			}
		}
	}

	private void toggleItemSelection(int position) {
		adapter.toggleSelection(position);
	}

	public interface OnNoteClickListener {
		void onItemClick(View v, int position);
	}

	/**
	 * Removes the selected notes from the list and the cache, then sends their ids to the server,
	 * or queues them when there is no network.
	 */
	private void deleteSelectedNotes() {
		List<NoteItem> notesToDelete = new ArrayList<NoteItem>();
		List<Integer> selectedPositions = adapter.getSelectedPositions();
		// Walks positions from highest to lowest so each removal leaves the remaining lower
		// indices valid: with 1 and 3 selected, removing 1 first would move the item at 3 to 2.
		for (int s = selectedPositions.size() - 1; s >= 0; --s) {
			try {
				int selectedPosition = selectedPositions.get(s);
				NoteItem noteToDelete = notes.get(selectedPosition);
				notesToDelete.add(noteToDelete);
				adapter.removeItem(selectedPosition);
			} catch (Exception e) {
			}
		}

		// Joins the deleted ids with commas, e.g. "12,7"; if nothing was deleted it stays empty
		// and split yields one empty element.
		StringBuffer urlIdOnly = new StringBuffer();
		if (!notesToDelete.isEmpty() && notesToDelete.size() >= 1) {

			for (NoteItem note : notesToDelete) {
				if (!StringUtils.isEmpty(urlIdOnly.toString())) {
					urlIdOnly.append(",");
				}
				urlIdOnly.append(note.urlId);

			}

		}
		// The cached JSON is updated before syncing, so a reload loads the list without these
		// notes even if the sync fails.
		this.removeNotesFromPrefs(notesToDelete);
		SharedPreferences settings = getSharedPreferences("authe", MODE_PRIVATE);
		String userId = settings.getString("uid", null);
		// Online, the ids go to SessionManager.saveNotes as an array; offline, the joined string
		// is queued for a later sync.
		if (isNetworkAvailable()) {
			SessionManager.saveNotes(urlIdOnly.toString().split(","),
					"", this);
		} else {
			ArticleUtils.queueAddNotesSync(urlIdOnly.toString(),
					"", this);
		}
	}

	/**
	 * Returns false when nothing is cached or the JSON fails to parse, and true when there is no
	 * notes object, since nothing is left to remove.
	 */
	private boolean removeNotesFromPrefs(List<NoteItem> notesToDelete) {
		SharedPreferences settings = getSharedPreferences("response", MODE_PRIVATE);
		String psjsonText = settings.getString("psjson", null);
		if (StringUtils.isEmpty(psjsonText)) {
			return false;
		}
		try {
			JSONObject psjson = new JSONObject(psjsonText);
			if (psjson.isNull("notes")) {
				return true;
			}
			JSONObject notes = (JSONObject) psjson.get("notes");
			for (NoteItem noteToDelete : notesToDelete) {
				notes.remove(noteToDelete.urlId);
			}

			psjson.put("notes", notes);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("psjson", psjson.toString());
			// commit writes synchronously, so later reads of "psjson" on this thread see the
			// removal.
			editor.commit();
		} catch (JSONException e) {
			return false;
		}
		return true;
	}

	/*
	 * Manually adding tracker
	 */
	private void trackScreen(String screenName) {
		((CyraTixApplication) getApplication())
				.getTracker(CyraTixApplication.TrackerId.APP_TRACKER);
	}

	/**
	 * The theme must be set before super.onCreate so views created later use it; a null night-mode
	 * value means light theme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (ArticleUtils.getNightModeJson(getApplicationContext(), MODE_PRIVATE) == null) {
			isDarkTheme = false;
			setTheme(R.style.Theme_Ps_Light);
		} else {
			isDarkTheme = true;
			setTheme(R.style.Theme_Ps_dark);
		}
		super.onCreate(savedInstanceState);
		shimmerLayout = findViewById(R.id.shimmer_view_container_notes);
		notesList = (RecyclerView) findViewById(R.id.notesListview);
		if (!isDarkTheme) {
			getSupportActionBar().setElevation(2.0f);
		}
		// The stored total URL count decides whether loading shows the shimmer: only counts above
		// 600 do, and LoadNotesTask uses the same test to hide it.
		SharedPreferences psUtilityPref = getSharedPreferences("psutilityprefs",
				Context.MODE_PRIVATE);
		int urlCount = psUtilityPref.getInt("totalurlcount", 0);
		if (shimmerLayout != null && notesList != null && urlCount > 600) {
			notesList.setVisibility(View.GONE);
			shimmerLayout.setVisibility(View.VISIBLE);
			shimmerLayout.startShimmer();
		}
		// Load Notes
		new LoadNotesTask().execute(urlCount);
		// Set title
		ActionBarTitleHelper actionBarTitleHelper = new ActionBarTitleHelper();
		actionBarTitleHelper.setupActionBarTitle(this,
				getString(R.string.notes_title));
		// Start Screen Tracking.
		trackScreen(screenName);
	}

	@Override
	protected int getSelectedItemId() {
		return R.id.notes_nav;
	}

	@Override
	public void onBackPressed() {
		// Back goes to the home screen through a new task instead of finishing, so this activity
		// stays in its task.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	@Override
	public int getLayoutResId() {
		return R.layout.noteslist;
	}

	/**
	 * Shows the empty-state views and resets the title; it runs once loading finishes with no
	 * notes and again when a delete leaves the list empty.
	 */
	void showEmptyState() {
		final LinearLayout emptyView = (LinearLayout) findViewById(R.id.notesEmptyLayout);
		final TextView emptyText = (TextView) findViewById(android.R.id.empty);
		emptyView.setVisibility(View.VISIBLE);
		emptyText.setPadding(0, 25, 0, 0);
		emptyText.setTextSize(18);
		emptyText.setText(R.string.notes_empty_message);
		emptyText.setTypeface(FontCache.getTypeface(this, 3));
		final TextView emptySeperatorline = (TextView) findViewById(R.id.notesSeperatorline);
		emptySeperatorline.setVisibility(View.VISIBLE);
		final TextView textView = (TextView) findViewById(R.id.notesMoreInfoText);
		textView.setVisibility(View.VISIBLE);
		textView.setText(this.getString(R.string.notes_empty_additional_message));
		final ImageView emptyImage = (ImageView) findViewById(R.id.notesEmptyImage);
		emptyImage.setVisibility(View.VISIBLE);
		ActionBarTitleHelper actionBarTitleHelper = new ActionBarTitleHelper();
		actionBarTitleHelper.setupActionBarTitle(this,
				getString(R.string.notes_title));
	}

	/**
	 * Receives the events forwarded by onInterceptTouchEvent and maps them to rows with
	 * findChildViewUnder.
	 */
	private class NoteGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public void onLongPress(MotionEvent event) {
			View child = notesList.findChildViewUnder(event.getX(),
					event.getY());
			// A press outside any row, or a long press while selection mode is already on, is
			// ignored, so only one action mode exists at a time.
			if (actionMode != null || child == null) {
				return;
			}
			// The callback's onCreateActionMode also sets actionMode; the row is selected only
			// after the mode exists.
			actionMode = NotesListActivity.this
					.startSupportActionMode(new NoteActionModeCallback());
			int position = notesList.getChildPosition(child);
			toggleItemSelection(position);
			super.onLongPress(event);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			View child = notesList.findChildViewUnder(event.getX(),
					event.getY());
			if (child != null) {
				int position = notesList.getChildPosition(child);
				if (actionMode != null) {
					toggleItemSelection(position);
				} else {
					// In normal mode, rebuilds the note from the tapped row's views, including the
					// urlId and url text, rather than from the list.
					NoteItem singleNote = new NoteItem();
					TextView idView = (TextView) child
							.findViewById(R.id.noteUrlId);
					TextView urlView = (TextView) child.findViewById(R.id.noteUrl);
					TextView titleView = (TextView) child
							.findViewById(R.id.noteTitle);
					singleNote.urlId = idView.getText().toString();
					singleNote.url = urlView.getText().toString();
					singleNote.title = titleView.getText().toString();
					TextView contentView = (TextView) child
							.findViewById(R.id.noteContent);
					singleNote.content = contentView.getText().toString();
					openNoteEditor(singleNote);
				}
			}
			return super.onSingleTapConfirmed(event);
		}

	}

	/**
	 * Opens the editor with a fixed folderId of "1" and remembers the note's id and text so
	 * onResume can detect an edit.
	 */
	private void openNoteEditor(NoteItem singleNote) {
		Intent intent = new Intent(NotesListActivity.this, NoteDialogActivity.class);
		intent.putExtra("folderId", "1");
		intent.putExtra("url", singleNote.url);
		intent.putExtra("urlid", singleNote.urlId);
		intent.putExtra("urlTitle", singleNote.title);
		this.noteContent = singleNote.content;
		this.openedNoteId = singleNote.urlId;
		NotesListActivity.this.startActivity(intent);
		noteOpened = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs only after the editor was opened. A null saved note or null content counts as "",
		// and both are trimmed, so "abc " matches "abc".
		if (noteOpened) {
			String note = ArticleUtils.getNote(NotesListActivity.this,
					MODE_PRIVATE, openedNoteId);
			if (note == null) {
				note = "";
			}
			if (noteContent == null) {
				noteContent = "";
			}
			if (!note.trim().equals(noteContent.trim())) {
				noteOpened = false;
				// On a change the activity restarts with its own intent, reloading the list from
				// the cache. When nothing changed, noteOpened stays true and each later resume
				// checks again.
				finish();
				startActivity(getIntent());
			}
		}

	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
		// Every event goes to the gesture detector, and returning false leaves scrolling and other
		// touches to the RecyclerView.
		this.gestureHelper.onTouchEvent(event);
		return false;
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean status) {

	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent event) {

	}

	@Override
	public ActionMode startSupportActionMode(ActionMode.Callback callback) {
		// Keeps the callback in a field before starting the mode.
		actionModeCallback = callback;
		return super.startSupportActionMode(callback);
	}

	/**
	 * Picks the thumbnail source in order: a locally stored image file, then the remote imageUrl
	 * when online, non-empty and not "0", else the view is hidden.
	 */
	private void loadThumbnail(ImageView thumbnailView, String imageUrl,
			String urlId, int dimenId) {
		int storageLocation = StorageFiles
				.getStorageLocation(getApplicationContext());
		String imagePath = StorageFiles.getMainImagePath(urlId,
				storageLocation, getApplicationContext());
		if (!StringUtils.isEmpty(imagePath)) {
			thumbnailView.setVisibility(View.VISIBLE);
			Picasso.with(NotesListActivity.this).load("file://" + imagePath)
					.resizeDimen(dimenId, dimenId).centerCrop()
					.placeholder(R.drawable.no_image).into(thumbnailView);
		} else if (isNetworkAvailable() && !StringUtils.isEmpty(imageUrl)
				&& (!imageUrl.equals("0"))) {
			Picasso.with(NotesListActivity.this).load(imageUrl)
					.resizeDimen(dimenId, dimenId).centerCrop()
					.placeholder(R.drawable.no_image).into(thumbnailView);
			thumbnailView.setVisibility(View.VISIBLE);
		} else {
			Picasso.with(NotesListActivity.this).load(R.drawable.no_image)
					.resizeDimen(dimenId, dimenId).centerCrop()
					.into(thumbnailView);
			// The placeholder is still loaded before hiding, so a recycled view does not keep
			// another note's image.
			thumbnailView.setVisibility(View.GONE);
		}
	}

	private class NoteActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.notes_activity_actions, menu);
			// Sets actionMode here as well, so taps toggle selection even before
			// startSupportActionMode returns.
			actionMode = mode;
			inSelectionMode = true;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.ic_action_note_delete:
				// perform delete operation
				if (!isNetworkAvailable()) { // Show warning message to perform task
                    // Offline deletes are allowed only for premium users; others get the upgrade
                    // prompt and the action mode stays open with the selection kept.
                    if (!PremiumManager.isPremium(NotesListActivity.this)) {
						new PremiumManager().showUpgradePrompt(NotesListActivity.this,
								UpgradeReason.OFFLINE);
						return true;
					}
				}
				deleteSelectedNotes();
				// The empty state is checked after deletion because removing every selected row
				// can leave the list empty.
				if (adapter.getItemCount() == 0) {
					NotesListActivity.this.showEmptyState();
				}
				mode.finish();
				return true;
			case R.id.ic_action_note_share:
				List<Integer> selectedPositions = adapter
						.getSelectedPositions();
				List<NoteItem> notesToShare = new ArrayList<NoteItem>();
				// Collects the selected notes from highest position to lowest and then reverses
				// them, so the shared text follows the list order.
				for (int s = selectedPositions.size() - 1; s >= 0; --s) {
					int selectedPosition = selectedPositions.get(s);
					notesToShare.add(notes.get(selectedPosition));
				}
				if (!notesToShare.isEmpty()) {
					Collections.reverse(notesToShare);
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/*");
					shareIntent.putExtra(Intent.EXTRA_TEXT,
							ArticleUtils.formatNotesForShare(notesToShare,
									NotesListActivity.this));

					shareIntent.putExtra(Intent.EXTRA_SUBJECT,
							ArticleUtils.shareNotesSubject(notesToShare,
									NotesListActivity.this));
					startActivity(Intent.createChooser(shareIntent,
							NotesListActivity.this.getResources().getText(
									R.string.share_link_title)));
				}
				// Ending the mode calls onDestroyActionMode, which clears the selection whether or
				// not anything was shared.
				mode.finish();
				return true;
			default:
				return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Resetting actionMode lets the next long press start a new mode, and clearing the
			// selection rebinds every row without the highlight.
			inSelectionMode = false;
			actionMode = null;
			adapter.clearSelection();
		}

	}

}
