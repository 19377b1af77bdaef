package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.content.SharedPreferences;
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
	public final void a() {
		// Throws a RuntimeException when a is null, before anything else is touched.
		if (a == null) {
			throw new RuntimeException(
					"This should be called after super.onCreate.");
		}

		final PreferenceScreen preferenceScreen = a.a(d_3,
				b());
		// Replace the preference screen of the manager if it changed
		final PreferenceManager preferenceManager = a;
		boolean screenChanged;
		// l() runs on the old screen only when a different one takes its place. screenChanged is
		// true only after that replacement.
		if (preferenceScreen != preferenceManager.c) {
			if (preferenceManager.c != null) {
				preferenceManager.c.l();
			}
			preferenceManager.c = preferenceScreen;
			screenChanged = true;
		} else {
			screenChanged = false;
		}
		if (screenChanged && preferenceScreen != null) {
			b = true;
			if (c) {
				// The hasMessages guard keeps at most one message 1 queued across repeated calls.
				if (!e.hasMessages(1)) {
					e.obtainMessage(1).sendToTarget();
				}
			}
		}

		// onResume relies on this lookup finding a ListPreference under the key.
		playModePreference = (ListPreference) b().c(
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
		playModePreference.a((CharSequence) playModePreference.f().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(@Nullable SharedPreferences prefs,
	                                      @Nullable String key) {
		// The key may name any preference; only list preferences are updated.
		Preference pref = a(key);

		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.a(listPref.f());
		}
	}

}
