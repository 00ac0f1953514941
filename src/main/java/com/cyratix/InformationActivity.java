/*
 * Shows help in three swipeable pages (a computer tab, a phone tab and an FAQ) kept in step with
 * action-bar tabs. Selecting a tab moves the ViewPager, and swiping a page selects the matching
 * tab. The options menu adds a feedback dialog that posts the stored user name and the typed
 * message as a form on a background thread. The theme is chosen from the night-mode setting before
 * anything else is built.
 */
package com.cyratix;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import com.afollestad.materialdialogs.MaterialDialog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class provides information about the app.
 */
public class InformationActivity extends AppCompatActivity {

     ViewPager viewPager;

     InfoPagerAdapter pagerAdapter;
     ActionBar actionBar;
     /**
      * The order must match InfoPagerAdapter.getItem: index 0 is computer, 1 is phone and 2 is
      * FAQ.
      */
     private int[] tabTitles= {R.string.info_computertab,R.string.info_phonetab,R.string.info_faqtab};

    /**
     * <p>This opens the app url shown below the description.</p>
     * @param view -  View
     */
    public void onAppUrlClicked(final View view) {
        Uri uri = Uri.parse(getString(R.string.app_url));
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(goToMarket);
    }

     @Override
     protected void onCreate(Bundle savedInstanceState) {
          // The theme must be set before super.onCreate for it to apply. A null night-mode value
          // selects the light theme.
          setTheme((ArticleUtils.getNightModeJson(this.getApplicationContext(), MODE_PRIVATE)==null)?R.style.Theme_Ps_Light:R.style.Theme_Ps_dark);
          super.onCreate(savedInstanceState);
          actionBar = getSupportActionBar();
          actionBar.setDisplayHomeAsUpEnabled(true);
          actionBar.setTitle(R.string.text_help);
          
          Window window = this.getWindow();
          window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
          window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
          // Drawing system bar backgrounds and clearing translucency are both required for
          // setStatusBarColor to take effect.
          window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark_regular));

          actionBar.setElevation(3);
          setContentView(R.layout.information);
         viewPager = (ViewPager) findViewById(R.id.infoPager);
         pagerAdapter = new InfoPagerAdapter(getSupportFragmentManager());
         viewPager.setAdapter(pagerAdapter);
         // Tab navigation mode has to be on before tabs are added.
         actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
         ActionBar.TabListener tabListener = new ActionBar.TabListener() {
              @Override
              public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
              }
              @Override
              public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
              }
              @Override
              public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                   // show the page of the tab
                   viewPager.setCurrentItem(tab.getPosition());
              }
         };
         // Keeps the selected tab in step when the user swipes between pages.
         viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
              @Override
              public void onPageSelected(int position) {
                   actionBar.setSelectedNavigationItem(position);
              }
         });
         // Tabs are added in tabTitles order, so a tab's position equals its page index.
         for (int titleId : tabTitles) {
              actionBar.addTab(actionBar.newTab().setText(titleId)
                      .setTabListener(tabListener));
         }
     }

     @Override
     public boolean onCreateOptionsMenu(final Menu menu) {
          MenuInflater menuInflater = getMenuInflater();
          menuInflater.inflate(R.menu.help_activity_actions, menu);
          return super.onCreateOptionsMenu(menu);
     }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home acts as Back rather than navigating to a declared parent.
                super.onBackPressed();
                break;

            case R.id.ic_action_feedback:
                // Without a network the dialog is never built, and only a toast appears.
                if (ArticleUtils.isNetworkAvailable(this)) {
                    Dialog dialog = new MaterialDialog.Builder(this).title(R.string.feedback_title)
                        .customView(R.layout.feedback, true)
                        .negativeText(R.string.feedback_cancel)
                        .negativeColorRes(R.color.feedback_cancel_color)
                        .positiveText(R.string.feedback_send)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(final MaterialDialog dialog) {
                                EditText feedback = (EditText) dialog.getCustomView().findViewById(R.id.feedbackText);
                                // An empty message is dropped without sending anything or showing
                                // a toast.
                                if (feedback.getText() != null) {
                                    String message = feedback.getText().toString();
                                    if (!StringUtils.isEmpty(message)) {
                                        // The name is the login user name from "authe", or empty
                                        // when none is stored.
                                        String name = getSharedPreferences("authe", MODE_PRIVATE).getString("uName", "");

                                        final List<NameValuePair> formparams = new ArrayList<>();
                                        formparams.add(new BasicNameValuePair("cname", name));
                                        formparams.add(new BasicNameValuePair("cmessage", message));
                                        // Posted on a background thread and its outcome is never
                                        // checked, so the thank-you toast appears whether or not
                                        // the post succeeds.
                                        AsyncTask.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The target comes from a system property and falls
                                                // back to a built-in address when that property is
                                                // unset.
                                                ArticleUtils.postFormSecure(System.getProperty("cyratix.help.contact.url", "https://www.app-host.example/contact.do"), formparams);
                                            }
                                        });

                                        Toast.makeText(InformationActivity.this, "Thank you!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                            @Override
                            public void onNegative(final MaterialDialog dialog) {
                            }})
                        .build();
                    // Only the dialog buttons close it; touches outside do not.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else {
                    Toast.makeText(this, R.string.internet_problem, Toast.LENGTH_SHORT).show();
                }

                break;

            default:
                // Unhandled items go to the superclass; handled ones fall through to return true.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Renders the HTML "faq" string with clickable links.
     */
    public static class FaqFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.faq, container, false);

            TextView faq = (TextView) view.findViewById(R.id.faqtext);
            faq.setMovementMethod(LinkMovementMethod.getInstance());
            faq.setText(Html.fromHtml(getString(R.string.faq)));

            return view;
        }
    }

    public static class PhoneTabFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.phonetab, container, false);
        }
    }

    public static class ComputerTabFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.computertab, container, false);
        }
    }

    /**
     * getCount must stay equal to the number of tabs, or tab and page positions drift apart.
     */
    public class InfoPagerAdapter extends FragmentPagerAdapter {
         public InfoPagerAdapter(FragmentManager fm) {
              super(fm);
         }

         @Override
         public int getCount() {
              // Equals tabTitles.length. A larger count would reach the null default in getItem.
              return 3;
         }

         @Override
         public Fragment getItem(int index) {
              // Each call creates a new fragment; FragmentPagerAdapter calls this only for a page
              // that has no fragment kept yet.
              switch (index) {
                   case 0:
                        return new ComputerTabFragment();
                   case 1:
                        return new PhoneTabFragment();
                   case 2:
                        return new FaqFragment();
                   default:
                        return null;
              }
         }


    }

}
