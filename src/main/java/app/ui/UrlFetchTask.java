/*
 * Fetches the Kindle email address from the content API on a background thread, using the
 * session's authorization header. A non-empty address is saved through ArticleUtils with the
 * application context. The task's String arguments are ignored.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import api.ApiClientFactory;
import api.ApiResponse;
import api.SessionManager;
import com.cyratix.ArticleUtils;
import org.apache.commons.lang3.StringUtils;
import retrofit.Call;
import retrofit.Response;

public class UrlFetchTask extends AsyncTask<String, String, String> {
	private Activity activity;
	private Context appContext;

	public UrlFetchTask(Activity activity) {
		this.activity = activity;
		this.appContext = activity.getApplicationContext();
	}

	private void fetchAndStore() {
		Call<ApiResponse> call = ApiClientFactory.createContentApi(activity)
				.getKindleEmail(SessionManager.getAuthorizationHeader(activity));
		try {
			// execute runs the request synchronously, which is why it sits inside doInBackground
			// rather than on the UI thread.
			Response<ApiResponse> response = call.execute();
			ApiResponse apiResponse = response.body();
			// A missing body, an empty address, or an IOException all end
			// without saving anything.
			if (apiResponse != null) {
				// The address comes from the response's subject code field.
				String kindleEmail = apiResponse.getSubjectCode();
				if (StringUtils.isEmpty(kindleEmail)) {
					// no address?
				} else {
					ArticleUtils.saveKindleEmail(appContext, kindleEmail);
				}
			}
		} catch (IOException e) {
			// error, ignore
		}
	}

	@Override
	protected String doInBackground(String... url) {
		fetchAndStore();
		// The result is always null, and the url arguments are never read.
		return null;
	}

}
