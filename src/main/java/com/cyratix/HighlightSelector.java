/*
 * Replaces the WebView's long press with a word selection made by JavaScript in the page. The
 * touch listener records where each gesture starts. The long-press listener turns that point into
 * CSS pixels, asks the page to select the word there and gets the text back asynchronously. Only
 * then does it set the selecting flag and call the listener. clearSelection and dismiss clear the
 * page selection and that flag together.
 */
package com.cyratix;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * The reader's own text selection on a WebView. A long press selects the word under the finger
 * through the page's DOM selection (no page script is needed); the listener is told the selected
 * text, that the selection menu should open, and when the selection is cleared.
 */
public class HighlightSelector implements View.OnTouchListener, View.OnLongClickListener {

	public interface SelectionListener {
		/** A selection was made and its menu should be shown. */
		void onActionModeRequested();

		/** The text that is now selected. */
		void onTextSelected(String quote);

		/** The selection was removed. */
		void onSelectionCleared();
	}

	// Selects the word at the given point (CSS pixels) and returns the selected text.
	private static final String SELECT_WORD_SCRIPT = "(function(x,y){"
			+ "var r=document.caretRangeFromPoint?document.caretRangeFromPoint(x,y):null;"
			+ "if(!r)return '';"
			+ "if(r.expand)r.expand('word');"
			+ "var s=window.getSelection();s.removeAllRanges();s.addRange(r);"
			+ "return s.toString();})(%f,%f)";
	/**
	 * Clears the page selection only; the flag and the listener are handled in clearSelection.
	 */
	private static final String CLEAR_SCRIPT = "window.getSelection().removeAllRanges();";

	private final WebView webView;
	private SelectionListener listener;
	/**
	 * Position of the last ACTION_DOWN in view pixels, read by onLongClick; a long press always
	 * follows a down event, so these belong to the pressing finger.
	 */
	private float touchX, touchY;
	/**
	 * True from a non-empty selection until clearSelection; dismiss checks it to skip the page
	 * call and the listener callback when nothing is selected.
	 */
	private boolean selecting = false;

	private HighlightSelector(WebView webView) {
		this.webView = webView;
	}

	/**
	 * Takes over the long press of the given view in the activity's reader.
	 */
	public static HighlightSelector attach(Activity activity, WebView webView) {
		HighlightSelector selector = new HighlightSelector(webView);
		// Both listeners are set because the long-press handler needs coordinates that only the
		// touch listener sees; any listeners set earlier on the view are replaced.
		webView.setOnTouchListener(selector);
		webView.setOnLongClickListener(selector);
		return selector;
	}

	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			touchX = event.getX();
			touchY = event.getY();
		}
		// The touch goes on to the view.
		return false;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onLongClick(View v) {
		// getScale gives device pixels per CSS pixel, so dividing converts: a press at x=300 with
		// scale 2.0 becomes 150 for caretRangeFromPoint.
		float scale = webView.getScale();
		// Locale.US keeps a decimal point in %f; a locale that uses commas would write 150,000000
		// and break the script's argument list.
		String script = String.format(Locale.US, SELECT_WORD_SCRIPT, touchX / scale, touchY / scale);
		webView.evaluateJavascript(script, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				String quote = jsString(value);
				// A press on blank space or an image selects nothing, so no state changes and the
				// listener is not called.
				if (quote.trim().isEmpty()) {
					return;
				}
				selecting = true;
				if (listener != null) {
					// The text is delivered first, then the menu is requested.
					listener.onTextSelected(quote);
					listener.onActionModeRequested();
				}
			}
		});
		// The view's own selection is not started.
		return true;
	}

	/**
	 * Removes the selection from the page and tells the listener.
	 */
	public void clearSelection() {
		selecting = false;
		// A null callback discards the script's result.
		webView.evaluateJavascript(CLEAR_SCRIPT, null);
		if (listener != null) {
			listener.onSelectionCleared();
		}
	}

	/**
	 * Ends the selection if one is active.
	 */
	public void dismiss() {
		if (selecting) {
			clearSelection();
		}
	}

	// evaluateJavascript hands back the result as JSON: a quoted string, or null.
	private static String jsString(String value) {
		// A JSON string is unquoted and unescaped, while JSON null, numbers or text that does not
		// parse all give an empty string.
		if (value == null) {
			return "";
		}
		try {
			Object parsed = new JSONTokener(value).nextValue();
			return parsed instanceof String ? (String) parsed : "";
		} catch (JSONException e) {
			return "";
		}
	}
}
