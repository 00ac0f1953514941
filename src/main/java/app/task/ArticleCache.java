/*
 * Deletes saved articles through StorageFiles, using the context given at construction.
 */
package app.task;

import android.content.Context;

import app.download.StorageLocation;
import app.storage.StorageFiles;

/**
 * The saved copies of articles. Clearing removes the article folders of the chosen storage
 * location, or of both locations.
 */
public class ArticleCache {

    private final Context context;

    public ArticleCache(Context context) {
        this.context = context;
    }

    public void clearCache(boolean allLocations) {
        if (allLocations) {
            // Clears both storage locations by their numeric values; the other branch leaves the
            // choice of location to StorageFiles.deleteAllArticles.
            StorageFiles.deleteStorage(context, Integer.valueOf(StorageLocation.INTERNAL.getValue()));
            StorageFiles.deleteStorage(context, Integer.valueOf(StorageLocation.EXTERNAL.getValue()));
        } else {
            StorageFiles.deleteAllArticles(context);
        }
    }
}
