/*
 * Screen for entering, validating and storing the comma-separated address list. onCreate shows the
 * locally stored value and, when online, fetchKindleEmail asks the server for its copy, which may
 * replace the local one. Saving a changed value validates each address and stores the list through
 * ArticleUtils.saveKindleEmail. It then sends the list with saveKindleEmailRemote or, when offline
 * or when that call fails, appends an "addkindleemail" task to the "syncJobJson" string in the
 * "syncPreferences" preferences. fetchKindleEmail reads the same queue, so a pending local change
 * is not overwritten by the server's value.
 */
package com.cyratix.kindle;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.cyratix.ArticleUtils;
import com.cyratix.R;

import org.apache.commons.lang3.StringUtils;

import api.ApiClientFactory;
import api.ApiResponse;
import api.SessionManager;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class KindleSetupActivity extends AppCompatActivity {

  boolean darkTheme = false;

  /**
   * Appends one task to the queued sync job. With nothing stored it starts from an object whose
   * "syncTasks" is an empty array, so the result holds a single task with operation
   * "addkindleemail", the given email and times "0". Any exception, such as unparsable stored
   * JSON, leaves the stored queue as it was.
   */
  private void saveSyncJob(String emailStr) {
    SharedPreferences settings = getSharedPreferences("syncPreferences", Context.MODE_PRIVATE);
    String syncJobJsonStr = settings.getString("syncJobJson", null);
    JSONObject syncJobJson;
    try {
      if (syncJobJsonStr == null) {
        syncJobJson = new JSONObject();
        syncJobJson.put("syncTasks", new JSONArray());
      } else {
        syncJobJson = new JSONObject(syncJobJsonStr);
      }
      // The cast expects "syncTasks" to be an array; any other stored shape throws and nothing is
      // written.
      JSONArray syncTasks = (JSONArray) syncJobJson.get("syncTasks");
      JSONObject task = new JSONObject();
      task.put("operation", "addkindleemail");
      task.put("email", emailStr);
      task.put("times", "0");
      syncTasks.put(task);

      syncJobJson.put("syncTasks", syncTasks);

      SharedPreferences.Editor edit = settings.edit();
      edit.putString("syncJobJson", syncJobJson.toString());
      // commit writes synchronously, so the task is stored before this method returns.
      edit.commit();
    } catch (Exception e) {
    }
  }

  private boolean isNetworkAvailable() {
    return ArticleUtils.isNetworkAvailable(getApplicationContext());
  }


  private boolean isValidEmail(CharSequence target) {
    return Patterns.EMAIL_ADDRESS.matcher(target).matches();
  }


  /**
   * kindleEmail is the locally stored address. A server address replaces the field and the local
   * copy only when it differs and no changed address waits in the sync queue. This comparison is
   * case-sensitive, while the save path ignores case. A failed call leaves the local value as it is.
   */
  private void fetchKindleEmail(final String kindleEmail) {

    Call<ApiResponse> call =
        ApiClientFactory.createContentApi(this).getKindleEmail(SessionManager.getAuthorizationHeader(this));

    call.enqueue(new Callback<ApiResponse>() {

      @Override
      public void onResponse(Response<ApiResponse> response, Retrofit retrofit) {
        ApiResponse apiResponse = response.body();
        if (apiResponse != null) {
          // The server returns the address in the response's subject code field.
          String email = apiResponse.getSubjectCode();
          // The queue check is a plain substring test on the stored JSON, so any pending
          // "addkindleemail" task blocks the update, whatever address it holds. An absent queue
          // reads as "" and blocks nothing.
          if (!StringUtils.isEmpty(email) && !email.equals(kindleEmail) && !getSharedPreferences("syncPreferences",
              Context.MODE_PRIVATE).getString("syncJobJson", "").contains("\"addkindleemail\"")) {
            EditText emailTxt = (EditText) findViewById(R.id.input_email);

            emailTxt.setText(email);
            ArticleUtils.saveKindleEmail(KindleSetupActivity.this, email);
          }
        }


      }


      @Override
      public void onFailure(Throwable t) {

      }

    });

  }

  /**
   * A failure or an answer without a body queues the address as a sync task, as offline.
   */
  private void saveKindleEmailRemote(String email) {

    Call<ApiResponse> call = ApiClientFactory.createContentApi(this).addKindleEmail(
        SessionManager.getAuthorizationHeader(this), email);

    call.enqueue(new Callback<ApiResponse>() {

      @Override
      public void onResponse(Response<ApiResponse> response, Retrofit retrofit) {
        // A response without a body is handled like a network failure, and the address is queued
        // for later sync.
        if (response.body() == null) {
          saveSyncJob(email);
        }
      }

      @Override
      public void onFailure(Throwable t) {
        saveSyncJob(email);
      }

    });

  }


  @Override
  public void onCreate(Bundle savedInstanceState) {



    // The theme is chosen before super.onCreate so the inflated layout uses it; no night-mode JSON
    // means the light theme.
    if (ArticleUtils.getNightModeJson(getApplicationContext(), MODE_PRIVATE) == null) {
      darkTheme = false;
      this.setTheme(R.style.Theme_Ps_Light);
    } else {
      darkTheme = true;
      this.setTheme(R.style.Theme_Ps_dark);
    }

    super.onCreate(savedInstanceState);

    setContentView(R.layout.kindle_setup);

    // In the light theme the scroll view also gets a white background.
    if (ArticleUtils.getNightModeJson(getApplicationContext(), MODE_PRIVATE) == null) {
      ((ScrollView) findViewById(R.id.kindle_setup_layout)).setBackgroundColor(
          KindleSetupActivity.this.getResources().getColor(R.color.fullwhite));

    }

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);

    // The soft keyboard starts hidden even though the screen holds an input field.
    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    actionBar.setElevation(2);

    TextView textView = (TextView) findViewById(R.id.cyratix_email);
    textView.setTypeface(null, Typeface.BOLD);


    // Setup clickable url
    TextView txt = (TextView) findViewById(R.id.appaddress_description);
    // The movement method makes the links in the HTML string clickable once Html.fromHtml turns
    // the markup into spans.
    txt.setMovementMethod(LinkMovementMethod.getInstance());
    txt.setText(Html.fromHtml(getString(R.string.kindlesetup_appaddress_description)));

    String email = ArticleUtils.getKindleEmail(this);
    if (!StringUtils.isEmpty(email)) {
      TextView emailTxt = (TextView) findViewById(R.id.input_email);
      emailTxt.setText(email);
    }

    if (isNetworkAvailable() == true) {
      // Passes the local value, which may be empty, for comparison with the server's copy; offline
      // no fetch happens and the local value stays.
      fetchKindleEmail(email);
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.kindlesetup_activity_actions, menu);
    super.onCreateOptionsMenu(menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    switch (itemId) {

      case android.R.id.home:
        super.onBackPressed();

        break;
      case R.id.ic_action_kindlesetup_save:
        EditText emailTxt = (EditText) findViewById(R.id.input_email);
        String email = emailTxt.getText().toString();

        View v = findViewById(R.id.kindle_setup_layout);
        // An empty field shows a message and keeps the screen open, with nothing saved.
        if (StringUtils.isEmpty(email)) {

          Snackbar.make(v, getString(R.string.kindle_empty_email), Snackbar.LENGTH_LONG).show();
          return true;
        } else {
          String oldEmail = ArticleUtils.getKindleEmail(this);
          if (StringUtils.isEmpty(oldEmail) || !oldEmail.equalsIgnoreCase(email)) {
            String[] emails = email.split(",");
            for (String singleEmail : emails) {
              // The first invalid entry aborts the whole save, with nothing stored or sent, and
              // the message names that entry.
              if (!isValidEmail(singleEmail)) {
                Snackbar
                    .make(v, String.format(getString(R.string.kindle_invalid_email), singleEmail),
                        Snackbar.LENGTH_LONG)
                    .show();
                return true;
              }
            }

            email = StringUtils.join(Arrays.asList(emails), ",");

            // The local copy is stored before any network step, so it survives a failed remote
            // call.
            ArticleUtils.saveKindleEmail(this, email);

            if (isNetworkAvailable() == false) {
              saveSyncJob(email);
            } else {
              saveKindleEmailRemote(email);
            }

          }

          // Closes after a successful save and also when the value was unchanged.
          super.onBackPressed();
        }
        break;


      default:
        break;
    }
    return true;
  }


}
