// Stand-in for the support library's PreferenceManager, handing on to android.preference.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
    /** The screen the fragment shows, or null before it has one. */
    public PreferenceScreen preferenceScreen;

    private final PreferenceFragmentCompat fragment;

    PreferenceManager(PreferenceFragmentCompat fragment) {
        this.fragment = fragment;
    }

    /** The file the preference screens read and write. */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The preferences of the XML resource, added to root's screen (a new one when root is null).
     * The framework inflates them in the fragment's context into the fragment's own screen.
     */
    public PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen root) {
        fragment.addPreferencesFromResource(resId);
        android.preference.PreferenceScreen screen = fragment.getPreferenceScreen();
        return root != null && root.screen == screen ? root : new PreferenceScreen(screen);
    }
}
