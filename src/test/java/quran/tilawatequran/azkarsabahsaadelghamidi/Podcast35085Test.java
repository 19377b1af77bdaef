/*
 * Drives the first podcast's list screen and its episode screen under Robolectric, against feeds
 * that ScreenTestSupport serves over a local HttpServer. The tests cover feed expansion and
 * saving, download-state rows, context and options menus, playback controls, and the repeat and
 * shuffle indicators. Each test gets a fresh ScreenTestSupport in setUp. The test uses it to step
 * or run the services the screens start (host.step, host.run, host.runUntil) and to read the audio
 * and cache state the screens act on (host.audio, host.cache). The private helpers wrap the shared
 * static ones so that a pick also runs whatever the chosen item started, and play advances the
 * main looper's clock so that playback moves on.
 */
package quran.tilawatequran.azkarsabahsaadelghamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quran.tilawatequran.azkarsabahsaadelghamidi.ScreenTestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import com.sun.net.httpserver.HttpServer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The first podcast's list and episode screens, opened from the home screen, on the shipped feed
 * served on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast35085Test {
	/**
	 * The playlist manager's action prefix followed by "action."; appending "LOAD" or "EXPAND"
	 * gives the action strings that host.step and host.run report, so a test can tell which
	 * request the manager received.
	 */
	private static final String MANAGER = Podcast35085_PlaylistManager.getActionPrefix() + "action.";
	private ScreenTestSupport host;
	/**
	 * A new server is started in each setUp and stopped in tearDown, so no test sees another
	 * test's server.
	 */
	private HttpServer feeds;
	private String episode1;
	private String episode2;

	@Before
	public void setUp() throws Exception {
		host = new ScreenTestSupport();
		feeds = ScreenTestSupport.startFeeds();
		// Both URIs sit under the served base address and are the keys the tests pass to
		// host.cache when they download, query or force a state.
		episode1 = ScreenTestSupport.feedBase + "/Podcast35085_episode_1.wav";
		episode2 = ScreenTestSupport.feedBase + "/Podcast35085_episode_2.wav";
	}

	@After
	public void tearDown() {
		// Stopped with no delay before the host is torn down.
		feeds.stop(0);
		host.tearDown();
	}

	/** The list screen as the home screen opens it. */
	private ActivityController<Podcast35085> openList() {
		// Returns the controller rather than the activity so that a test can pause, stop and
		// destroy the screen and then open a new one, as a later start would.
		return openFromHome(Podcast35085.class, 1);
	}

	/** The list screen once its first start has expanded the feed. */
	private Podcast35085 expandedList() throws Exception {
		Podcast35085 screen = openList().get();
		// Runs every service the start launched, including the playlist manager's requests, so the
		// rows are filled before the caller looks at them.
		host.run();
		return screen;
	}

	private static int rowCount(Podcast35085 screen) {
		return rows(screen).getCount();
	}

	private static Menu contextMenu(Podcast35085 screen, int position) {
		return ScreenTestSupport.contextMenu(row(screen, position));
	}

	private void pick(Activity screen, Menu menu, String title) throws Exception {
		ScreenTestSupport.pick(screen, menu, title);
		// Runs the services the chosen item started, so that callers can assert on the effect
		// straight away.
		host.run();
	}

	private static void play(long millis) {
		// Advances the main looper's clock by the given milliseconds, so that tasks posted within
		// that time run and ShadowMediaPlayer's playback position moves on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void firstStartExpandsTheFeedAndSavesItLaterStartsLoadItRefreshExpandsAgain() throws Exception {
		ActivityController<Podcast35085> first = openList();
		Podcast35085 screen = first.get();
		MenuItem refresh = menu(screen).findItem(R.id.refresh);
		// Only the first request is handled here, the manager's LOAD. The expansion stays queued,
		// which lets the status and the spinning refresh item be checked in between.
		assertEquals(MANAGER + "LOAD", host.step().getAction());
		assertEquals("no saved list", PlaylistStatus.NOT_FOUND, Podcast35085_PlaylistManager.getStatus(screen));
		assertNotNull("the refresh item spins", refresh.getActionView());
		// Running the rest lets the failed load go on to EXPAND, which stops the spinner, fills
		// two rows and writes Podcast35085_playlist.json.
		assertTrue(host.run().contains(MANAGER + "EXPAND"));
		assertNull(refresh.getActionView());
		assertEquals(2, rowCount(screen));
		assertEquals(Arrays.asList("Episode 2: evening remembrance", "A one-second tone at 392 Hz standing in for the second episode."),
				Arrays.asList(text(row(screen, 1), R.id.row_title), text(row(screen, 1), R.id.row_subtitle)));
		assertEquals(PlaylistStatus.SAVED, Podcast35085_PlaylistManager.getStatus(screen));
		assertTrue(screen.getFileStreamPath("Podcast35085_playlist.json").exists());
		first.pause().stop().destroy();
		host.run();

		// A later start (in a new process) loads the saved list without expanding the feed.
		Podcast35085_PlaylistManager.setCurrentPlaylist(null);
		screen = openList().get();
		List<String> actions = host.run();
		assertTrue(actions.contains(MANAGER + "LOAD") && !actions.contains(MANAGER + "EXPAND"));
		assertEquals(2, rowCount(screen));
		assertEquals("Episode 1: morning remembrance", text(row(screen, 0), R.id.row_title));

		// Refresh expands the feed again.
		Menu menu = menu(screen);
		// The item is selected directly rather than through pick, so that the spinner can be seen
		// before host.run handles the request.
		screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		// Exactly one request runs: a refresh goes straight to EXPAND without a LOAD first.
		assertEquals(Arrays.asList(MANAGER + "EXPAND"), host.run());
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertEquals(2, rowCount(screen));
	}

	@Test
	public void aFeedThatCannotBeFetchedStopsTheSpinnerAndListsNothing() throws Exception {
		feeds.removeContext("/"); // the port stays taken; every request is answered 404
		Podcast35085 screen = openList().get();
		MenuItem refresh = menu(screen).findItem(R.id.refresh);
		host.run();
		// With every request answered 404, the expansion ends in ERROR_EXPANDING, yet the refresh
		// item still stops spinning and no rows are added.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast35085_PlaylistManager.getStatus(screen));
		assertNull(refresh.getActionView());
		assertEquals(0, rowCount(screen));
	}

	@Test
	public void rowsShowEachEpisodesDownloadStateAndFollowIt() throws Exception {
		Podcast35085 screen = expandedList();
		assertEquals("(gone)", text(shownRow(screen, 0), R.id.row_status));
		// The download is started through the cache, and runUntil keeps running the started
		// services until the cache reports the file as cached.
		host.cache.download(episode1, false);
		host.runUntil("the download", () -> host.cache.isCached(episode1));
		assertEquals("Downloaded", text(shownRow(screen, 0), R.id.row_status));
		assertEquals("(gone)", text(shownRow(screen, 1), R.id.row_status));

		// Playing a downloaded row plays from the cache, and only the playing row's state column
		// reads "Playing"; the other row's is empty.
		pick(screen, contextMenu(screen, 0), "Play");
		assertTrue(host.audio.isPlayingFromCache());
		assertEquals(Arrays.asList("Playing", ""), Arrays.asList(text(shownRow(screen, 0), R.id.row_state), text(shownRow(screen, 1), R.id.row_state)));
	}

	@Test
	public void rowTapOpensTheEpisodeScreenAtThatEpisode() throws Exception {
		Podcast35085 screen = expandedList();
		row(screen, 1).performClick();
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast35085_Episode.class.getName(), opened.getComponent().getClassName());
		// Robolectric only records started activities, so the episode screen is built and set up
		// from the recorded intent.
		Podcast35085_Episode episode = Robolectric.buildActivity(Podcast35085_Episode.class, opened).setup().get();
		host.run();
		assertEquals(Arrays.asList("Episode 2: evening remembrance", "2 of 2",
				"A one-second tone at 392 Hz standing in for the second episode."),
				Arrays.asList(text(episode, R.id.title_text), text(episode, R.id.track_text), text(episode, R.id.description_text)));
		// Only checks that some date is shown; the shown text is also the failure message.
		assertTrue(text(episode, R.id.date_text), text(episode, R.id.date_text).length() > 0);
	}

	@Test
	public void rowContextMenuOffersWhatTheRowsStateAllows() throws Exception {
		Podcast35085 screen = expandedList();
		// Downloads, track info, share and ringtones are switched off in this screen.
		assertEquals(Arrays.asList("Stream"), titles(contextMenu(screen, 0)));

		pick(screen, contextMenu(screen, 0), "Stream");
		assertTrue(host.audio.isPlaying() && host.audio.isStreaming());
		// Half a second of playback, after which the row's menu adds Pause, Stop and Rewind to
		// Stream.
		play(500);
		assertEquals(Arrays.asList("Stream", "Pause", "Stop", "Rewind"), titles(contextMenu(screen, 0)));
		pick(screen, contextMenu(screen, 0), "Rewind");
		// Rewind brings the position back to 0.
		assertEquals(0, host.audio.getPosition());
		pick(screen, contextMenu(screen, 0), "Pause");
		assertTrue(host.audio.isPaused());
		pick(screen, contextMenu(screen, 0), "Stop");
		assertTrue(host.audio.isStopped());

		// Forcing the second episode's cache state to DOWNLOADING leaves Cancel download as that
		// row's only choice.
		host.cache.setStatus(episode2, CacheItem.CacheState.DOWNLOADING);
		assertEquals(Arrays.asList("Cancel download"), titles(contextMenu(screen, 1)));

		host.cache.download(episode1, false);
		host.runUntil("the download", () -> host.cache.isCached(episode1));
		// Once the first episode is cached, its row offers Play and Delete download instead of
		// Stream.
		assertEquals(Arrays.asList("Play", "Delete download"), titles(contextMenu(screen, 0)));
		pick(screen, contextMenu(screen, 0), "Delete download");
		host.runUntil("the deletion", () -> !host.cache.isCached(episode1));
		// Deleting the file also shows the downloaded_file_deleted string as a toast.
		assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	/** The episode screen at the first episode, opened from the list. */
	private Podcast35085_Episode episode(Podcast35085 screen) throws Exception {
		// The tap starts the episode screen at the first episode. The screen is then built from
		// that intent, and its services are run before it is returned.
		row(screen, 0).performClick();
		Podcast35085_Episode episode = Robolectric.buildActivity(Podcast35085_Episode.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		host.run();
		return episode;
	}

	@Test
	public void episodePlaysAndPausesWithItsSeekBarAndTimes() throws Exception {
		// Every data source reports a 3000 ms duration with no preparation delay, so the seek
		// bar's maximum is 3000 and the total time reads 0:03.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(3000, 0));
		Podcast35085_Episode episode = episode(expandedList());
		episode.findViewById(R.id.play).performClick();
		host.run();
		assertTrue(host.audio.isStreaming() && host.audio.isPlaying());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
		assertEquals("0:03", text(episode, R.id.time_total));
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		assertEquals(3000, seekBar.getMax());
		play(1500);
		// After 1500 ms of looper time the progress must lie between 1000 and 1500, which allows
		// for updates that lag behind the player. The current time shows whole seconds, so it
		// reads 0:01.
		assertTrue(String.valueOf(seekBar.getProgress()), seekBar.getProgress() >= 1000 && seekBar.getProgress() <= 1500);
		assertEquals("0:01", text(episode, R.id.time_current));

		episode.findViewById(R.id.pause).performClick();
		host.run();
		assertTrue(host.audio.isPaused());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		assertEquals("Paused", text(episode, R.id.status_text));
		// Calls the seek bar's listener as a user drag would (fromUser true); the paused player
		// then sits at 200 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 200, true);
		ScreenTestSupport.idle();
		assertEquals(200, host.audio.getPosition());
	}

	@Test
	public void episodeDownloadsFirstInDownloadModeShowingItsProgress() throws Exception {
		Podcast35085 screen = expandedList();
		// The play mode is set to DOWNLOAD before the episode screen opens, so the play tap
		// downloads instead of playing.
		PreferenceManager.getDefaultSharedPreferences(screen).edit()
				.putString(PodcastPreferences.DEFAULT_PLAY_MODE, PlaybackMode.DOWNLOAD.name()).commit();
		Podcast35085_Episode episode = episode(screen);
		episode.findViewById(R.id.play).performClick();
		host.runUntil("the download", () -> host.cache.isCached(episode1));
		assertFalse(host.audio.isPlaying());
		assertEquals("Downloaded", text(episode, R.id.status_text));
		ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
		// Once the download ends, the progress bar keeps its maximum of 15 but is hidden.
		assertEquals(15, progress.getMax());
		assertEquals(View.GONE, progress.getVisibility());

		// A second tap finds the file cached and plays it from the cache.
		episode.findViewById(R.id.play).performClick();
		host.run();
		assertTrue(host.audio.isPlaying() && host.audio.isPlayingFromCache());
	}

	@Test
	public void episodeOptionsMenu() throws Exception {
		Podcast35085_Episode episode = episode(expandedList());
		// Downloads and share are switched off in this screen; nothing plays yet.
		assertEquals(Arrays.asList("Rewind", "Stop", "Settings"), titles(menu(episode)));
		pick(episode, menu(episode), "Settings");
		assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

		episode.findViewById(R.id.play).performClick();
		host.run();
		// TRACK_INDEX 1 moves the screen to the second episode while the first one plays, which
		// adds Go to current track to the menu; choosing it goes back to 1 of 2.
		episode.onNewIntent(new Intent(episode, Podcast35085_Episode.class).putExtra("TRACK_INDEX", 1));
		assertEquals("2 of 2", text(episode, R.id.track_text));
		assertTrue(titles(menu(episode)).contains("Go to current track"));
		pick(episode, menu(episode), "Go to current track");
		assertEquals("1 of 2", text(episode, R.id.track_text));
		pick(episode, menu(episode), "Stop");
		assertTrue(host.audio.isStopped());
	}

	@Test
	public void listOptionsMenu() throws Exception {
		Podcast35085 screen = expandedList();
		// Nothing plays yet, so there is no current track to go to; share is off in this screen.
		assertEquals(Arrays.asList("Refresh", "Shuffle", "Repeat", "Stop", "Settings"), titles(menu(screen)));

		// Streaming the second row gives the list a current track, so Go to current track later
		// opens the episode screen at index 1.
		pick(screen, contextMenu(screen, 1), "Stream");
		// Repeat and shuffle choices sit in submenus of their items, not in the options menu
		// itself.
		pick(screen, menu(screen).findItem(R.id.repeat_mode).getSubMenu(), "Repeat all tracks");
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		pick(screen, menu(screen).findItem(R.id.shuffle_mode).getSubMenu(), "Shuffle on");
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, host.audio.getPlaybackOrder());
		pick(screen, menu(screen), "Go to current track");
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
		pick(screen, menu(screen), "Stop");
		assertTrue(host.audio.isStopped());
		pick(screen, menu(screen), "Settings");
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void repeatIndicatorCyclesAndTheChoiceSurvivesReloads() throws Exception {
		ActivityController<Podcast35085> first = openList();
		Podcast35085 screen = first.get();
		host.run();
		// Each press moves the repeat mode one step, from off to one track to all tracks and back
		// to off, and toasts the new mode. Four presses from off end on one track.
		for (String toast : new String[] {"Repeating the current track", "Repeating all tracks", "Repeat is off", "Repeating the current track"}) {
			ScreenTestSupport.press(screen, R.id.indicator_repeat);
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
		}
		// A refresh expands the list again, and a later start loads it: both keep the choice.
		pick(screen, menu(screen), "Refresh");
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		first.pause().stop().destroy();
		host.run();
		screen = openList().get();
		assertTrue(host.run().contains(MANAGER + "LOAD"));
		// The reloaded list starts in one-track mode, so a single press gives "Repeating all
		// tracks".
		ScreenTestSupport.press(screen, R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shuffleIndicatorTogglesTheListsOrder() throws Exception {
		// The shared helper presses the shuffle indicator on this expanded list and checks the
		// playback order it sets.
		host.assertShuffleIndicatorToggles(expandedList());
	}
}
