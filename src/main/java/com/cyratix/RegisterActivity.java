/*
 * Runs the sign-up screen. onCreate fills the email field from device accounts and wires the
 * submit button, which resolves messageType from the launch extras and calls attemptRegistration.
 * After field-by-field checks, registerUser shows a progress dialog and enqueues a sign-up call.
 * Its callback either turns server error codes into toasts, or saves tokens and the username to
 * the "authe" preferences. On success it returns isLoginSuccess 0 to the caller for messageType 3,
 * or opens UrlDisplayActivity otherwise. The Handler routes JSON result bundles to two parsers
 * that read a "yFailed" flag.
 */
package com.cyratix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import api.ApiClientFactory;
import api.SessionManager;

import com.squareup.okhttp.ResponseBody;

import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import account.AuthResponse;

import androidx.core.app.NavUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

import org.apache.commons.lang3.StringUtils;

public class RegisterActivity extends AppCompatActivity
{
	Button submitButton;
	Button retryButton;
	ProgressDialog progressDialog;
	/**
	 * Stays 0 until submit. Then it becomes 3 if the launch extras carry 3, or 1 if extras exist
	 * with any other value; with no extras it stays 0. handleRegisterResult reads this field,
	 * while registerUser's callback uses its own parameter.
	 */
	int messageType = 0;
	/**
	 * Matches names case-insensitively with a local part, "@", a domain and a 2-4 letter suffix.
	 * It only filters device account names in onCreate; typed input is checked by isValidEmail.
	 */
	private final Pattern emailPattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
	private  String screenName = "SignupScreen";
	
	/**
	 * Dispatches on msg.what: 1 goes to the register parser, 2 to the login parser, and 4 shows a
	 * connection-error toast. Other values do nothing. The progress dialog is dismissed after
	 * every message.
	 */
	private Handler handler = new Handler()
		{
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch(msg.what)
				{
					case 1:
					{
						Bundle data = msg.getData();
						handleRegisterResult(data);
						break;
					}
					
					case 2:
					{
						Bundle data = msg.getData();
						handleLoginResult(data);
						break;
					}
					
					case 4:
					{
						showToast(R.string.connect_error_ps,Toast.LENGTH_LONG);
						break;
					}
				}
				
				if(progressDialog != null)
				{
					progressDialog.dismiss();
				}
			}
		};
		
    private boolean hasInternetConnection()
    {
    	return ArticleUtils.isNetworkAvailable(this.getApplicationContext());
    }	
    
    /**
     * Null or empty input is rejected before matching the platform EMAIL_ADDRESS pattern.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
    
    /**
     * Checks run in order: first name, email present, email at least 5 characters, email format,
     * password present, password at least 5 characters, network. Length and format failures on the
     * email toast and return at once; the other failures set message and fall through to the
     * shared toast at the end. A missing last name is sent as "".
     */
    private void attemptRegistration(int messageType)
    {
    	EditText fNameText = (EditText)findViewById(R.id.regFirstNameText);
    	EditText lNameText = (EditText)findViewById(R.id.regLastNameText);
    	
    	EditText userNameText = (AutoCompleteTextView)findViewById(R.id.regUserNameText);
    	EditText pwdText = (EditText)findViewById(R.id.regPwdText);
    	
    	String fName = fNameText.getText().toString();
    	String lName = lNameText.getText().toString();
    	String userName = userNameText.getText().toString();
    	String pwd = pwdText.getText().toString();
    	// Every path that reaches the final toast assigns message first; paths that toast early or
    	// start the request return before it.
    	int message;
    	if (StringUtils.isEmpty(fName)){
        	message  = R.string.empty_firstname;
    		
    	}else{
    		if(StringUtils.isEmpty(lName)){
    			lName = "";
    		}
    		if (StringUtils.isEmpty(userName)){
            	message  = R.string.empty_email;
        		
        	}else{
        		if(userName.length()< 5){
        			showToast(R.string.usename_min_limit,Toast.LENGTH_SHORT);
        			return;	
        		}
        		if(!isValidEmail(userName)){
        			showToast(R.string.usename_min_limit,Toast.LENGTH_SHORT);
        			return;
        		}
        		if (StringUtils.isEmpty(pwd)){
                	message  = R.string.empty_password;
            		
            	}else {
            			// Example: "abcd" (4 characters) gives password_min_limit, while "abcde"
            			// moves on to the network check.
            			if ( pwd.length()< 5){
            				message  = R.string.password_min_limit;
            			}else{
            				if(!hasInternetConnection())
            				{
            					showToast(R.string.internet_problem,Toast.LENGTH_SHORT);
            				}
                        	else 
                        	{
                        		registerUser(userName, pwd,messageType, fName, lName);
                        	}
            				// Returns whether or not the request started, so the shared toast
            				// below is not shown a second time.
            				return;
            			}
            	 }
        		
        	}
    	}
    	
    	showToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * Parses the bundle's "text" as a JSON object. A yFailed of 0 stores uName in this activity's
     * own preferences, not "authe", and returns isLoginSuccess 0 with RESULT_OK. Any other value
     * reloads the form and shows username_exists. A JSONException is swallowed.
     */
    private void handleLoginResult(Bundle data)
    {
		try 
		{
    		JSONTokener tokener = new JSONTokener(data.getString("text"));  
    		JSONObject jsonObject = (JSONObject)tokener.nextValue();
    		Integer flag = (Integer)jsonObject.get("yFailed");
    		
    		if(flag == 0)
    		{
       			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        		
        		SharedPreferences.Editor editor = settings.edit();
        		
        		editor.putString("uName", data.getString("uName"));   		
        		editor.commit(); 
        		Intent resultIntent = new Intent();
            	resultIntent.putExtra("isLoginSuccess",0);

				setResult(RESULT_OK, resultIntent);				
    			finish();
    		} else {
				// Reloading the layout creates fresh views, so typed text and the submit listener
				// set in onCreate do not carry over.
				setContentView(R.layout.register);
		        setTitle(R.string.title_register);
		    	showToast(R.string.username_exists,Toast.LENGTH_LONG);
		    	retryButton = (Button)findViewById(R.id.registerSubmit);
		    	retryButton.setOnClickListener(
			   		new View.OnClickListener() {
			      		public void onClick(View v) 
			      		{
			      			EditText uName = (EditText)findViewById(R.id.regUserNameText);
			      			EditText pWord = (EditText)findViewById(R.id.regPwdText);
			    		}
		    		}
			   	);        		
    		}
		} catch (JSONException ex) {

		}
    }
    /**
     * Works like handleLoginResult, but on success writes uName and uid to "authe" and branches on
     * the messageType field. For 3 it returns isRegisterSuccess 0; otherwise it opens
     * UrlDisplayActivity with folderId "1" and isRegister true. Any exception is swallowed.
     */
    private void handleRegisterResult(Bundle data)
    {
		try 
		{
    		JSONTokener tokener = new JSONTokener(data.getString("text"));  
    		JSONObject jsonObject = (JSONObject)tokener.nextValue();
    		Integer flag = (Integer)jsonObject.get("yFailed");
    		
    		if(flag == 0)
    		{
       			SharedPreferences settings = getSharedPreferences("authe", MODE_PRIVATE);
        		
        		SharedPreferences.Editor editor = settings.edit();
        		
        		editor.putString("uName", data.getString("uName"));   		
                editor.putString("uid",(String)jsonObject.get("uid"));
        		editor.commit(); 
        		if(messageType == 3 ){
    				Intent resultIntent = new Intent();
                	resultIntent.putExtra("isRegisterSuccess",0);
    				setResult(RESULT_OK, resultIntent);
        		}else{
        	        Intent resultIntent = new Intent();
        	    	setResult(RESULT_OK, resultIntent);
    	        	Intent urlListIntent = new Intent(this,UrlDisplayActivity.class);
    	        	urlListIntent.putExtra("folderId", "1");
    	        	urlListIntent.putExtra("isRegister", true);
    	        	startActivity(urlListIntent);
    	        	
        		}
    			finish();
    		} else {
				setContentView(R.layout.register);
		        setTitle(R.string.title_register);
		    	showToast(R.string.username_exists,Toast.LENGTH_LONG);
		    	retryButton = (Button)findViewById(R.id.registerSubmit);
		    	retryButton.setOnClickListener(
			   		new View.OnClickListener() {
			      		public void onClick(View v) 
			      		{
			    		}
		    		}
			   	);        		
    		}
		} catch (Exception ex) {
			
		}
    }
    
    /**
     * The callback has three outcomes. With no body, the error body's "code" picks the toast. A
     * body missing either token shows a connection error. Only a body with both tokens saves them
     * and closes the screen.
     */
    private void registerUser(final String userName, final String pwd, final int messageType, String firstName, String lastName)
    {
    	progressDialog =  ProgressDialog.show(this, "", getString(R.string.registering));
    	
    	Callback<AuthResponse> callback = new Callback<AuthResponse>() {

			@Override
			public void onResponse(Response<AuthResponse> response, Retrofit retrofit) 
			{
				AuthResponse authResponse = response.body();
				if(authResponse == null)
				{
					// A null error body, unparsable JSON or a missing "code" all reach the catch
					// and show connect_error_ps.
					ResponseBody errorBody	= response.errorBody();
					try {
						JSONObject errorObject	= new JSONObject(errorBody.string());
						int code				= errorObject.getInt("code");
						// Server error codes: 1020 invalid e-mail, 1021 invalid password, 1023 e-mail already registered
						if(code == 1020)
						{
							showToast(R.string.usename_min_limit,Toast.LENGTH_LONG);
						} else if(code == 1021)
						{
							showToast(R.string.password_min_limit,Toast.LENGTH_LONG);
						} else if(code == 1023)
						{
					    	showToast(R.string.username_exists,Toast.LENGTH_LONG);
						} else {
				        	showToast(R.string.connect_error_ps,Toast.LENGTH_LONG);
						}
					} catch (Exception e) {
						showToast(R.string.connect_error_ps,Toast.LENGTH_LONG);
					}
					
				}else if(StringUtils.isEmpty(authResponse.getAccessToken()) || StringUtils.isEmpty(authResponse.getRefreshToken()))
				{
					showToast(R.string.connect_error_ps,Toast.LENGTH_LONG);
				} else {
		        		// Tokens are stored through SessionManager first; uName is written only
		        		// when the username is non-empty.
		        		SessionManager.saveTokens(RegisterActivity.this, authResponse);
		        		if(!StringUtils.isEmpty(userName))
		        		{
			       			SharedPreferences settings = getSharedPreferences("authe", MODE_PRIVATE);
			        		SharedPreferences.Editor editor = settings.edit();
			        		editor.putString("uName", userName);
			        		editor.commit(); 
		        		}
		        		// For messageType 3, isLoginSuccess 0 is returned, which
		        		// RLMenu.onActivityResult requires before it saves the link.
		        		if(messageType == 3 )
		        		{
		    				Intent data = new Intent();
		                	data.putExtra("isLoginSuccess",0);
		    				setResult(RESULT_OK, data);
		        		}else{
		        	        // Any messageType other than 3 sets RESULT_OK without extras. A caller
		        	        // like RLMenu reads isLoginSuccess as its default of 1, so it does not
		        	        // save the link.
		        	        Intent data = new Intent();
		        	    	setResult(RESULT_OK, data);
		    	        	Intent urlListIntent = new Intent(RegisterActivity.this,UrlDisplayActivity.class);
		    	        	urlListIntent.putExtra("folderId", "1");
		    	        	urlListIntent.putExtra("isRegister", true);
		    	        	startActivity(urlListIntent);
		    	        	
		        		}
		    			finish();
				}
				
				// Runs after every onResponse outcome, including after finish on success.
				if(progressDialog != null)
				{
					progressDialog.dismiss();
				}
			}

			@Override
			public void onFailure(Throwable throwable) 
			{
	        	showToast(R.string.connect_error_ps,Toast.LENGTH_LONG);
				
				if(progressDialog != null)
				{
					progressDialog.dismiss();
				}		
			}
    		
    	};

		// A null password is sent as an empty string; the first argument comes from
		// SessionManager.decryptSecret.
		ApiClientFactory.createAuthApi().signUp(SessionManager.decryptSecret(this), "YOUR_CLIENT_ID", "all", "password",
				userName, (pwd == null ? "" : pwd), firstName, lastName).enqueue(callback);
		
		
	}
		
    private void trackScreen(String screenName)
    {
  	  // Get tracker.
  	  ((CyraTixApplication)getApplication()).getTracker(CyraTixApplication.TrackerId.APP_TRACKER);
    }   	    
    
	/**
	 * Shows the toast centred on screen, unlike RLMenu's default position.
	 */
	private void showToast(int messageId, int duration)
	{
		Toast toast = Toast.makeText(this, getResources().getString(messageId), duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
    	  
	@Override
    public void onBackPressed() {		
    	super.onBackPressed();
    }
        
    /**
     * Opens HomeActivity with "register" set to true, without finishing this screen.
     */
    public void onBackToFolder(View view) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("register", true);
        startActivity(intent);
    }    
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
        setTitle(R.string.title_register);

        getSupportActionBar().setElevation(3.0F);
      //Fetch Accounts which are linked to this device
        
        try {
        AutoCompleteTextView autoText = (AutoCompleteTextView)findViewById(R.id.regUserNameText);
        Account[] accounts = AccountManager.get(this).getAccounts();
        if(accounts != null && accounts.length > 0){
        // The set removes duplicate account names; HashSet gives the dropdown no defined order.
        final Set<String> emailSet = new HashSet<String>();
        for (Account account : accounts) {
          if (emailPattern.matcher(account.name).matches()) {
            emailSet.add(account.name);
          }
        }
        
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(emailSet));
        autoText.setAdapter(adapter);
        
        // Prefills only from the first account, and only if that account matches; a later matching
        // account is not used.
        if (emailPattern.matcher(accounts[0].name).matches()) {
            EditText registerTextBox = (EditText)findViewById(R.id.regUserNameText);
            registerTextBox.setText(accounts[0].name);
        }
        }
        } catch (Exception e) {
        	
        }
        
    	// Extras are captured once here, while messageType is resolved again on each tap.
    	final Bundle extras = getIntent().getExtras();
    	
    	submitButton = (Button)findViewById(R.id.registerSubmit);
    	submitButton.setOnClickListener(
	   		new View.OnClickListener() {
	      		public void onClick(View v) 
	      		{
	      			if(extras != null){
	      				messageType = extras.getInt("messageType");
        	           	if(messageType == 3){
        	           		messageType = 3;
        				} else {
        					messageType = 1;
        				}
	        		}
	      			attemptRegistration(messageType);
	      			
	    		}
	    	}
	   	);

    	
        trackScreen(screenName);
		

	}
	
	/**
	 * The home button navigates up to the parent with clear-top and single-top flags. Every other
	 * item also returns true, so it counts as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // app icon in action bar clicked; goto parent activity.
	        	Intent intent = NavUtils.getParentActivityIntent(this);
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            NavUtils.navigateUpTo(this, intent);
	            return true;
	        default:
	            return true;
	    }
	}	
}
