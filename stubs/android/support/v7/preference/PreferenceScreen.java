// Stand-in for the support library's PreferenceScreen, wrapping an android.preference.PreferenceScreen.
package android.support.v7.preference;

public class PreferenceScreen {
    final android.preference.PreferenceScreen screen;

    PreferenceScreen(android.preference.PreferenceScreen screen) {
        this.screen = screen;
    }

    /** The preference under the key, or null. */
    public Preference findPreference(CharSequence key) {
        return Preference.wrap(screen.findPreference(key));
    }

    /** Called when another screen takes this one's place; the fragment unbinds the old one when it binds the new. */
    public void onDetached() {
    }
}
