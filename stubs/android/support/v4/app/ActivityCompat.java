// Stand-in for the support library's ActivityCompat (runtime permissions), handing on to android.app.Activity.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    // Below API 23 declared permissions are granted at install, so the callers (who ask only after
    // checkSelfPermission reports a denial) reach these two on API 23 and later only.

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** The answer comes back in the activity's onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
