/*
 * Takes text shared into the app, pulls a link out of it and saves that link for the signed-in
 * user. onCreate cleans the link and checks it in order: the link is valid, it is not already
 * saved, a token exists, and a network is up. It then calls fetchAndSaveUrl, which posts to the
 * content API. On a status-1 reply, saveUrl stores the link locally with the server's subject code
 * and may schedule a background sync. onActivityResult runs the same checks again after a login
 * screen returns success.
 */
package com.cyratix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import api.ApiClientFactory;
import api.ApiResponse;
import api.ContentApi;
import api.SessionManager;

import app.storage.SyncScheduler;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class RLMenu extends Activity
{
	private String tag	= "RLSaveScreen";
	
	/**
	 * Checks the active network's transports in priority order: wifi, then cellular, then VPN. A
	 * network with both wifi and VPN yields 2. The result is 0 when there is no
	 * ConnectivityManager, no capabilities, or none of those three transports.
	 */
	public static int getNetworkType(Context context) {
	    int result = 0; // Returns connection type. 0: none; 1: mobile data; 2: wifi; 3: vpn
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

	    if (cm != null) {
	        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
	        if (capabilities != null) {
	            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
	                result = 2;
	            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
	                result = 1;
	            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
	                result = 3;
	            }
	        }
	    }
	    return result;
	}
	
	/**
	 * Any nonzero network type counts as available, including a VPN-only connection.
	 */
	private boolean isNetworkAvailable(){
		
		int networkType = getNetworkType(this);
		if(networkType != 0){
			return true;
		}else{
			return false;
		}
		
	}
	
	 /**
	  * "isavailable" is set on every path, to "available" or "notavailable". "message" is added
	  * only when storage is not available. A read-only mount counts as not available.
	  */
	 private Map<String,String> getSdCardStatus() {
		 		
			Map<String,String> status = new HashMap();
			
			String externalStorageState = Environment.getExternalStorageState();
			
			if ( Environment.MEDIA_MOUNTED.equals(externalStorageState) ) {
				status.put("isavailable", "available");
			} else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState) ) {
				status.put("isavailable", "notavailable");
				status.put("message", "SD Card is available only for read.");
			} else {
				status.put("isavailable", "notavailable");
				status.put("message", "SD Card not available.");
			}
			
			return status;
		}	

    /**
     * Downloads are allowed unless the "wifionly_download" preference (default false) is on and
     * wifi is not connected.
     */
    private boolean isDownloadAllowed() {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean wifiPref = sPref.getBoolean("wifionly_download", false); 
        if(wifiPref == true){
        	if(isWifiConnected()){
        		return true;
        	}else{
        		return false;
        	}
        }else {
        	return true;
        }
    }

    /**
     * Checks wifi through the per-type NetworkInfo query, separately from the capability check in
     * getNetworkType.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) 
                getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = 
                connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);      
        if(wifiInfo.isConnected()) {                
            return true;
        }else {
            return false;
        }
    }	
	
	// Stores the url locally and, when downloads are allowed, schedules it for sync.
	private void saveUrl(String url,String subject, String subjectCode)
	{
		// The local save and its toast happen on every call; the sync steps below are extra.
		ArticleUtils.saveUserUrl(url,subject,subjectCode,"1", this );
		Context context = getApplicationContext();
		CharSequence text = getString(R.string.saveUrlNotify);
		int duration = Toast.LENGTH_LONG;
		
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
		
		
    	// When offline or when downloads are disallowed, the method skips the sync and shows no
    	// further message; only missing storage shows the offline-failure toast.
    	if(isNetworkAvailable() && isDownloadAllowed()){
				Map<String,String> sdcardStatus = getSdCardStatus();
				if(sdcardStatus.get("isavailable").equals("available"))
				{
					// Builds the payload
					// {"userurls":[{"urlId":subjectCode,"url":url,"urlTitle":subject}]}. If a put
					// throws, the entry is never added to the array, so the length check below
					// skips scheduling.
					JSONObject requestObject = new JSONObject();
					JSONArray userUrls = new JSONArray();
					try 
					{
						JSONObject userUrl = new JSONObject();
						userUrl.put("urlId", subjectCode);
						userUrl.put("url", url);
						userUrl.put("urlTitle", subject);
						userUrls.put(userUrl);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if(userUrls.length() > 0)
					{
						try {
							requestObject.put("userurls", userUrls);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String json = requestObject.toString();
			    		if(!StringUtils.isEmpty(json))
			    		{
							// The sync request code is a random value from 0 to 9999.
							int reqCode = new Random().nextInt(10000);
							SyncScheduler.scheduleSync(this, false,json, reqCode);
			    		}
		    		
					}
		    		
				} else {
					context = getApplicationContext();
					text = this.getString(R.string.saveurl_offlinefailed);
					duration = Toast.LENGTH_LONG;
					 
					toast = Toast.makeText(context, text, duration);
					toast.show();
				}
		}

       // Finishes whether or not a sync was scheduled; this is how the success path ends, since
       // onCreate returns without finishing while the request is pending.
       finish();
	}

	private void fetchAndSaveUrl(final String url, final String subject)
	{
		// Success needs a non-null body whose status is 1; the server's subject code then becomes
		// the urlId saved locally. Any other body, or a transport failure, shows saveurl_failed
		// and finishes.
		Callback<ApiResponse> callback = new Callback<ApiResponse>() {

			@Override
			public void onResponse(Response<ApiResponse> response, Retrofit retrofit)
			{
				ApiResponse apiResponse = response.body();
				if(apiResponse != null && apiResponse.getStatus() == 1 )
	  	  		{
					saveUrl(url, subject, apiResponse.getSubjectCode());
	  	  		} else {
	  	  			Toast.makeText(getApplicationContext(), getString(R.string.saveurl_failed), Toast.LENGTH_LONG).show();
		        	finish();
	  	  		}
			}


			@Override
			public void onFailure(Throwable throwable)
			{
	  	  		Toast.makeText(getApplicationContext(), getString(R.string.saveurl_failed), Toast.LENGTH_LONG).show();
	        	finish();				
			}
		};

		ContentApi api = ApiClientFactory.createContentApi(this);
		String authorization = SessionManager.getAuthorizationHeader(this);
		// With an empty authorization header, the activity finishes silently and sends no request.
		if(!StringUtils.isEmpty(authorization))
		{
			getResources().getBoolean(R.bool.isTablet);
			String columnCount	= ArticleUtils.getColumnCount(this);			
			api.addUrl(authorization, url, subject, columnCount).enqueue(callback);
		} else {
			finish();
		}
	}
	
	private void showToast(int messageId, int duration)
	{
		Toast.makeText(this, getResources().getString(messageId), duration).show();
	}
	
    /**
     * Acts only for request code 1, RESULT_OK and "isLoginSuccess" equal to 0; a missing extra
     * defaults to 1 and is ignored. It re-reads the original share intent and validates the raw
     * text without the link extraction onCreate does. The toast branches here do not call finish.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK && data.getIntExtra("isLoginSuccess",1) == 0) {
                Intent intent = getIntent();
                String url = intent.getStringExtra(Intent.EXTRA_TEXT);
                String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                
                if(StringUtils.isEmpty(url) || !ArticleUtils.isValidUrl(url))
                {
    				Context context = getApplicationContext();
    				CharSequence text = getString(R.string.invalidlink_cantsave);
    				int duration = Toast.LENGTH_LONG;
    				
    				Toast toast = Toast.makeText(context, text, duration);
    				toast.show();
                } else  if(!isNetworkAvailable()) {
	    	  		showToast(R.string.nointernet_cantsave, Toast.LENGTH_SHORT);
                } else {
    				fetchAndSaveUrl(url, subject);
                }
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String url = intent.getStringExtra(Intent.EXTRA_TEXT);
		String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
		// Shared text may wrap the link; cut it out from "http" to the next space. A share without
		// text (an image or a file) keeps url null.
		if(url != null && !ArticleUtils.isValidUrl(url)) {
			if(url.contains("http")) {
				StringBuffer trailText = new StringBuffer(url);
				url = trailText.delete(0, trailText.indexOf("http")).toString();
				if(url.contains(" ")) {
					trailText = new StringBuffer(url);
					url = trailText.delete(trailText.indexOf(" "), trailText.length()).toString();
				}
				if(!ArticleUtils.isValidUrl(url)) {
					url = null;
				}
			} else {
				url = null;
			}
		}

		// The checks run in this order: invalid link, already saved, no token, no network.
		if(url == null) {
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.invalidlink_cantsave) , Toast.LENGTH_LONG);
			toast.show();
		} else if(ArticleUtils.isUrlSaved(url, this)) {
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.url_exists) , Toast.LENGTH_SHORT);
			toast.show();
		} else {
			// The token's presence is read from the "authe" preferences, while fetchAndSaveUrl
			// builds its header through SessionManager.
			String token = getSharedPreferences("authe", MODE_PRIVATE).getString("accessToken", null);
			if(StringUtils.isEmpty(token)) {
				showToast(R.string.saveurl_login_message, Toast.LENGTH_SHORT);
			} else if(isNetworkAvailable()) {
				fetchAndSaveUrl(url, subject);
				// Returning here skips the finish below, so the activity stays alive until the
				// request's callback finishes it.
				return;
			} else {
				showToast(R.string.nointernet_cantsave, Toast.LENGTH_SHORT);
			}
		}
		finish();
	}
}
