// Stand-in for the support library's PreferenceFragmentCompat, handing on to android.preference.PreferenceFragment.
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {
    /** The manager; made in onCreate before a() runs. */
    protected PreferenceManager a;
    /** Set once there is a screen to show. */
    protected boolean b;
    /** Set once the list exists, so a screen can be shown at once. */
    protected boolean c;
    /** The context the preferences are made in. */
    protected Context d_3;
    /** Message 1 shows the manager's screen in the list. */
    protected final Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showScreen();
            }
        }
    };

    /** Puts the preferences in place; called at the end of onCreate. */
    public abstract void a();

    /** The screen shown, or null. */
    public PreferenceScreen b() {
        return a.c;
    }

    /** The preference under the key, or null (also for a null key). */
    public Preference a(String key) {
        return key == null || a.c == null ? null : a.c.c(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a = new PreferenceManager(this);
        d_3 = getActivity();
        a();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        c = true;
        if (b) {
            showScreen();
        }
    }

    private void showScreen() {
        // The framework binds the screen to the list; setting the screen it already has does nothing.
        setPreferenceScreen(a.c.screen);
    }
}
