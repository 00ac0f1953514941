/*
 * Robolectric tests of the premium flows: the premium screen, PremiumManager granting or revoking
 * premium from server and billing results, the upgrade prompt and the full-search gate. setUp
 * starts the servers and signs a user in; billing tests set a static test purchase on
 * BillingClient, which tearDown clears so it cannot reach a later test. Server results arrive only
 * as the looper is settled, so tests wait with settleUntil on a condition over servers.received,
 * servers.messages or PremiumManager.isPremium, and then assert that condition and its effects.
 */
package com.cyratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.cyratix.premium.PremiumActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import premium.PremiumManager;
import premium.UpgradeReason;
import standin.StandInServers;
import testsupport.AppFlow;
import testsupport.Session;

/** Jobs of the premium screen, PremiumManager and the premium gates, run against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PremiumJobsTest {

    private final StandInServers servers = new StandInServers();
    private Context context;

    @Before
    public void setUp() throws Exception {
        servers.start();
        context = RuntimeEnvironment.getApplication();
        Session.signIn(context, servers.api);
    }

    @After
    public void tearDown() {
        BillingClient.setTestPurchase(null);
        servers.stop();
    }

    private SharedPreferences authe() {
        return context.getSharedPreferences("authe", Context.MODE_PRIVATE);
    }

    /** The premium screen as the settings' Upgrade action opens it. */
    private PremiumActivity openPremiumFromSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_settings_upgrade));
        // AppFlow.next takes the PremiumActivity the settings screen started; the 300 ms settle
        // lets its opening work run before tests read its views.
        PremiumActivity premium = AppFlow.next(settings, PremiumActivity.class);
        AppFlow.settle(300);
        return premium;
    }

    /**
     * Depth-first search for the first TextView, in child order, whose whole text equals text;
     * returns null when none matches, so callers assert non-null before clicking.
     */
    static View findByText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String snackbarText(View root) {
        // Searches from the root view, so a snackbar anywhere in the window is found from any view
        // in it; null means no snackbar is showing.
        View text = root.getRootView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    /** A cached list of pages, so the launcher opens the main list. */
    static void cachePages(Context context, int count) {
        // Builds count unread pages with urlIds "10" followed by i, so count 2 gives "101" and
        // "102", all in folder "1".
        StringBuilder pages = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            pages.append(i > 1 ? "," : "").append("{\"urlId\":\"10").append(i)
                    .append("\",\"url\":\"https://news.example.com/").append(i)
                    .append("\",\"urlTitle\":\"Cached page ").append(i).append("\",\"dateTime\":\"\",")
                    .append("\"pimage\":\"0\",\"author\":\"\",\"readTime\":\"3:00\",\"category\":\"News\",\"read\":0}");
        }
        // commit writes synchronously, so the cache is in place before the launcher is built.
        context.getSharedPreferences("response", Context.MODE_PRIVATE).edit().putString("psjson",
                "{\"userId\":\"1\",\"folders\":{\"1\":\"Read Later\"},\"userurls\":{\"1\":[" + pages
                        + "]},\"highlights\":[{}],\"notes\":{}}").commit();
    }

    /**
     * Settles up to 100 rounds of 50 ms, stopping as soon as done holds; it never fails itself, so
     * each caller asserts the condition afterwards.
     */
    private void settleUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            AppFlow.settle(50);
        }
    }

    @Test
    public void premiumScreenShowsThePriceAndAnUnpaidBuyChangesNothing() {
        PremiumActivity premium = openPremiumFromSettings();
        Button buy = premium.findViewById(R.id.buyButton);
        // The button text is the premium_price string formatted with "$2.99".
        assertEquals(premium.getString(R.string.premium_price, "$2.99"), buy.getText().toString());
        // Opening the screen asks the server whether the user is premium.
        settleUntil(() -> servers.received.contains("POST /api/oauth/is_premium"));
        assertTrue(servers.received.contains("POST /api/oauth/is_premium"));

        // No test purchase is set, so buying shows the billing-unavailable snackbar and leaves
        // premium off and the buy button visible.
        buy.performClick();
        AppFlow.idle();
        assertEquals(premium.getString(R.string.premium_billing_unavailable), snackbarText(buy));
        assertFalse(PremiumManager.isPremium(context));
        assertEquals(View.VISIBLE, buy.getVisibility());
    }

    @Test
    public void aPurchaseIsAcknowledgedAndTheRefusedVerificationRevokesPremium() {
        // full_search starts on so the revoke can be seen turning it off.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("full_search", true).commit();
        Purchase purchase = new Purchase("com.cyratix.premium2", "token-1", "com.cyratix");
        BillingClient.setTestPurchase(purchase);
        PremiumActivity premium = openPremiumFromSettings();

        premium.findViewById(R.id.buyButton).performClick();
        // The wait ends when a message form reaches the servers, which happens only after the
        // verification is refused.
        settleUntil(() -> !servers.messages.isEmpty());

        assertTrue(purchase.isAcknowledged());
        assertTrue(servers.received.contains("POST /api/oauth/verifyAndroidPurchase"));
        assertFalse(PremiumManager.isPremium(context));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("full_search", true));
        // The message form carries the signed-in email as cname and a cmessage naming the
        // verification failure.
        Map<String, List<String>> form = servers.messages.get(0);
        assertEquals(Session.EMAIL, form.get("cname").get(0));
        assertTrue(form.get("cmessage").get(0).contains("Verification failed"));
        assertEquals(premium.getString(R.string.premium_purchase_verify_failed),
                snackbarText(premium.findViewById(R.id.buyButton)));
    }

    @Test
    public void thePremiumScreenRestoresPremiumFromTheServer() {
        // The server reports this user as premium, so the screen restores it without a purchase:
        // buy hidden, active text shown.
        servers.api.setPremium(Session.EMAIL, true);
        PremiumActivity premium = openPremiumFromSettings();
        settleUntil(() -> PremiumManager.isPremium(context));

        assertTrue(PremiumManager.isPremium(context));
        assertEquals(View.GONE, premium.findViewById(R.id.buyButton).getVisibility());
        assertEquals(View.VISIBLE, premium.findViewById(R.id.activeText).getVisibility());
    }

    @Test
    public void theListRevokesALocalFlagTheServerDoesNotConfirm() {
        // Premium is granted only locally; opening the main list through HomeActivity makes the
        // is_premium check, which the server does not confirm, so premium and full_search are both
        // turned off.
        PremiumManager.grantPremium(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("full_search", true).commit();
        cachePages(context, 1);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppFlow.next(home, UrlDisplayActivity.class);
        settleUntil(() -> !PremiumManager.isPremium(context));

        assertTrue(servers.received.contains("POST /api/oauth/is_premium"));
        assertFalse(PremiumManager.isPremium(context));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("full_search", true));
    }

    @Test
    public void theListGrantsPremiumForABillingPurchaseTheServerConfirms() {
        // With a billing purchase present and the server already reporting premium, the list
        // grants premium without posting the purchase for verification.
        BillingClient.setTestPurchase(new Purchase("com.cyratix.premium2", "token-2", "com.cyratix"));
        servers.api.setPremium(Session.EMAIL, true);
        cachePages(context, 1);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppFlow.next(home, UrlDisplayActivity.class);
        settleUntil(() -> PremiumManager.isPremium(context));

        assertTrue(PremiumManager.isPremium(context));
        assertFalse(servers.received.contains("POST /api/oauth/verifyAndroidPurchase"));
    }

    @Test
    public void theUpgradePromptNamesEachReasonAndItsButtonsOpenOrClose() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Rows are indexed by UpgradeReason.ordinal(), so their order must match the enum's
        // declaration and every value needs a row.
        int[][] texts = {
                {R.string.upgrade_popup_search_title, R.string.upgrade_popup_search_message},
                {R.string.upgrade_popup_playlist_title, R.string.upgrade_popup_playlist_message},
                {R.string.upgrade_popup_kindle_title, R.string.upgrade_popup_kindle_message},
                {R.string.upgrade_popup_offline_title, R.string.upgrade_popup_offline_message}};
        for (UpgradeReason reason : UpgradeReason.values()) {
            new PremiumManager().showUpgradePrompt(settings, reason);
            Dialog prompt = ShadowDialog.getLatestDialog();
            View root = prompt.getWindow().getDecorView();
            assertNotNull(findByText(root, settings.getString(texts[reason.ordinal()][0])));
            assertNotNull(findByText(root, settings.getString(texts[reason.ordinal()][1])));
            // Later closes each prompt without starting anything, which is checked once after the
            // loop.
            findByText(root, settings.getString(R.string.upgrade_prompt_later)).performClick();
            assertFalse(prompt.isShowing());
        }
        assertNull(shadowOf(settings).getNextStartedActivity());

        new PremiumManager().showUpgradePrompt(settings, UpgradeReason.KINDLE);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // Upgrade both dismisses the prompt and starts PremiumActivity.
        findByText(prompt.getWindow().getDecorView(), settings.getString(R.string.upgrade)).performClick();
        assertFalse(prompt.isShowing());
        assertEquals(PremiumActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fullSearchStaysAPremiumGate() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference fullSearch = SettingsActivity.fullSearchPreference;

        // The listener is called directly; for an unpaid user the change to true is refused and
        // the search upgrade prompt opens.
        assertFalse(fullSearch.getOnPreferenceChangeListener().onPreferenceChange(fullSearch, true));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertNotNull(findByText(prompt.getWindow().getDecorView(),
                settings.getString(R.string.upgrade_popup_search_title)));

        // After a grant the same change is accepted and no new dialog opens, since the latest
        // dialog is still the dismissed prompt.
        PremiumManager.grantPremium(context);
        prompt.dismiss();
        assertTrue(fullSearch.getOnPreferenceChangeListener().onPreferenceChange(fullSearch, true));
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }
}
