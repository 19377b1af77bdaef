// Stand-in for the support library's PreferenceFragmentCompat, handing on to android.preference.PreferenceFragment.
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {
    /** The handler message that shows the manager's screen in the list. */
    protected static final int MSG_BIND_PREFERENCES = 1;

    /** The manager; made in onCreate before onCreatePreferences runs. */
    protected PreferenceManager preferenceManager;
    /** Set once there is a screen to show. */
    protected boolean havePrefs;
    /** Set once the list exists, so a screen can be shown at once. */
    protected boolean initDone;
    /** The context the preferences are made in. */
    protected Context styledContext;
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES) {
                bindPreferences();
            }
        }
    };

    /** Puts the preferences in place; called at the end of onCreate. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    /**
     * The screen shown, or null. The support library calls it getPreferenceScreen, a name that the
     * framework fragment under this stand-in holds with another type.
     */
    public PreferenceScreen getSupportPreferenceScreen() {
        return preferenceManager.preferenceScreen;
    }

    /** The preference under the key, or null (also for a null key). */
    public Preference findPreference(String key) {
        return key == null || preferenceManager.preferenceScreen == null
                ? null : preferenceManager.preferenceScreen.findPreference(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(this);
        styledContext = getActivity();
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initDone = true;
        if (havePrefs) {
            bindPreferences();
        }
    }

    private void bindPreferences() {
        // The framework binds the screen to the list; setting the screen it already has does nothing.
        setPreferenceScreen(preferenceManager.preferenceScreen.screen);
    }
}
