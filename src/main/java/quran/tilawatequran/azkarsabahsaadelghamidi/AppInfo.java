package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.content.Context;

/**
 * Names of the app and of its screens, as string resource ids and texts.
 */
final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string id of the app name (the manifest's label).
     */
    static int getNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string id of a screen's title, R.string.&lt;class&gt;_activity_title, from its class name;
     * 0 when there is none.
     */
    static int getActivityId(Context context, String className) {
        String name = className.substring(className.lastIndexOf('.') + 1);
        return context.getResources().getIdentifier(name + "_activity_title", "string",
                context.getPackageName());
    }

    /**
     * The text of a string id from the two methods above; the app name for an id of 0 or -1.
     */
    static String getName(Context context, int id) {
        if (id > 0) {
            return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
