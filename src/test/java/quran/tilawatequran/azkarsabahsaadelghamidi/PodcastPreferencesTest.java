/*
 * Drives the podcast preferences screen under Robolectric. It checks that the play-mode list
 * starts at streaming, then picks the list's second entry. It then checks that the choice reaches
 * the default shared preferences, the shown summary and PodcastPreferences.getPlayMode, and that
 * Up finishes the screen.
 */
package quran.tilawatequran.azkarsabahsaadelghamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
	@Test
	public void choosingDownloadStoresItAndUpFinishes() {
		ActivityController<PodcastPreferences> controller =
				Robolectric.buildActivity(PodcastPreferences.class).setup();
		PodcastPreferences screen = controller.get();
		assertEquals(screen.getString(R.string.options_menu_preferences), screen.getActionBar().getTitle());
		PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference(PodcastPreferences.DEFAULT_PLAY_MODE);
		assertEquals("Stream", playMode.getSummary().toString());
		assertEquals(PlaybackMode.STREAM, PodcastPreferences.getPlayMode(screen));

		// The choice the list preference's dialog makes when its download entry is picked.
		playMode.setValue(playMode.getEntryValues()[1].toString());
		// Runs anything the change posted to the main looper before the stored value and the
		// summary are read.
		ShadowLooper.idleMainLooper();

		// The stored value is the enum constant's name, so this holds only when entry value 1 is
		// "DOWNLOAD".
		assertEquals(PlaybackMode.DOWNLOAD.name(), PreferenceManager.getDefaultSharedPreferences(screen)
				.getString(PodcastPreferences.DEFAULT_PLAY_MODE, null));
		assertEquals("Download", playMode.getSummary().toString());
		assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getPlayMode(screen));

		// Up (android.R.id.home) is expected to finish this screen, not start another one.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(screen.isFinishing());
	}
}
