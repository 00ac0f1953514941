/*
 * Drives UrlDisplayActivity through the main-list jobs. Each test builds a fresh MainListFixture
 * holding three folders and three pages, and stops its servers afterwards. Most tests open the
 * list with launch(), so they start from the cached copy. They then act on the screen and check
 * three places: what the list or drawer shows, what the server's user data holds, and what the app
 * stored in psjson or its sync queue. The private helpers find drawer rows by the name each row
 * object holds in its folderName field, read by reflection.
 */
package com.cyratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import testsupport.AppFlow;

/** Main list jobs: loading, folders, refresh, search, filter and sort, bottom navigation. */
@RunWith(RobolectricTestRunner.class)
public class MainListJobsTest {

    private MainListFixture app;

    @Before
    public void setUp() throws Exception {
        app = new MainListFixture();
        // Folder 1 is not added here, yet the drawer test expects it as Read Later. Pages get ids
        // 500, 501 and 502 in this order, and folder 3 stays empty for the empty-folder and
        // offline-delete tests.
        app.page("1", "Kotlin coroutines explained", "https://dev.example.org/kotlin", "7:00", "Ann Writer");
        app.page("1", "Gardening in spring", "https://garden.example.com/spring", "12:00", "Bo Green");
        app.user.folders.put("2", "Work");
        app.page("2", "Quarterly planning", "https://biz.example.com/plan", "4:00", "");
        app.user.folders.put("3", "Empty box");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private static List<String> drawer(UrlDisplayActivity list) {
        ListView folders = list.findViewById(R.id.folderview);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            Object item = folders.getAdapter().getItem(i);
            if (item != null) {
                names.append(folderName(item)).append('|');
            }
        }
        // The non-null names are joined with '|' and split again. A name containing '|' would
        // therefore come back as two entries, and a drawer with no named rows gives a one-element
        // list.
        return Arrays.asList(names.toString().split("\\|"));
    }

    /** The folder name the drawer row shows. */
    private static String folderName(Object folder) {
        // getField throws if the row object has no folderName field, failing the test.
        return ReflectionHelpers.getField(folder, "folderName");
    }

    private static void longPressFolder(UrlDisplayActivity list, String name, int menuItem) {
        ListView folders = list.findViewById(R.id.folderview);
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            Object item = folders.getAdapter().getItem(i);
            if (item != null && folderName(item).equals(name)) {
                // The drawer's long-click listener is called directly with a null view, and the
                // menu it opens is then taken as the latest dialog.
                folders.getOnItemLongClickListener().onItemLongClick(folders, null, i, i);
                MaterialDialog menu = MainListFixture.latestDialog();
                ListView options = menu.getListView();
                // menuItem is the position in that menu: the tests pass 0 to rename and 1 to
                // delete.
                options.performItemClick(options.getAdapter().getView(menuItem, null, options), menuItem, menuItem);
                AppFlow.idle();
                return;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    private static void tapFolder(UrlDisplayActivity list, String name) {
        ListView folders = list.findViewById(R.id.folderview);
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            Object item = folders.getAdapter().getItem(i);
            if (item != null && folderName(item).equals(name)) {
                // The shadow's performItemClick fires the drawer's item-click listener at that
                // position.
                shadowOf(folders).performItemClick(i);
                AppFlow.idle();
                return;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    @Test
    public void afterSignInTheListLoadsFromTheServerAndShowsReadLater() {
        // A login starts the list with no extras (HomeActivity); it asks oauth/all.
        UrlDisplayActivity list = Robolectric.buildActivity(UrlDisplayActivity.class,
                new Intent(app.context, UrlDisplayActivity.class)).setup().get();
        AppFlow.settle(1500);
        assertTrue(app.received("oauth/all"));
        assertTrue(app.psjson().contains("Quarterly planning") && app.psjson().contains("\"Work\""));
        // After sign-in only folder 1's pages are listed, while folder 2's page is present in the
        // stored psjson alone.
        assertEquals(Arrays.asList("Gardening in spring", "Kotlin coroutines explained"), MainListFixture.titles(list));
        assertEquals(Arrays.asList("Read Later", "Empty box", "Work"), drawer(list));
        // getView(1) builds the second row, the Kotlin page by the titles above, and its domain
        // field must show the host that page() derived.
        View row = ((ListView) list.findViewById(android.R.id.list)).getAdapter().getView(1, null, null);
        assertEquals("dev.example.org", ((TextView) row.findViewById(R.id.domain)).getText().toString());
    }

    @Test
    public void aCustomCallStartShowsItsFolderFromTheStoredList() throws Exception {
        app.cache();
        // With customCall and folderId 2, the list shows that folder from the copy cache() stored,
        // and only idle() runs before the check.
        Intent up = new Intent(app.context, UrlDisplayActivity.class).putExtra("customCall", true).putExtra("folderId", "2");
        UrlDisplayActivity list = Robolectric.buildActivity(UrlDisplayActivity.class, up).setup().get();
        AppFlow.idle();
        assertEquals(Arrays.asList("Quarterly planning"), MainListFixture.titles(list));
        assertEquals("Work", list.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void pickingAFolderInTheDrawerShowsItsPagesAndAnEmptyFolderSaysSo() throws Exception {
        UrlDisplayActivity list = app.launch();
        tapFolder(list, "Work");
        assertEquals(Arrays.asList("Quarterly planning"), MainListFixture.titles(list));
        tapFolder(list, "Empty box");
        TextView empty = list.findViewById(android.R.id.empty);
        assertEquals(list.getString(R.string.emptyFolder), empty.getText().toString());
        // The empty folder shows the emptyFolder text and makes emptyLayout visible.
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyLayout).getVisibility());
    }

    @Test
    public void aNewFolderIsCreatedOnTheServerAndAddedToTheDrawer() throws Exception {
        UrlDisplayActivity list = app.launch();
        list.findViewById(R.id.addFolderLayout).performClick();
        ((EditText) MainListFixture.latestDialog().getCustomView().findViewById(R.id.newFolderName)).setText("Bird watching");
        // Submitting the dialog must add the folder in three places: the server's folder map, the
        // drawer and the stored psjson.
        MainListFixture.positive();
        AppFlow.settle(1000);
        assertTrue(app.user.folders.containsValue("Bird watching"));
        assertTrue(drawer(list).contains("Bird watching"));
        assertTrue(app.psjson().contains("\"Bird watching\""));
    }

    @Test
    public void aFolderNameAlreadyTakenIsRefused() throws Exception {
        UrlDisplayActivity list = app.launch();
        list.findViewById(R.id.addFolderLayout).performClick();
        ((EditText) MainListFixture.latestDialog().getCustomView().findViewById(R.id.newFolderName)).setText("read later");
        MainListFixture.positive();
        AppFlow.settle(300);
        assertEquals(list.getString(R.string.renamefolder_exists), ShadowToast.getTextOfLatestToast());
        assertFalse(app.received("oauth/add_folder"));
    }

    @Test
    public void aFolderIsRenamedFromItsMenu() throws Exception {
        UrlDisplayActivity list = app.launch();
        longPressFolder(list, "Work", 0);
        ((EditText) MainListFixture.latestDialog().getCustomView().findViewById(R.id.newFolderName)).setText("Kitchen & Pantry");
        MainListFixture.positive();
        AppFlow.settle(1000);
        assertEquals("Kitchen & Pantry", app.user.folders.get("2"));
        assertTrue(drawer(list).contains("Kitchen & Pantry"));
        assertTrue(app.psjson().contains("\"Kitchen & Pantry\""));
    }

    @Test
    public void aFolderIsRemovedOnTheServerOrQueuedOffline() throws Exception {
        UrlDisplayActivity list = app.launch();
        longPressFolder(list, "Work", 1);
        MainListFixture.positive();
        AppFlow.settle(1000);
        assertFalse(app.user.folders.containsKey("2"));
        assertFalse(drawer(list).contains("Work"));

        // Offline, the delete must still drop the folder from the drawer at once and record a
        // deletefolder job in the sync queue, while folder 3 stays on the server.
        app.offline();
        longPressFolder(list, "Empty box", 1);
        MainListFixture.positive();
        assertFalse(drawer(list).contains("Empty box"));
        assertTrue(app.syncQueue().contains("\"operation\":\"deletefolder\""));
        assertTrue(app.user.folders.containsKey("3"));
    }

    @Test
    public void pullToRefreshLoadsNewPagesAndShowsAnError() throws Exception {
        UrlDisplayActivity list = app.launch();
        app.page("1", "Fresh from the desktop", "https://news.example.com/fresh", "3:00", "");
        SwipeRefreshLayout swipe = list.findViewById(R.id.main_swipe_refresh_layout);
        // SwipeRefreshLayout keeps its listener in the private field mListener, and calling
        // onRefresh starts a refresh without a swipe gesture.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(swipe, "mListener");
        pull.onRefresh();
        AppFlow.settle(1500);
        // The search finds the new page, and closing the search keeps it on top.
        assertEquals(Arrays.asList("Fresh from the desktop"), MainListFixture.search(list, "fresh"));
        assertEquals(Arrays.asList("Fresh from the desktop", "Gardening in spring", "Kotlin coroutines explained"),
                MainListFixture.closeSearch(list));

        // With the servers stopped, the second refresh fails, so the error toast must show and the
        // spinner must stop. tearDown calls stop() again afterwards.
        app.stop();
        pull.onRefresh();
        AppFlow.settle(1500);
        assertEquals(list.getString(R.string.connection_error_cyratix), ShadowToast.getTextOfLatestToast());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void searchMatchesTitleDomainReadingTimeNoteAndAuthor() throws Exception {
        // pages.get(1) is the second page added in setUp, the gardening one. Its note is put on
        // the server before launch so that it is part of the cached list.
        String gardenId = app.user.pages.get(1).get("urlId").getAsString();
        app.user.notes.put(gardenId, "tomatoes need sun");
        UrlDisplayActivity list = app.launch();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_search));
        EditText box = list.findViewById(R.id.search_box);
        // In each case the first entry is the typed key and the rest are the titles expected, in
        // order.
        String[][] cases = {{"kotlin", "Kotlin coroutines explained"}, {"garden.example", "Gardening in spring"},
                {"8", "Kotlin coroutines explained", "Quarterly planning"}, {"tomatoes", "Gardening in spring"}, {"bo green", "Gardening in spring"}};
        for (String[] c : cases) {
            box.setText(c[0]);
            AppFlow.settle(200);
            // The other folders' pages are searched too.
            assertEquals(c[0], Arrays.asList(c).subList(1, c.length), MainListFixture.titles(list));
        }
        list.findViewById(R.id.removeBtnSearch).performClick();
        AppFlow.settle(200);
        // Closing the search brings back folder 1's two pages.
        assertEquals(2, MainListFixture.titles(list).size());
    }

    @Test
    public void fullTextSearchIsForPremiumUsersWithItSwitchedOn() throws Exception {
        // full_search is on for both launches, so premium status is the only difference between
        // them.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app.context).edit().putBoolean("full_search", true).commit();
        UrlDisplayActivity unpaid = app.launch();
        assertEquals(null, unpaid.fullTextSearch);

        // Each launch() caches again and builds a new HomeActivity, so the second list starts only
        // after premium has been granted.
        premium.PremiumManager.grantPremium(app.context);
        UrlDisplayActivity paid = app.launch();
        assertTrue(paid.fullTextSearch != null);
    }

    @Test
    @Config(qualifiers = "de")
    public void theSortSheetOrdersByReadingTimeAndTheCategorySheetFilters() throws Exception {
        // Page 0 gets the Technology category for the filter step. The dateTime values make the
        // gardening page the newest and Kotlin the next, while Plain minutes keeps page()'s
        // default.
        app.user.pages.get(0).addProperty("category", "Technology");
        app.user.pages.get(0).addProperty("dateTime", "Tue, 02 Jan 2024 10:00:00 GMT");
        app.user.pages.get(1).addProperty("dateTime", "Wed, 03 Jan 2024 10:00:00 GMT");
        // This reading time has no colon, and the sort below still has to place it between "12:00"
        // and "7:00", longest first.
        app.page("1", "Plain minutes", "https://news.example.com/plain", "9", "");
        UrlDisplayActivity list = app.launch();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_filter));
        AppFlow.idle();
        // The sort sheet is found through its fragment tag "Filter".
        app.categories.FilterDialog sheet = (app.categories.FilterDialog) list.getSupportFragmentManager().findFragmentByTag("Filter");
        sheet.getView().findViewById(R.id.readtime_layout).performClick();
        AppFlow.idle();
        // Only folder 1's pages take part, so Quarterly planning, which is in folder 2, does not
        // appear.
        assertEquals(Arrays.asList("Gardening in spring", "Plain minutes", "Kotlin coroutines explained"), MainListFixture.titles(list));
        assertEquals(list.getString(R.string.readtime_added_header), ((TextView) list.findViewById(R.id.filterHeaderTitle)).getText().toString());
        // Newest first on a German device too: the server's dates are in English.
        list.onFilterSelected(3);
        assertEquals(Arrays.asList("Gardening in spring", "Kotlin coroutines explained", "Plain minutes"), MainListFixture.titles(list));

        // The sheet's first row (a tap the sheet reports as position 0) opens the category sheet,
        // whose row reports the category code it shows.
        list.onFilterSelected(0);
        AppFlow.idle();
        assertTrue(list.getSupportFragmentManager().findFragmentByTag("Choose Category") instanceof app.categories.CategoryListDialog);
        // The pick is reported directly as position 0, with Technology as both the code and the
        // shown name.
        list.onCategoryPicked(0, "Technology", "Technology");
        assertEquals(Arrays.asList("Kotlin coroutines explained"), MainListFixture.titles(list));
    }

    @Test
    public void bottomNavigationOpensTheOtherScreensAndARepeatTapScrollsToTop() throws Exception {
        // Eight extra pages give folder 1 ten rows, enough for setSelection(6) to select a row
        // below the top.
        for (int i = 0; i < 8; i++) {
            app.page("1", "Extra page " + i, "https://news.example.com/" + i, "2:00", "");
        }
        UrlDisplayActivity list = app.launch();
        list.onNavigationItemSelected(new RoboMenuItem(R.id.highlights_nav));
        // The highlights start is read only after 300 ms of posted main-looper work has run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(HighlightsActivity.class.getName(), app.nextStarted(list).getComponent().getClassName());

        ListView rows = list.findViewById(android.R.id.list);
        rows.setSelection(6);
        list.onNavigationItemSelected(new RoboMenuItem(R.id.urldisplay_nav));
        Intent again = app.nextStarted(list);
        assertTrue(again.getBooleanExtra("repeattap", false));
        // The manifest makes the list singleTop, so Android hands the intent to onNewIntent.
        assertEquals(android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP, app.context.getPackageManager()
                .getActivityInfo(again.getComponent(), 0).launchMode);
        // onNewIntent is called by reflection with the repeat-tap intent, and the list must then
        // move its selection back to position 0.
        ReflectionHelpers.callInstanceMethod(list, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, again));
        assertEquals(0, rows.getSelectedItemPosition());
    }
}
