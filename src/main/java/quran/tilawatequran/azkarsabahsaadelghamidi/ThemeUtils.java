package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours read from the app theme and from the theme that R.attr.toolbar_theme names.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that a theme attribute points at, or 0 when the theme does not set it.
     */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The context with the given theme laid over it, for reading that theme's colours.
     */
    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour.
     */
    static int getTextColor(Context context) {
        return readColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The theme's accent colour, or fallback when it has none.
     */
    static int readAccentColor(Context context, int fallback) {
        return readColor(context, android.R.attr.colorAccent, fallback);
    }

    /**
     * The colour that a theme attribute holds, 0 when it is not set.
     */
    static int getColor(Context context, int attr) {
        return readColor(context, attr, 0);
    }

    private static int readColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
