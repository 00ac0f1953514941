/*
 * Drives the login, sign-up, token-refresh and logout screens under Robolectric against local
 * servers that every test starts in setUp and stops in tearDown. Login, sign-up and refresh are
 * followed until they throw from SessionManager.decryptSecret. Each test then checks that
 * servers.received holds no request that should have followed, and that the stored preferences
 * kept their earlier values. Logout is followed end to end, from the settings preference through
 * the confirmation dialog to the intro screen. It is checked by the files and preferences it has
 * to empty.
 */
package com.cyratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyratix.intro.CyraTixIntro;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import account.AuthResponse;
import api.SessionManager;
import app.storage.StorageFiles;
import standin.ApiStandIn;
import standin.StandInServers;
import testsupport.AppFlow;
import testsupport.Session;

/**
 * Login, sign-up, token refresh and logout. Login, sign-up and refresh stop at the hidden OAuth
 * client secret (SessionManager.decryptSecret throws for this package): the tests check the path up
 * to that call and that nothing was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Cached list JSON with one folder and one page, id "101", stored under "psjson" in the
     * "response" preferences so the main list has a page to show; the logout test also saves a
     * file in that page's directory.
     */
    static final String CACHED_LIST = "{\"userId\":\"1\",\"folders\":{\"1\":\"Read Later\"},\"userurls\":{\"1\":[{\"urlId\":\"101\","
            + "\"url\":\"https://news.example.com/a\",\"urlTitle\":\"Cached page\",\"dateTime\":\"\","
            + "\"pimage\":\"0\",\"author\":\"\",\"readTime\":\"3:00\",\"category\":\"News\",\"read\":0}]},"
            + "\"highlights\":[{}],\"notes\":{}}";

    /**
     * Same application context the built activities use, so preferences written or read here are
     * the app's own.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * received collects request lines such as "POST /api/oauth/token", which the tests search to
     * prove a call did or did not leave the app.
     */
    private final StandInServers servers = new StandInServers();

    @Before
    public void setUp() throws Exception {
        // Storage reported as mounted, because the logout test creates its saved page file under
        // StorageFiles.getStorageLocation.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        servers.start();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /**
     * Passes only when the action throws a RuntimeException whose stack went through
     * decryptSecret. An action that returns normally fails the test, and a RuntimeException thrown
     * elsewhere fails inside assertStoppedAtHiddenSecret. Errors are not caught and propagate
     * unchanged.
     */
    static void assertStopsAtHiddenSecret(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            assertStoppedAtHiddenSecret(e);
            return;
        }
        fail("expected the request to stop at SessionManager.decryptSecret");
    }

    static void assertStoppedAtHiddenSecret(Throwable e) {
        // Searches the whole cause chain as well as the top exception, because the decryptSecret
        // frame may sit in a cause that other code wrapped. Only the class and method names are
        // compared, so any overload of decryptSecret matches.
        for (Throwable t = e; t != null; t = t.getCause()) {
            for (StackTraceElement frame : t.getStackTrace()) {
                if (frame.getClassName().equals(SessionManager.class.getName()) && frame.getMethodName().equals("decryptSecret")) {
                    return;
                }
            }
        }
        // The exception is attached as the cause so the failure report shows where the flow really
        // stopped.
        throw new AssertionError("not stopped at decryptSecret", e);
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the argument.
     * Buttons match too, since they are TextViews. Returns null when no view matches.
     */
    static View viewWithText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void clickText(Activity activity, int textId) {
        // Resolves the string resource through the activity and clicks the view that shows it; a
        // missing view ends in a NullPointerException.
        viewWithText(activity.getWindow().getDecorView(), activity.getString(textId)).performClick();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The main looper is idled first so a toast posted by the click is shown before it is read;
     * the result is null if no toast appeared.
     */
    private String toast() {
        AppFlow.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loginFormSuggestsDeviceEmailsChecksTheNameAndStopsAtTheHiddenSecret() {
        // The two accounts differ in type and form, and a count of 1 shows that only the
        // com.google address is offered as a suggestion.
        AccountManager accounts = AccountManager.get(context);
        shadowOf(accounts).addAccount(new Account("ann@example.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("Ann's phone", "com.example.sync"));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListAdapter suggestions = ((AutoCompleteTextView) home.findViewById(R.id.userNameText)).getAdapter();
        assertEquals(1, suggestions.getCount());
        assertEquals("ann@example.com", suggestions.getItem(0));

        // With both fields empty, the user-name check must fire first.
        home.findViewById(R.id.loginButton).performClick();
        assertEquals(home.getString(R.string.empty_usename), toast());

        // The user is registered so the credentials would be accepted; an empty received list then
        // shows the request never left, rather than being refused.
        servers.api.addUser(Session.EMAIL, Session.PASSWORD);
        type(home, R.id.userNameText, Session.EMAIL);
        type(home, R.id.pwdText, Session.PASSWORD);
        assertStopsAtHiddenSecret(() -> home.findViewById(R.id.loginButton).performClick());
        // The dialog opened by the click is still showing after the throw.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Background work gets 300 ms so that a request sent late would still show up in received.
        AppFlow.settle(300);
        assertTrue(servers.received.isEmpty());
        assertNull(context.getSharedPreferences("authe", Context.MODE_PRIVATE).getString("accessToken", null));
        // A refusal (invalid_grant) would show invalid_usename, but no request leaves before the secret.
    }

    @Test
    public void aStoredUserIsLoggedInSilentlyUpToTheHiddenSecret() {
        // A login stores the password with the token cipher, which the secret's decryption makes first.
        SessionManager.decryptToken("");
        // Stored uName and pWord make HomeActivity start a login as soon as it is created, so
        // building the activity is the whole action.
        context.getSharedPreferences("authe", Context.MODE_PRIVATE).edit()
                .putString("uName", Session.EMAIL).putString("pWord", SessionManager.encryptToken(Session.PASSWORD)).commit();
        assertStopsAtHiddenSecret(() -> Robolectric.buildActivity(HomeActivity.class).setup());
        // A password an earlier version stored in plain text starts the same login.
        context.getSharedPreferences("authe", Context.MODE_PRIVATE).edit().putString("pWord", Session.PASSWORD).commit();
        assertStopsAtHiddenSecret(() -> Robolectric.buildActivity(HomeActivity.class).setup());
        AppFlow.settle(300);
        assertTrue(servers.received.isEmpty());
    }

    @Test
    public void upOnTheLoginFormGoesToTheMainList() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The Up item is consumed, and the manifest parent resolves to the main list screen.
        assertTrue(home.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home)));
        assertEquals(UrlDisplayActivity.class.getName(),
                androidx.core.app.NavUtils.getParentActivityIntent(home).getComponent().getClassName());
    }

    @Test
    public void signUpChecksItsFieldsStopsAtTheHiddenSecretAndGoesBackToLogin() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        clickText(home, R.string.login_open_register);
        RegisterActivity register = AppFlow.next(home, RegisterActivity.class);
        View submit = register.findViewById(R.id.registerSubmit);

        // The fields are filled one at a time, so each submit fails on the next rule in order:
        // first name, email present, email form, password present, password length. "ann@example"
        // gives usename_min_limit. "abcd" (4 characters) fails the length rule while "abcdef" (6)
        // passes, so the minimum is 5 or 6.
        submit.performClick();
        assertEquals(register.getString(R.string.empty_firstname), toast());
        type(register, R.id.regFirstNameText, "Ann");
        // The email field is cleared explicitly so an empty address is the only thing that fails.
        type(register, R.id.regUserNameText, "");
        submit.performClick();
        assertEquals(register.getString(R.string.empty_email), toast());
        type(register, R.id.regUserNameText, "ann@example");
        submit.performClick();
        assertEquals(register.getString(R.string.usename_min_limit), toast());
        type(register, R.id.regUserNameText, "ann@example.com");
        submit.performClick();
        assertEquals(register.getString(R.string.empty_password), toast());
        type(register, R.id.regPwdText, "abcd");
        submit.performClick();
        assertEquals(register.getString(R.string.password_min_limit), toast());

        type(register, R.id.regPwdText, "abcdef");
        assertStopsAtHiddenSecret(submit::performClick);
        AppFlow.settle(300);
        assertTrue(servers.received.isEmpty());
        // No account was created on the server.
        assertNull(servers.api.user("ann@example.com"));

        clickText(register, R.string.register_back_to_login);
        HomeActivity login = AppFlow.next(register, HomeActivity.class);
        // Back-to-login reopens HomeActivity with its login form visible.
        assertTrue(login.findViewById(R.id.loginButton).isShown());
    }

    @Test
    public void a401AsksForARefreshThatStopsAtTheHiddenSecret() throws Exception {
        // Signs in, then saves the same token set with the access token replaced by
        // "expired-token". The refresh token stays stored, so the list's first call is refused and
        // the app's TokenAuthenticator runs.
        ApiStandIn.User user = Session.signIn(context, servers.api);
        AuthResponse stale = new Gson().fromJson(servers.api.issueTokens(user), AuthResponse.class);
        com.google.gson.JsonObject expired = new Gson().toJsonTree(stale).getAsJsonObject();
        expired.addProperty("access_token", "expired-token");
        SessionManager.saveTokens(context, new Gson().fromJson(expired, AuthResponse.class));
        // Kept so the test can later show that the failed refresh left the stored refresh token
        // unchanged.
        String storedRefresh = context.getSharedPreferences("authe", Context.MODE_PRIVATE).getString("refreshToken", null);
        context.getSharedPreferences("response", Context.MODE_PRIVATE).edit().putString("psjson", CACHED_LIST).commit();

        // The refresh runs on a worker thread, so its exception goes to the default uncaught
        // handler instead of the test. The list is filled there and read here, which is why adding
        // to it is synchronized.
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            synchronized (uncaught) {
                uncaught.add(e);
            }
        });
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            UrlDisplayActivity list = AppFlow.next(home, UrlDisplayActivity.class);
            // Polls up to 100 × 50 ms, about 5 seconds, and stops at the first collected
            // exception.
            for (int i = 0; i < 100 && uncaught.isEmpty(); i++) {
                AppFlow.settle(50);
            }
            assertFalse(uncaught.isEmpty());
            assertStoppedAtHiddenSecret(uncaught.get(0));
            // A frame from TokenAuthenticator.authenticate ties the stop to the 401 path rather
            // than to a login.
            assertTrue(java.util.Arrays.toString(uncaught.get(0).getStackTrace()).contains("TokenAuthenticator.authenticate"));
            // The list did reach the server, since that call produced the 401, but no token POST
            // followed it.
            assertFalse(servers.received.isEmpty());
            assertFalse(servers.received.contains("POST /api/oauth/token"));
            assertEquals(storedRefresh, context.getSharedPreferences("authe", Context.MODE_PRIVATE).getString("refreshToken", null));
            // The list screen survives the failed refresh.
            assertFalse(list.isFinishing());
        } finally {
            // Restored in finally so later tests get the previous handler even when an assertion
            // fails.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void logoutFromSettingsDeletesArticlesClearsPreferencesAndOpensTheIntro() throws Exception {
        // Seeds everything logout must erase: the session, the cached list, the downloaded-page
        // record and a saved file 1011.html in page 101's directory.
        Session.signIn(context, servers.api);
        context.getSharedPreferences("response", Context.MODE_PRIVATE).edit().putString("psjson", CACHED_LIST).commit();
        context.getSharedPreferences("downloadedurlprefs", Context.MODE_PRIVATE).edit()
                .putString("downloadedurls", "{\"downloadedurls\":[{\"urlid\":\"101\"}]}").commit();
        File saved = new File(StorageFiles.getOrCreateDir("101", StorageFiles.getStorageLocation(context), context), "1011.html");
        assertTrue(saved.createNewFile());

        SettingsActivity settings = SettingsJobsTest.openSettings();
        ListView prefs = settings.findViewById(android.R.id.list);
        SettingsJobsTest.clickPreference(prefs, "app_logout");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout finishes the settings screen after background work, so the test waits up to about
        // 5 seconds for that.
        for (int i = 0; i < 100 && !settings.isFinishing(); i++) {
            AppFlow.settle(50);
        }

        CyraTixIntro intro = AppFlow.next(settings, CyraTixIntro.class);
        assertNotNull(intro);
        assertTrue(settings.isFinishing());
        assertEquals(context.getString(R.string.message_loggedout), ShadowToast.getTextOfLatestToast());
        // The saved page file is deleted and all three preference files are emptied.
        assertFalse(saved.exists());
        assertTrue(context.getSharedPreferences("authe", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(context.getSharedPreferences("response", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(context.getSharedPreferences("downloadedurlprefs", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
