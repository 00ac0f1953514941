/*
 * Shows the page's current note in an edit box, and on save compares the trimmed text with the
 * stored note, stopping if nothing changed. A changed note is written locally, or removed from
 * psjson when empty. It is then sent with SessionManager.saveNotes when the network is available,
 * or queued with ArticleUtils.queueAddNotesSync otherwise. Cancel only closes the screen.
 */
package com.cyratix;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import api.SessionManager;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the note of one page (extras url, urlid, urlTitle). Saving stores the note in psjson and
 * sends it to the server, or queues it while offline; an empty note removes it.
 */
public class NoteDialogActivity extends AppCompatActivity {

	String url;
	String urlId;
	String urlTitle;
	EditText noteText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_dialog);
		setTitle(R.string.note_dialog_title);

		Bundle extras = getIntent().getExtras();
		// Needs an intent with extras; the three keys are read without defaults, so a missing key
		// leaves its field null.
		url = extras.getString("url");
		urlId = extras.getString("urlid");
		urlTitle = extras.getString("urlTitle");

		((TextView) findViewById(R.id.noteDialogTitle)).setText(urlTitle);
		((TextView) findViewById(R.id.noteDialogUrl)).setText(url);

		noteText = (EditText) findViewById(R.id.noteDialogText);
		noteText.setText(ArticleUtils.getNote(this, MODE_PRIVATE, urlId));
		// Places the cursor after the existing text.
		noteText.setSelection(noteText.getText().length());

		Button cancel = (Button) findViewById(R.id.noteDialogCancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button save = (Button) findViewById(R.id.noteDialogSave);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveNote(noteText.getText().toString().trim());
				// Save closes the screen whether or not the note changed.
				finish();
			}
		});
	}

	private void saveNote(String note) {
		String previous = ArticleUtils.getNote(this, MODE_PRIVATE, urlId);
		// The stored note is trimmed and null counts as empty, so added trailing spaces, or
		// clearing a note that never existed, cause no write and no sync.
		if (note.equals(previous == null ? "" : previous.trim())) {
			return;
		}
		if (note.isEmpty()) {
			removeLocalNote();
		} else {
			ArticleUtils.saveNote(this, 0, urlId, note);
		}

		// This runs for an emptied note too, sending or queuing the empty string after the local
		// entry is removed.
		if (ArticleUtils.isNetworkAvailable(getApplicationContext())) {
			SessionManager.saveNotes(new String[]{urlId}, note, this);
		} else {
			ArticleUtils.queueAddNotesSync(urlId, note, this);
		}
	}

	/**
	 * Drops this page's entry from the "notes" object of psjson.
	 */
	private void removeLocalNote() {
		// psjson in the response preferences holds a JSON object whose notes member maps urlId to
		// note text.
		SharedPreferences settings = getSharedPreferences("response", MODE_PRIVATE);
		String psJson = settings.getString("psjson", null);
		if (StringUtils.isEmpty(psJson)) {
			return;
		}
		try {
			JSONObject psJsonObj = new JSONObject(psJson);
			// isNull is true for a missing key as well as JSON null, so a psjson without notes is
			// left as it is.
			if (psJsonObj.isNull("notes")) {
				return;
			}
			JSONObject notes = (JSONObject) psJsonObj.get("notes");
			notes.remove(urlId);
			psJsonObj.put("notes", notes);
			// commit writes synchronously, and every other member of psjson is written back
			// unchanged.
			settings.edit().putString("psjson", psJsonObj.toString()).commit();
		} catch (JSONException e) {
		}
	}
}
