/*
 * Checks that CacheClearTask, with storage_location set to "0", removes the article saved at
 * location 0 and the CyraTix folder under the files directory. The article saved at location 1
 * must survive.
 */
package app.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.storage.StorageFiles;

@RunWith(RobolectricTestRunner.class)
public class CacheClearTaskTest {

    @Test
    public void clearingRemovesTheSavedCopiesOfTheChosenLocationOnly() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the task already sees "0" when it runs.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("storage_location", "0").commit();
        String text = "<html><body><p>" + "A saved article about rivers and bridges. ".repeat(5) + "</p></body></html>";
        // Both writes must succeed, or the absence checks after the clear would prove nothing.
        assertTrue(StorageFiles.writeText(text, "42", ".html", 2, 0, context));
        assertTrue(StorageFiles.writeText(text, "43", ".html", 2, 1, context));

        new CacheClearTask(new ArticleCache(context)).run();

        assertFalse(StorageFiles.hasArticle("42", 0, context));
        assertFalse(new File(context.getFilesDir(), "CyraTix").exists());
        assertTrue(StorageFiles.hasArticle("43", 1, context));
    }
}
