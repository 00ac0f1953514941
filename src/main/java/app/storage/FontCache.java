/*
 * Loads each font once and reuses the Typeface after that: the static map keys typefaces by id,
 * and the synchronized getter checks it, loads from the app's assets on a miss and stores the
 * result, so concurrent callers cannot load one id twice.
 */
package app.storage;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's fonts by number, each loaded from the assets once: 2 body text, 3 titles,
 * 4 chart labels.
 */
public class FontCache {

    private static final Map<Integer, Typeface> cache = new HashMap<Integer, Typeface>();

    public static synchronized Typeface getTypeface(Context context, int fontId) {
        Typeface typeface = cache.get(fontId);
        if (typeface == null) {
            String path;
            switch (fontId) {
                case 3:
                    path = "fonts/DejaVuSans-Bold.ttf";
                    break;
                case 4:
                    path = "fonts/DejaVuSansCondensed.ttf";
                    break;
                // Any id other than 3 or 4 loads the regular face; each such id still gets its own
                // cache entry and its own load.
                default:
                    path = "fonts/DejaVuSans.ttf";
            }
            typeface = Typeface.createFromAsset(context.getAssets(), path);
            cache.put(fontId, typeface);
        }
        return typeface;
    }
}
