/*
 * Shows the searchable layout and, only for ACTION_SEARCH intents, reads the query extra from the
 * launching intent.
 */
package com.cyratix;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

public class SearchableActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.searchable);

	    Intent intent = getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
		    intent.getStringExtra(SearchManager.QUERY);
		}
	}
}
