/*
 * Runs the login screen. On creation it reads the stored user name and encrypted password from the
 * "authe" preferences. It then does one of three things: logs in silently, forwards to
 * UrlDisplayActivity when a cached "psjson" response exists, or shows the login form. The form's
 * button goes through attemptLogin to login, which posts a password grant. When tokens come back,
 * it saves them and the credentials, starts a URL fetch, and then either opens UrlDisplayActivity
 * or returns RESULT_OK to the caller, depending on the onSuccess mode. The progressDialog field is
 * shared: each login creates it, and the callbacks, handler and onDestroy dismiss it.
 */
package com.cyratix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.squareup.okhttp.ResponseBody;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import api.ApiClientFactory;
import api.SessionManager;
import app.ui.UrlFetchTask;
import org.apache.commons.lang3.StringUtils;
import android.widget.ArrayAdapter;
import androidx.core.app.NavUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit.Response;
import retrofit.Retrofit;

import account.AuthResponse;

/**
 * This class is called for Login screen.
 */
public class HomeActivity extends AppCompatActivity {

	
	/**
	 * Reassigned each time a form is built, because setContentView replaces the views and the old
	 * button goes with them.
	 */
	Button loginButton;
	
	/**
	 * Set by each login call. onResponse, onFailure, the handler and onDestroy all dismiss it, so
	 * it must already exist when a handler message arrives.
	 */
	ProgressDialog progressDialog;

	private String refreshToken = null;
	
	/**
	 * Holds the last non-zero yFailed code seen by handleLoginMessage.
	 */
	int failedCount=0;
	
	/** Screen name passed to tracking. */
	private String screenName = "LoginScreen";

	/** Last user name, taken from the preferences or the login form. */
	private String userName = "";

	/** This Pattern instance is used to pick the device account names that are e-mails. */
	private final Pattern emailPattern = Pattern.compile(
			"^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);

	/** This handler handles the login result messages. */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			// Codes 1 to 3 are the onSuccess modes that handleLoginMessage takes: 1 opens
			// UrlDisplayActivity, while 2 and 3 only return a result. Code 4 shows the connection
			// error.
			switch (msg.what) {
			case 1:
			case 2:
			case 3:
				final Bundle bundle = msg.getData();
				handleLoginMessage(bundle, msg.what);
				break;
			case 4:
				showToast(R.string.connect_error_ps,Toast.LENGTH_LONG);
				break;
			default:
				break;
			}
			// Dismissed for every message, including unknown codes, so progressDialog must already
			// be set when any message is posted.
			progressDialog.dismiss();
		}
	};

	

	/**
	 * Requests a token with the given credentials and acts on the result.
	 */
	private void login(String username, String pass, int onSuccess){
		 // Shown before the request is queued; every branch of the callback dismisses it.
		 progressDialog =  ProgressDialog.show(HomeActivity.this, "", getString(R.string.auth_progress));
		retrofit.Callback<AuthResponse> tokenCallback = new retrofit.Callback<AuthResponse>(){
			@Override
			public void onResponse(Response<AuthResponse> response, Retrofit retrofit) {
				AuthResponse resp = response.body();
				// Both tokens must be non-empty. A body carrying only an access token falls to the
				// error branch.
				if (resp != null && !StringUtils.isEmpty(resp.getAccessToken()) && !StringUtils.isEmpty(resp.getRefreshToken())) {
					SessionManager.saveTokens(HomeActivity.this, resp);
					// Credentials are saved only when a user name was given. The password goes
					// through SessionManager.encryptToken, and an empty password leaves any
					// earlier pWord in place.
					if (!StringUtils.isEmpty(username)) {
						SharedPreferences.Editor editor = getSharedPreferences("authe", MODE_PRIVATE).edit();
						editor.putString("uName", username);
						if (!StringUtils.isEmpty(pass)) {
							editor.putString("pWord", SessionManager.encryptToken(pass));
						}
						editor.commit();
					}
					// Started on every successful login, before any navigation or finish.
					new UrlFetchTask(HomeActivity.this).execute();
					// Mode 1 replaces this screen with UrlDisplayActivity. Modes 2 and 3 finish
					// with isLoginSuccess 0, so the caller learns the login worked. Any other
					// value stays on this screen.
					if(onSuccess == 1) {
						Intent i = new Intent();
						setResult(Activity.RESULT_OK, i);
						Intent intent = new Intent(HomeActivity.this, UrlDisplayActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						HomeActivity.this.finish();
					}else if(onSuccess == 2){						
						Intent i = new Intent();
						i.putExtra("isLoginSuccess", 0);
						setResult(Activity.RESULT_OK, i);
						HomeActivity.this.finish();
					}else if(onSuccess == 3){
						Intent i = new Intent();
						i.putExtra("isLoginSuccess", 0);
						setResult(Activity.RESULT_OK, i);
						HomeActivity.this.finish();
					}
				} else {
					ResponseBody errorBody = response.errorBody();
					try {
						JSONObject jObject;
						jObject = new JSONObject(errorBody.string());
						// A body without an "error" string throws here and ends in the catch,
						// which shows the connection toast.
						String error = (String) jObject.get("error");
						int status = 0;
						if (!jObject.isNull("status"))
							status = (int) jObject.get("status");
						// For example, {"error":"invalid_grant"} or a status of 400 or 401 reads
						// as wrong credentials, while a status of 500 gets the connection message.
						if (error.contains("invalid_grant") || status == 401 || status==400) {
							showToast(R.string.invalid_usename,Toast.LENGTH_SHORT);
						} else {
							showToast(R.string.connect_error_ps,Toast.LENGTH_LONG);
						}
					} catch (Exception e) {
						showToast(R.string.connect_error_ps,Toast.LENGTH_LONG);
					}
					// Every rejected grant clears the stored preferences and rebuilds the form.
					// The form is still prefilled from the in-memory userName.
					ArticleUtils.clearAllPreferences(HomeActivity.this);
					showLoginScreen();
				}
				progressDialog.dismiss();
			}

			@Override
			public void onFailure(Throwable t) {
				// Transport failures leave the stored credentials and the current layout
				// untouched.
				showToast(R.string.connect_error_ps,Toast.LENGTH_LONG);
				progressDialog.dismiss();
			}
		};

		// The empty-string default keeps a missing password from being sent as null.
		ApiClientFactory.createAuthApi().login(SessionManager.basicAuthHeader(HomeActivity.this), "YOUR_CLIENT_ID", "all", "password", username, pass == null ? "" : pass)
				.enqueue(tokenCallback);
	}

	/**
	 * Checks whether the network connectivity is available or not.
	 * 
	 * @return <li>true if mobile/wifi network is available and <br>
	 *         <li>false if mobile/wifi network not available
	 */
	private boolean isNetworkAvailable() {
		return ArticleUtils.isNetworkAvailable(getApplicationContext());
	}

	/**
	 * Called after the simple login or register button click. It verifies the
	 * received json for any errors in login process, stores user credentials
	 * and starts UrlDisplayActivity if necessary.
	 * 
	 * @see #handler
	 */
	private void handleLoginMessage(final Bundle bundle, final int onSuccess) {
		try {
			// The bundle's "text" must hold a JSON object with an integer yFailed. Bad JSON or a
			// missing key ends in the empty catch and leaves the screen as it is.
			JSONObject jsonObject = (JSONObject) new JSONTokener(bundle
					.getString("text")).nextValue();
			int failed = (Integer) jsonObject.get("yFailed");
			if (failed == 0) {
				// When authstored is false, the user name, the encrypted password and the
				// response's uid are written to "authe".
				if (!bundle.getBoolean("authstored")) {
					// Stored username and password in shared preference
					SharedPreferences sharedPref = getSharedPreferences("authe",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("uName", bundle.getString("uName"));
					editor.putString("pWord", SessionManager.encryptToken(bundle.getString("pWord")));
					editor.putString("uid", (String) jsonObject.get("uid"));
					editor.commit();
				}
				
				// Same mode meanings as in login; an unknown mode returns without finishing.
				if (onSuccess == 1) {
					Intent intent = new Intent();
					setResult(Activity.RESULT_OK, intent);
					intent = new Intent(HomeActivity.this, UrlDisplayActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.startActivity(intent);
				}else if (onSuccess==2){					
					Intent i = new Intent();
					i.putExtra("isLoginSuccess", 0);
					setResult(Activity.RESULT_OK, i);
				}else if (onSuccess==3){
					Intent i = new Intent();
					i.putExtra("isLoginSuccess", 0);
					setResult(Activity.RESULT_OK, i);
				}else{
					return;
				}
				this.finish();
				return;
			}
			
			// Remember the failure code and show the login form again
			failedCount = failed;
			// Any non-zero yFailed rebuilds the form. Its button calls login directly in mode 1,
			// bypassing attemptLogin's empty-name and network checks.
			setContentView(R.layout.main);
			setupLayout();
			loginButton = (Button) findViewById(R.id.loginButton);
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText userNameEditText = (EditText) findViewById(R.id.userNameText);
					EditText pwdEditText = (EditText) findViewById(R.id.pwdText);

					login(userNameEditText.getText().toString(), pwdEditText.getText().toString(), 1);
				}
			});
		} catch (JSONException exception) {

		}
	}

	/**
	 * This method will be called during simple login to check whether the user name
	 * is entered and the network is available before starting the login process.
	 */
	private void attemptLogin(int onSuccess) {
		EditText userNameEditText = (EditText) findViewById(R.id.userNameText);
		EditText pwdEditText = (EditText) findViewById(R.id.pwdText);
		// A null field means the form layout is not shown, so the click does nothing.
		if (null != userNameEditText) {
			String uName = userNameEditText.getText().toString();
			if (!StringUtils.isEmpty(uName)) {
				// Kept so that a form rebuilt after a rejected attempt is prefilled with this
				// name.
				userName = uName;
				if (isNetworkAvailable()) {
					login(userNameEditText.getText().toString(), pwdEditText.getText().toString(), onSuccess);
				} else {
					showToast(R.string.internet_problem,Toast.LENGTH_SHORT);
				}
			} else {
				showToast(R.string.empty_usename,Toast.LENGTH_SHORT);
			}
		}
	}


	/**
	 * Obtains the application's app tracker.
	 * @param screenName <code>String</code> name of the screen (not used).
	 */
	private void trackScreen(final String screenName) {
		((CyraTixApplication) getApplication()).getTracker(CyraTixApplication.TrackerId.APP_TRACKER);
	}

	/**
	 * Sets the text value and link movement for the forgot password link.
	 */
	private void setupForgotPasswordLink() {
		TextView linkView = (TextView) findViewById(R.id.forgot_password);
		if (null != linkView) {
			linkView.setMovementMethod(LinkMovementMethod.getInstance());
			linkView.setText(Html.fromHtml(getString(R.string.login_forgot)));
		}
	}

	/**
	 * Extra layout setup; currently does nothing.
	 */
	private void setupLayout(){

	}
	/**
	 * Shows the toast message.
	 * @param msgId <code>int</code> id of the message. 
	 * @param toastDuration <code>int</code> duration of the Toast message.
	 */
	private void showToast(final int msgId, int toastDuration) {
		Toast toast = Toast.makeText(HomeActivity.this, getResources()
				.getString(msgId), toastDuration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Hides the soft keyboard when a touch lands outside the focused text field.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		View v = getCurrentFocus();
		// Only up and move events while an EditText has focus are checked; editors whose class
		// belongs to android.webkit are skipped.
		if (null != v && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE)
				&& v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
			int scrcoords[] = new int[2];
			v.getLocationOnScreen(scrcoords);
			// Maps the raw screen point into the field's parent coordinates. For a field with left
			// 20 at screen x 50, a raw x of 40 gives 40 + 20 - 50 = 10. That is left of 20, so the
			// keyboard is hidden.
			float x = ev.getRawX() + v.getLeft() - scrcoords[0];
			float y = ev.getRawY() + v.getTop() - scrcoords[1];
			if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
				((InputMethodManager) HomeActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(HomeActivity.this.getWindow().getDecorView().getApplicationWindowToken
						(), 0);
		}
		// The event is always passed on, so hiding the keyboard never consumes a touch.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Sets up the simple login UI, the e-mail suggestions and the click listener for simple login button.
	 */
	@SuppressWarnings("unchecked")
	public void setupLoginForm(final int onSuccess) {
		// Any exception while prefilling or loading suggestions is swallowed, so the login button
		// below is still wired.
		try {
			AutoCompleteTextView editText = (AutoCompleteTextView) findViewById(R.id.userNameText);
			if(!StringUtils.isEmpty(userName))
			    editText.setText(userName);
			AccountManager accountManager = AccountManager.get(this);
			Account[] accounts = accountManager.getAccounts();
			if (null != accounts && accounts.length > 0) {
				@SuppressWarnings("rawtypes")
				Set emailSet = new HashSet();
				for (Account account : accounts) {
					if (emailPattern.matcher(account.name).matches()) {
						emailSet.add(account.name);
					}
				}

				ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(emailSet));
				editText.setAdapter(adapter);
			}
		}
		catch (Exception e) {

		}

		loginButton = (Button) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onSuccess is captured, so a form built for mode 3 keeps returning a result
				// instead of opening UrlDisplayActivity.
				attemptLogin(onSuccess);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 2 with isRegisterSuccess 0 is passed up as a login success. A missing extra
		// defaults to 1 and is ignored.
		if(requestCode==2&&resultCode==RESULT_OK){
			if(data.getIntExtra("isRegisterSuccess", 1)==0){				
				Intent passResult = new Intent();
				passResult.putExtra("isLoginSuccess", 0);
				setResult(Activity.RESULT_OK, passResult);
				finish();				
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.title_login);
		actionBar.setElevation(3);

		SharedPreferences sharedPref = getSharedPreferences("authe", Context.MODE_PRIVATE);
		// userName is null when nothing is stored, and that null sends onCreate to the form
		// instead of a silent login.
		userName = sharedPref.getString("uName", null);
		String pWord= sharedPref.getString("pWord", "");
		// A password an earlier version stored in plain text is taken as it is.
		pWord = StringUtils.defaultIfEmpty(SessionManager.decryptToken(pWord), pWord);
		
		// Extras choose the mode. "refresh" logs in again with the stored credentials in mode 2
		// without any layout. "saveURLLogin" shows the form in mode 3. Any other extras show the
		// ordinary form.
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			if (bundle.getBoolean("refresh")) {
				login(userName, pWord, 2);
			} else if(bundle.getBoolean("saveURLLogin")) {
				setContentView(R.layout.main);
				setupLoginForm(3);
			}else{
				bundle.getBoolean("register", false);
				showLoginScreen();
			}
		}else{
			// Without extras, a cached psjson response skips login entirely and opens
			// UrlDisplayActivity with folder "1" and customCall set.
			SharedPreferences pref = getSharedPreferences("response", MODE_PRIVATE);
			String response = pref.getString("psjson", null);
			if(response != null){
				Intent i = new Intent();
				setResult(Activity.RESULT_OK, i);
				i = new Intent(HomeActivity.this, UrlDisplayActivity.class);
				i.putExtra("folderId", "1");
				i.putExtra("customCall", true);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.startActivity(i);
				this.finish();
			}else if (userName != null) {
				// A stored user name triggers a silent mode 1 login; the form is built only if
				// that grant is rejected.
				login(userName, pWord,1);
			} else {
				showLoginScreen();
			}
		}

		// Runs on every path. When no layout has been set, the link view is not found and the call
		// does nothing.
		setupForgotPasswordLink();
		trackScreen(screenName);
	}

	@Override
	protected void onDestroy() {
		// A login still running keeps its progress dialog; its window goes with this activity.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent upIntent = NavUtils.getParentActivityIntent(HomeActivity.this);
			// CLEAR_TOP with SINGLE_TOP lets an existing parent instance be reused rather than
			// stacked again.
			upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			NavUtils.navigateUpTo(HomeActivity.this, upIntent);
			break;
		default:
			break;
		}
		// Every item returns true, consuming it even when it is not handled.
		return true;
	}
	
	/**
	 * Method to open the Register activity.
	 * @param view the clicked view.
	 */
	public void openRegister(final View view){
		// Started with startActivity and followed by finish, so the registration screen sends no
		// result back to this activity.
		Intent intent = new Intent(this, RegisterActivity.class);
		this.startActivity(intent);
		HomeActivity.this.finish();
	}
	
	/**
	 * Used by onCreate and after a rejected grant; it always builds the form in mode 1.
	 */
	protected void showLoginScreen(){
		setContentView(R.layout.main);
		setupLayout();
		setupLoginForm(1);
		setupForgotPasswordLink();
	}
}
