package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * This fragment shows the podcast preferences.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Throws a RuntimeException when preferenceManager is null, before anything else is touched.
		if (preferenceManager == null) {
			throw new RuntimeException(
					"This should be called after super.onCreate.");
		}

		final PreferenceScreen preferenceScreen = preferenceManager.inflateFromResource(styledContext,
				R.xml.podcast_preferences, getSupportPreferenceScreen());
		// Replace the preference screen of the manager if it changed
		boolean screenChanged;
		// onDetached() runs on the old screen only when a different one takes its place.
		// screenChanged is true only after that replacement.
		if (preferenceScreen != preferenceManager.preferenceScreen) {
			if (preferenceManager.preferenceScreen != null) {
				preferenceManager.preferenceScreen.onDetached();
			}
			preferenceManager.preferenceScreen = preferenceScreen;
			screenChanged = true;
		} else {
			screenChanged = false;
		}
		if (screenChanged && preferenceScreen != null) {
			havePrefs = true;
			if (initDone) {
				// The hasMessages guard keeps at most one bind message queued across repeated calls.
				if (!handler.hasMessages(MSG_BIND_PREFERENCES)) {
					handler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
				}
			}
		}

		// onResume relies on this lookup finding a ListPreference under the key.
		playModePreference = (ListPreference) getSupportPreferenceScreen().findPreference(
				PodcastPreferences.DEFAULT_PLAY_MODE);
	}

	@Override
	public void onPause() {
		// Unregistered here and registered in onResume, so no callbacks arrive while paused and
		// the calls stay paired.
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		playModePreference.setSummary(playModePreference.getEntry().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(@Nullable SharedPreferences prefs,
	                                      @Nullable String key) {
		// The key may name any preference; only list preferences are updated.
		Preference pref = findPreference(key);

		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}

}
