package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an intent from an activity when run, e.g. once AdLoader is done with an interstitial.
 */
final class ActivityStarter implements Runnable {

    private final Activity activity;
    private final Intent intent;

    ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
