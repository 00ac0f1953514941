package app.search;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import app.storage.StorageFiles;
import com.cyratix.ArticleUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Bundles all functionality associated with the article index and all search operations
 */
public class ArticleIndex {
    /**
     * The single instance of this class
     */
    private static ArticleIndex instance = null;
    /**
     * The database instance in which the full text search is performed
     */
    private final ArticleDatabase database;

    /**
     * Acquires the singleton instance of this search helper
     *
     * @param context the context that is used to acquire a reference to the application context
     * @param full    Not used
     * @return The single instance of this class
     */
    public static synchronized ArticleIndex getInstance(Context context, boolean full) {
        // The first caller creates the instance; later calls ignore their context and flag.
        // Synchronization ensures concurrent first calls still build only one.
        if (instance == null) {
            // The application context is stored so the static instance never retains a short-lived
            // caller context.
            instance = new ArticleIndex(context.getApplicationContext(), full);
        }
        return instance;
    }

    /**
     * @param context The application context that is used to acquire a full text search database instance
     * @param full    Not used
     */
    private ArticleIndex(Context context, boolean full) {
        database = ArticleDatabase.getInstance(context);
        // Opening the database here runs onCreate on first use, which creates the search table and
        // starts the background import.
        database.getWritableDatabase();
    }

    /**
     * Database wrapper for index insertions
     *
     * @param url  The url id of the article
     * @param text The article text
     */
    public void put(String url, String text) {
        if (database != null) {
            database.insertOrReplace(url, text);
        }
    }

    /**
     * Cancels the whole import
     *
     * @return <code>true</code> if the import was cancelled, <code>false</code> if there was no running import
     */
    public boolean cancelImport() {
        if (database != null) {
            return database.cancelImport();
        }
        return false;
    }

    /**
     * Closes the database
     */
    public void close() {
        if (database != null) {
            database.close();
        }
    }

    /**
     * Removes a single article from the index
     *
     * @param url The specified url of the article
     */
    public void remove(String url) {
        if (database != null) {
            database.removeArticle(url);
        }
    }

    /**
     * Returns the used database
     *
     * @return The used database
     */
    public ArticleDatabase getDatabase() {
        return database;
    }

    /**
     * Searches for a specific expression and returns all matching articles UrlIDs
     *
     * @param keyWord The expression
     * @return A list of UrlIDs as String list
     */
    public List<String> search(String keyWord) {
        // A null cursor means nothing matched, so this returns null rather than an empty list and
        // callers must check for it.
        Cursor c = matchCursor(keyWord, new String[]{"URLID", "TEXT"});
        if (c == null) {
            return null;
        }
        // The arrays are sized from the row count, and the loop fills exactly that many entries.
        String[] urlIDs = new String[c.getCount()];
        String[] keywords = new String[c.getCount()];
        c.moveToFirst();
        int counter = 0;
        while (!c.isAfterLast()) {
            urlIDs[counter] = c.getString(0);
            keywords[counter++] = c.getString(1);
            c.moveToNext();
        }
        c.close();
        // Only the URL ids are returned. The list is fixed-size and backed by the array.
        return Arrays.asList(urlIDs);
    }

    /**
     * Searches for a specific expression and returns all columns as a cursor list
     *
     * @param key     The expression
     * @param columns All columns that should be inside the cursor
     * @return The search result
     */
    public Cursor matchCursor(String key, String[] columns) {
        String match = "TEXT MATCH ?";
        // This turns the term into a prefix match, e.g. "art" becomes "art*" and matches "article"
        // and "arts".
        String[] matchargs = new String[]{key + "*"}; // appends a wildcard to the search expression

        return query(match, matchargs, columns);
    }

    /**
     * Single entry point for queries on the index
     *
     * @param selectArgs The search arguments
     * @param match      The search selection statement
     * @param select     The selected columns to query
     * @return A cursor with the search result, or null if nothing matched
     */
    private Cursor query(String match, String[] selectArgs, String[] select) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("ARTICLETABLE");
        database.getReadableDatabase().getSyncedTables();
        SQLiteDatabase dbobj = database.getReadableDatabase();
        // The key is bound as a ? argument rather than spliced into the SQL text.
        Cursor cursor = builder.query(dbobj, select, match, selectArgs, null, null, null);
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }


    public static class ArticleDatabase extends SQLiteOpenHelper {
        /**
         * The current database instance
         */
        private SQLiteDatabase db;

        /**
         * The application context of this helper
         */
        private final Context context;
        /**
         * The single instance of this helper
         */
        private static ArticleDatabase instance = null;
        /**
         * The current indexer thread
         */
        AsyncTask importTask;

        /**
         * Acquires the singleton instance of this search helper
         *
         * @param context the context that is used to acquire a reference to the application context
         * @return The single instance of this class
         */
        public static synchronized ArticleDatabase getInstance(Context context) {
            if (instance == null) {
                instance = new ArticleDatabase(context.getApplicationContext());
            }
            return instance;
        }

        /**
         * Creates the helper for the search database
         *
         * @param context The context used to open the database
         */
        private ArticleDatabase(Context context) {
            // Raising the version number from 1 triggers onUpgrade, which drops and rebuilds the
            // whole index.
            super(context, "ARTICLEDB", null, 1);
            this.context = context;
        }

        /**
         * Imports the current library content into the full text search
         */
        private void startImport() {
            // The task is stored so cancelImport can reach it later.
            importTask = new IndexImportTask().execute();
        }

        /**
         * This thread indexes every offline article in a full text search database
         */
        private class IndexImportTask extends AsyncTask<String, String, String> {

            /**
             * Set on the main thread in onPreExecute. The loop checks it before each file and
             * stops once it is false.
             */
            boolean running = false;

            @Override
            protected String doInBackground(String... params) {
                try {
                    int storage = StorageFiles.getStorageLocation(context);
                    File root = StorageFiles.getStorageRoot(storage, context);

                    // listFiles gives null for a missing or unreadable folder. Both that and an
                    // empty folder end as "empty", which turns full search off.
                    File[] articleFiles = root.listFiles();
                    if (articleFiles == null || articleFiles.length == 0) {
                        return "empty";
                    } else {
                        for (File current : articleFiles) {
                            if (!running || isCancelled()) {
                                // A cancelled import closes and deletes the whole database, so no
                                // partly filled index stays behind.
                                close();
                                context.deleteDatabase("ARTICLEDB");
                                return "cancelled";
                            }
                            // Each entry's file name is used as its URL id.
                            String urlId = current.getName();
                            File articleFile = StorageFiles.getArticleFile(urlId, storage, context);
                            // Entries with no article file are skipped.
                            if (articleFile != null) {
                                String content = ArticleUtils.readFileText(articleFile);
                                insert(urlId.trim(), content.trim());
                            }
                        }
                        return "success";
                    }
                } catch (Exception e) {
                    return "error";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // turns the full text search setting off if the import did not succeed
                if (result != null && !result.equals("success")) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("full_search", false);
                    editor.commit();
                }
            }

            @Override
            protected void onCancelled() {
                running = false;
            }

            @Override
            protected void onPreExecute() {
                running = true;
            }
        }

        /**
         * Cancels the whole import
         */
        public boolean cancelImport() {
            // A task that was already cancelled reports false, so a second call does not cancel it
            // again.
            if (importTask != null && !importTask.isCancelled()) {
                importTask.cancel(true);
                return true;
            }
            return false;
        }

        /**
         * Removes a single article from the index
         *
         * @param url The specified url of the article
         */
        public long removeArticle(String url) {
            String table = "ARTICLETABLE";
            String selection = " URLID = ? ";
            String[] args = new String[]{
                    url
            };
            // The handle is opened lazily and then reused by later writes.
            if (db == null) {
                db = getWritableDatabase();
            }
            // Returns the number of deleted rows, which is 0 when the URL was not indexed.
            return db.delete(table, selection, args);
        }


        /**
         * Inserts important article information into the full text search index
         *
         * @param urlID   The url of the article
         * @param article The article as clean text
         */
        public void insertOrReplace(String urlID, String article) {
            ContentValues values = new ContentValues();
            values.put("URLID", urlID);
            values.put("TEXT", article);
            if (db == null) {
                db = this.getWritableDatabase();
            }

            try {
                // Errors are caught here, so callers get no signal when a row is not stored.
                // FTS3 has no key to replace on, so the article's old row is removed first.
                db.delete("ARTICLETABLE", "URLID = ?", new String[]{urlID});
                db.execSQL("INSERT OR REPLACE INTO ARTICLETABLE (URLID, TEXT) VALUES (?, ?)",
                        new String[]{urlID, article});
            } catch (Exception e) {
            }
        }

        @Override
        public void close() {
            // Only the cached handle is closed, and it is dropped so the next write opens the
            // database again. The isOpen check makes repeated calls harmless.
            if (db != null && db.isOpen()) {
                db.close();
            }
            db = null;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The handle is cached so insert, called by the import task, can write without
            // reopening the database.
            this.db = db;
            // fts3 makes every column full-text searchable, which the TEXT MATCH query relies on.
            String query = "CREATE VIRTUAL TABLE " + "ARTICLETABLE" + " USING fts3 (" +
                    "URLID" + ", " +
                    "TEXT" + ")";
            db.execSQL(query);
            // The import starts only when the database is created or rebuilt, not on every open.
            startImport();
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // The old index is discarded entirely and rebuilt from the stored article files.
            database.execSQL("DROP TABLE IF EXISTS ARTICLETABLE");
            onCreate(database);
        }

        public long insert(String urlID, String article) {
            ContentValues values = new ContentValues();
            values.put("URLID", urlID);
            values.put("TEXT", article);
            // Uses the handle cached by onCreate or an earlier write. Returns the new row id, or
            // -1 on failure.
            return db.insert("ARTICLETABLE", null, values);
        }
    }
}
