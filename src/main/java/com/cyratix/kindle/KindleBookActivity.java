/*
 * Screen where the user edits a title and sends a set of article URLs to the stored address list,
 * which holds one or more comma-separated addresses. onCreate picks the theme from the night-mode
 * setting, then fills the title field from the extras. When the "multi" extra is true, a
 * date-based title is used instead. The send action URL-encodes the title. With a network it calls
 * the content API through sendToKindle; offline it queues the same arguments through
 * ArticleUtils.queueSendToKindleSync. Either way the screen then closes. With no stored address, a
 * Snackbar links to KindleSetupActivity and the screen stays open.
 */
package com.cyratix.kindle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.cyratix.ArticleUtils;
import com.cyratix.R;

import org.apache.commons.lang3.StringUtils;

import api.ApiClientFactory;
import api.ApiResponse;
import api.SessionManager;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class KindleBookActivity extends AppCompatActivity {

  /**
   * Set once in onCreate from the night-mode setting; it chooses which close icon the action bar
   * shows.
   */
  boolean darkTheme = false;

  
  /**
   * Sends the request asynchronously, and the user learns the outcome only through a toast. The
   * call is enqueued just before the screen closes, so the toast uses the application context
   * rather than this screen.
   */
  private void sendToKindle(List<String> urls, List<String> emails, String title,
      String times) {


    Call<ApiResponse> call = ApiClientFactory.createContentApi(this).sendToKindle(
        SessionManager.getAuthorizationHeader(this), urls, emails, title, times,
        Locale.getDefault().toString());

    call.enqueue(new Callback<ApiResponse>() {

      @Override
      public void onResponse(Response<ApiResponse> response, Retrofit retrofit) {
        // A response with no parsed body is treated as a failure, so the user sees the failure
        // toast instead of a success message.
        if (response.body() == null) {
          onFailure(null);
          return;
        }
        final String message;
        // The captured urls list picks the wording: three URLs give the plural success message, a
        // single URL gives the singular one.
        if (urls.size() > 1) {
          message = getString(R.string.kindle_book_send_success_multi);
        } else {
          message = getString(R.string.kindle_book_send_success_single);
        }

        Context c = KindleBookActivity.this.getApplicationContext();

        Toast toast = Toast.makeText(c, message, Toast.LENGTH_LONG);
        toast.show();

      }

      @Override
      public void onFailure(Throwable t) {
        Context c = KindleBookActivity.this.getApplicationContext();

        Toast toast =
            Toast.makeText(c, getString(R.string.kindle_book_send_failed), Toast.LENGTH_LONG);
        toast.show();

      }

    });

  }

  public boolean isNetworkAvailable() {
    return ArticleUtils.isNetworkAvailable(getApplicationContext());
  }


  

  @Override
  protected void onCreate(Bundle savedInstanceState) {


    // The theme must be set before super.onCreate and setContentView so the inflated views use it;
    // no stored night-mode JSON means the light theme.
    if (ArticleUtils.getNightModeJson(getApplicationContext(), MODE_PRIVATE) == null) {
      darkTheme = false;
      this.setTheme(R.style.Theme_Ps_Light);
    } else {
      darkTheme = true;
      this.setTheme(R.style.Theme_Ps_dark);
    }

    super.onCreate(savedInstanceState);


    setContentView(R.layout.activity_kindle_book);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeAsUpIndicator(
          darkTheme ? R.drawable.ic_action_note_close_dark : R.drawable.ic_action_note_close);
      actionBar.setElevation(2);
    }
    Intent i = getIntent();

    Bundle extras = i.getExtras();

    // The launching intent must carry extras; a missing "multi" reads as false.
    boolean multi = extras.getBoolean("multi");
    String title = extras.getString("title");

    // For several articles the passed title is discarded in favour of ArticleUtils.buildDateTitle.
    if (multi == true) {
      title = ArticleUtils.buildDateTitle();
    }

    EditText titleTxt = (EditText) findViewById(R.id.kindlebook_title);
    if (!StringUtils.isEmpty(title)){
      titleTxt.append(title);
    }
    
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.kindlebook_activity_actions, menu);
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
      case R.id.ic_action_kindlebook_send:
        EditText title = (EditText) findViewById(R.id.kindlebook_title);
        String titleVal = title.getText().toString();

        // The stored value may list several addresses separated by commas; it is split on commas
        // before sending.
        String email = ArticleUtils.getKindleEmail(this);
        if (StringUtils.isEmpty(email)) {
          this.getWindow().setSoftInputMode(
              WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
          final Snackbar snackbar =
              Snackbar.make(findViewById(R.id.kindleBookView),
                  getString(R.string.enter_kindle_email_prompt), Snackbar.LENGTH_LONG);
          // The action opens the setup screen, and returning true here keeps this screen open so
          // the user can send afterwards.
          snackbar.setAction(getString(R.string.open_prompt), new View.OnClickListener() {

            @Override
            public void onClick(View view) {
              Intent kindleIntent = new Intent(KindleBookActivity.this, KindleSetupActivity.class);
              startActivity(kindleIntent);
            }

          });
          snackbar.show();
          return true;

        } else {
          Intent i = getIntent();

          Bundle extras = i.getExtras();
          // Arrays.asList needs a non-null array, so the launching intent must supply "urls".
          String[] urlsStr = extras.getStringArray("urls");
          // The reading time comes as a String; an absent or null extra is sent as "".
          String times = extras.getString("time");


          try {
            // A title such as "My Book" becomes "My+Book"; if encoding throws, the title is sent
            // as typed.
            titleVal = URLEncoder.encode(titleVal, "UTF-8");
          } catch (Exception e) {
          }

          if (isNetworkAvailable()) {
            sendToKindle(Arrays.asList(urlsStr), Arrays.asList(email.split(",")), titleVal,
                times != null ? String.valueOf(times) : "");
          } else {
            ArticleUtils.queueSendToKindleSync(Arrays.asList(urlsStr), Arrays.asList(email.split(",")), titleVal,
                times != null ? String.valueOf(times) : "", this);
          }

        }
        // Reached after either send path, so the screen closes before the asynchronous response
        // arrives.
        super.onBackPressed();
        break;


      default:
        break;
    }
    return true;
  }

}
