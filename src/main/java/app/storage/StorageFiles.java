/*
 * Locates, checks, writes and deletes per-article files under a root folder picked by the
 * 'storage_location' preference. getStorageRoot maps the location code to the app's internal or
 * external files directory, and the file helpers build a path under that root and return it, test
 * its existence or delete it. Readers prefer the second text extraction over the first, and
 * saveArticle produces the first by reprocessing a saved source page or downloading afresh before
 * writeText stores it. Here, only getOrCreateDir creates folders, and writeText calls it before
 * writing.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import app.download.StorageLocation;
import com.cyratix.ArticleUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Resolves per-article folders and files under a "CyraTix" folder. Article files live in
 * "<root>/<articleId>/" as "<articleId><index>text.html" for extractions 1 and 2, plus
 * "<articleId>1.html" for the saved source HTML.
 */
public class StorageFiles {


    /**
     * Creates the root and then the article folder on demand, and returns the folder File whatever
     * mkdirs reports.
     */
    public static File getOrCreateDir(String articleId, int location, Context ctx) {
        File storageRoot = getStorageRoot(location, ctx);

        if (!storageRoot.exists()) {
            storageRoot.mkdirs();
        }

        File folder = new File(storageRoot, articleId);

        if (!folder.exists()) {
            folder.mkdirs();
        }

        return folder;
    }


    /**
     * Deletes the article's folder and its contents under the current preference location; false
     * when the folder is absent, otherwise the result of deleteQuietly, which reports failure by
     * returning false instead of throwing.
     */
    public static boolean deleteArticleFiles(String articleId, Context ctx) {
        int location = StorageFiles.getStorageLocation(ctx);
        File folder = new File(StorageFiles.getStorageRoot(location, ctx), articleId);
        boolean isSuccess = false;

        if (folder.exists()) {
            isSuccess = FileUtils.deleteQuietly(folder);
        }

        return isSuccess;
    }


    /**
     * Removes the whole root for the current location, every article at once; false if the root
     * does not exist.
     */
    public static boolean deleteAllArticles(Context ctx) {

        int location = StorageFiles.getStorageLocation(ctx);
        File storageRoot = getStorageRoot(location, ctx);
        boolean isSuccess = false;

        if (storageRoot.exists()) {
            isSuccess = FileUtils.deleteQuietly(storageRoot);
        }

        return isSuccess;
    }

    /**
     * Same as deleteAllArticles but for a location given by the caller, which need not match the
     * current preference.
     */
    public static boolean deleteStorage(Context ctx, int location) {
        File storageRoot = getStorageRoot(location, ctx);
        boolean isSuccess = false;

        if (storageRoot.exists()) {
            isSuccess = FileUtils.deleteQuietly(storageRoot);
        }

        return isSuccess;
    }


    /**
     * Only the code of StorageLocation.EXTERNAL selects external storage; any other value, an
     * unknown one included, gives internal. The folder is named but not created, so callers test
     * exists() themselves.
     */
    public static File getStorageRoot(int location, Context ctx) {

        File rootFolder = null;
        //Check the location user spcified to use in the settings
        if (location == Integer.valueOf(StorageLocation.EXTERNAL.getValue())) {
            //Storage Location is External
            File externalRoot = ctx.getExternalFilesDir(null);

            //If external storage is unavailable then just use Internal
            if (externalRoot == null) {
                externalRoot = ctx.getFilesDir();
            }

            rootFolder = new File(externalRoot, "CyraTix");
        } else {
            //Internal
            rootFolder = new File(ctx.getFilesDir(), "CyraTix");
        }

        return rootFolder;
    }

    /**
     * Tries .jpg, .jpeg, .png and .gif in that order and returns the first existing path; returns
     * an empty string, not null, when the article folder or every candidate is missing.
     */
    private static String findImageFile(String imageName, String articleId, int location, Context ctx) {
        File folder = StorageFiles.getStorageRoot(location, ctx);
        folder = new File(folder, "/" + articleId);

        String mainImagePath = "";

        if (folder.exists()) {
            String parPath = folder.getPath();

            String jpgPath = parPath + "/" + imageName + ".jpg";
            String jpegPath = parPath + "/" + imageName + ".jpeg";
            String pngPath = parPath + "/" + imageName + ".png";
            String gifPath = parPath + "/" + imageName + ".gif";

            File mainImageFile = new File(jpgPath);

            if (mainImageFile.exists()) {
                mainImagePath = jpgPath;
            } else {
                //Try the jpeg
                mainImageFile = new File(jpegPath);

                if (mainImageFile.exists()) {
                    mainImagePath = jpegPath;
                } else {
                    //Try the png
                    mainImageFile = new File(pngPath);

                    if (mainImageFile.exists()) {
                        mainImagePath = pngPath;
                    } else {
                        mainImageFile = new File(gifPath);

                        if (mainImageFile.exists()) {
                            mainImagePath = gifPath;
                        }
                    }
                }
            }
        }


        return mainImagePath;
    }

    /**
     * Returns the second extraction if present, else the first, else null; unlike getArticleHtml
     * and getText1File it never hands back a path to a missing file.
     */
    public static File findArticleHtml(String articleId, int location, Context ctx) {
        File storageRoot = StorageFiles.getStorageRoot(location, ctx);

        if (!storageRoot.exists()) {
            return null;
        }

        //Try the second extraction first.
        File articleTextFile = new File(storageRoot, articleId + "/" + articleId + String.valueOf(2) + "text.html");

        if (articleTextFile.exists()) {
            return articleTextFile;
        }

        articleTextFile = new File(storageRoot, articleId + "/" + articleId + String.valueOf(1) + "text.html");

        if (articleTextFile.exists()) {
            return articleTextFile;
        }

        return null;
    }

    /**
     * Returns the second extraction's path without checking that the file exists; only a missing
     * root gives null.
     */
    public static File getArticleHtml(String articleId, int location, Context ctx) {
        File storageRoot = StorageFiles.getStorageRoot(location, ctx);

        if (!storageRoot.exists()) {
            return null;
        }

        File articleTextFile = new File(storageRoot, articleId + "/" + articleId + String.valueOf(2) + "text.html");

        return articleTextFile;
    }

    /**
     * Non-null only when the saved source page '<id>1.html' exists under the current preference
     * location.
     */
    public static File getHtmlFile(String articleId, Context ctx) {
        int location = StorageFiles.getStorageLocation(ctx);
        File articleTextFile = null;

        if (StorageFiles.hasHtml(articleId, location, ctx)) {
            articleTextFile = new File(StorageFiles.getStorageRoot(location, ctx), "/" + articleId + "/" + articleId + String.valueOf(1) + ".html");
        }

        return articleTextFile;
    }

    /**
     * Looks for 'MAIN_IMAGE_<id>' first and then 'IMG<id>1l'; for id 42 the fallback name is
     * 'IMG421l'. An empty string means neither exists.
     */
    public static String getMainImagePath(String articleId, int location, Context ctx) {
        String imageName = "MAIN_IMAGE_" + articleId;

        String mainImagePath = findImageFile(imageName, articleId, location, ctx);

        if (StringUtils.isEmpty(mainImagePath)) {
            //Fall back to the alternate image name
            imageName = "IMG" + articleId + String.valueOf(1) + "l";

            mainImagePath = findImageFile(imageName, articleId, location, ctx);
        }

        return mainImagePath;
    }

    /**
     * Picks the same file as findArticleHtml, second extraction first, by testing hasText2 and
     * hasText1 and then building the path again; null when neither exists. buildArticleStats reads
     * its result.
     */
    public static File getArticleFile(String articleId, int location, Context ctx) {
        File articleFile = null;

        if (hasText2(articleId, location, ctx)) {
            articleFile = getArticleHtml(articleId, location, ctx);
        } else if (hasText1(articleId, location, ctx)) {
            articleFile = getText1File(articleId, location, ctx);
        }

        return articleFile;
    }

    public static File findArticleFile(String articleId, Context ctx) {
        int location = StorageFiles.getStorageLocation(ctx);

        return StorageFiles.getArticleFile(articleId, location, ctx);
    }

    /**
     * The preference holds the code as a string with '1' as default; a non-numeric value throws
     * NumberFormatException.
     */
    public static int getStorageLocation(Context ctx) {
        //Check the location user spcified to use in the settings
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);

        String selectedLocation = preferences.getString("storage_location", "1");

        return Integer.valueOf(selectedLocation);
    }

    /**
     * Path to the first extraction, not checked for existence; null only when the root is missing.
     */
    public static File getText1File(String articleId, int location, Context ctx) {
        File storageRoot = StorageFiles.getStorageRoot(location, ctx);

        if (!storageRoot.exists()) {
            return null;
        }

        File articleTextFile = new File(storageRoot, articleId + "/" + articleId + String.valueOf(1) + "text.html");

        return articleTextFile;
    }


    /**
     * True only for MEDIA_MOUNTED, so a read-only mount also counts as not mounted.
     */
    public static boolean isStorageMounted() {

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Existence counterpart of findArticleHtml: true when either extraction file is present.
     */
    public static boolean hasArticle(String articleId, int location, Context ctx) {
        File storageRoot = StorageFiles.getStorageRoot(location, ctx);

        if (!storageRoot.exists()) {
            return false;
        }

        //Try the second extraction first.
        File articleTextFile = new File(storageRoot, articleId + "/" + articleId + String.valueOf(2) + "text.html");

        if (articleTextFile.exists()) {
            return true;
        }

        articleTextFile = new File(storageRoot, articleId + "/" + articleId + String.valueOf(1) + "text.html");

        return articleTextFile.exists();
    }

    public static boolean hasText2(String articleId, int location, Context ctx) {
        File storageRoot = StorageFiles.getStorageRoot(location, ctx);

        if (!storageRoot.exists()) {
            return false;
        }

        File articleTextFile = new File(storageRoot, articleId + "/" + articleId + String.valueOf(2) + "text.html");

        return articleTextFile.exists();
    }

    /**
     * Checks the saved source page '<id>1.html', not a text extraction; saveArticle uses it to
     * choose reprocessing over download.
     */
    public static boolean hasHtml(String articleId, int location, Context ctx) {
        File storageRoot = StorageFiles.getStorageRoot(location, ctx);

        if (!storageRoot.exists()) {
            return false;
        }

        File articleHtmlFile = new File(storageRoot, articleId + "/" + articleId + String.valueOf(1) + ".html");
        boolean gotIt = articleHtmlFile.exists();

        articleHtmlFile = new File(storageRoot, articleId + "/" + articleId + String.valueOf(1) + ".html");
        return articleHtmlFile.exists();
    }

    public static boolean hasText1(String articleId, int location, Context ctx) {
        File storageRoot = StorageFiles.getStorageRoot(location, ctx);

        if (!storageRoot.exists()) {
            return false;
        }

        File articleTextFile = new File(storageRoot, articleId + "/" + articleId + String.valueOf(1) + "text.html");

        return articleTextFile.exists();
    }


    /**
     * Either reprocesses the saved source page or fetches the article, then stores the text as
     * '<id>1text.html', the first extraction. The two ArticleUtils calls take title and id in
     * opposite orders. Returns false when the text is null, empty or shorter than 150 characters,
     * or the write fails.
     */
    public static boolean saveArticle(String title, String articleId, int location, Context ctx) {

        Boolean isSuccess = false;

        String articleText = null;

        if (StorageFiles.hasHtml(articleId, location, ctx)) {
            //Article html present, so just reprocess
            articleText = ArticleUtils.loadSavedArticle(articleId, title, ctx);
        } else {
            //Article isn't here yet do a full download
            articleText = ArticleUtils.fetchArticle(title, articleId, ctx);
        }


        isSuccess = StorageFiles.writeText(articleText, articleId, ".html", Integer.valueOf(1), location, ctx);

        return isSuccess;
    }

    /**
     * The file is named rootName + index + 'text' + extension, so rootName 42, index 1 and '.html'
     * give '421text.html' inside folder 42. Text that is null, empty or under 150 characters
     * returns false before touching disk, and FileWriter replaces any earlier file of that name.
     */
    public static boolean writeText(String text, String rootName, String extension, Integer index, int location, Context ctx) {

        Writer writer = null;
        //Write the text to <rootName><index>text<extension> inside the article folder
        if (!StringUtils.isEmpty(text) && text.length() >= 150) {
            File rootFolder = StorageFiles.getOrCreateDir(rootName, location, ctx);
            File textFile = new File(rootFolder, rootName + index + "text" + extension);

            try {
                // FileWriter uses the platform default charset, which on Android is UTF-8,
                // matching how buildArticleStats reads the file.
                writer = new FileWriter(textFile);
                writer.append(text);
            } catch (IOException e) {
                return false;
            } catch (Exception e) {
                return false;
            } finally {

                // The finally block runs on both paths; a failing flush or close overrides the
                // outcome with false, so true means the text was appended, flushed and closed.
                try {
                    if (writer != null) {
                        writer.flush();
                    }
                } catch (IOException e) {
                    // Closed all the same, so a failed flush leaves no file handle open.
                    IOUtils.closeQuietly(writer);
                    return false;
                }

                //Clean up the buffered writer
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException e) {
                    if (e.getMessage() != null) {
                        String message = e.getMessage();
                    }
                    return false;
                }
            }


        } else {
            return false;
        }

        return true;
    }


}
