/*
 * Resolves a theme attribute to a color or drawable by reading it from the app's dark or light
 * style, picked by whether ArticleUtils.getNightModeJson returns non-null, or from a style the
 * caller names.
 */
package app.storage;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.cyratix.ArticleUtils;
import com.cyratix.R;

public class ThemeColors {

    public static int getThemeColor(Activity context, int attrsId) {
        boolean isNight = false;

        if (ArticleUtils.getNightModeJson(context, 0) != null) {
            isNight = true;
        }

        // getResourceId falls back to 0 when the attribute is absent from the style, and getColor
        // then throws Resources.NotFoundException.
        int attrId = context.getTheme().obtainStyledAttributes(isNight ? R.style.Theme_Ps_dark : R.style.Theme_Ps_Light, new int[]{attrsId}).getResourceId(0, 0);

        return context.getResources().getColor(attrId);

    }

    public static int getThemeColorFromStyle(Activity context, int attrsId, int style) {

        int attrId = context.getTheme().obtainStyledAttributes(style, new int[]{attrsId}).getResourceId(0, 0);

        return context.getResources().getColor(attrId);

    }

    public static Drawable getThemeDrawable(Activity context, int attrsId) {
        boolean isNight = false;

        if (ArticleUtils.getNightModeJson(context, 0) != null) {
            isNight = true;
        }

        // Same style choice as getThemeColor, resolved to a drawable instead of a color.
        int attrId = context.getTheme().obtainStyledAttributes(isNight ? R.style.Theme_Ps_dark : R.style.Theme_Ps_Light, new int[]{attrsId}).getResourceId(0, 0);

        return context.getResources().getDrawable(attrId);
    }

}
