// Stand-in for the ad loader: no ad network, so banners never load and an interstitial goes straight on to its activity.
package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdLoader {
    /** Would load the content ad into the container (which may be null). */
    static void load(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads when a screen comes back. */
    static void onActivityRestart() {
    }

    static void onActivityStopped(Activity activity) {
    }

    /** Runs the starter at once, as after an interstitial. */
    static void showInterstitial(Activity activity, ActivityStarter starter) {
        starter.run();
    }
}
