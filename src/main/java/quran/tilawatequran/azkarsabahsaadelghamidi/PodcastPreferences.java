/*
 * Settings screen: it inflates its layout, places a PodcastPreferencesFragment in the content
 * container, makes the toolbar its action bar with an up button, and closes when up is pressed. A
 * static helper reads the chosen playback mode from the default shared preferences, which is where
 * the fragment's settings are stored.
 */
package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * The settings activity.
 */
public class PodcastPreferences extends AppCompatActivity {
	/**
	 * The preference key for the selected playback mode. See
	 * {@link #getPlayMode(Context)}.
	 */
	public static final String DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

	/**
	 * Null when the layout has no view with the toolbar id; in that case it is never set as the
	 * support action bar.
	 */
	protected Toolbar toolbar;

	/**
	 * Gets the user's preferred playback mode
	 *
	 * @param context the context in which the preferences are retrieved
	 * @return the user's preferred playback mode
	 */
	@NonNull
	public static PlaybackMode getPlayMode(@NonNull Context context) {
		// STREAM is returned when the key is absent, while a stored string that names no
		// PlaybackMode constant makes valueOf throw IllegalArgumentException.
		PlaybackMode mode = PlaybackMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			mode = PlaybackMode.valueOf(prefs.getString(DEFAULT_PLAY_MODE,
					PlaybackMode.STREAM.name()));
		}
		return mode;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.podcast_pref_content,
						new PodcastPreferencesFragment()).commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		switch (item.getItemId()) {
			// The up button finishes the activity, and the item still goes on to the superclass
			// handler afterwards.
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The stop is reported to AdLoader with this activity, after the superclass call.
		AdLoader.onActivityStopped(this);
	}
}
