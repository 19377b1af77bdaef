/*
 * Drives the second podcast's list and episode screens under Robolectric, against locally served
 * feeds. The tests cover feed expansion and saving, row download states, context and toolbar
 * menus, streaming, download mode, seeking, and the tasks and callbacks behind the track info
 * dialog. setUp makes every media source a minute long before starting the feeds. Each test then
 * opens the list through the home screen and uses the shared ScreenTestSupport host to run the
 * services the screens start and to read the audio and cache state. These screens hold their
 * options menu in a toolbar, so the helpers read it from there and run onPrepareOptionsMenu before
 * listing its items, as opening the menu would.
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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toolbar;
import com.sun.net.httpserver.HttpServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The second podcast's list and episode screens, opened from the home screen, on the shipped
 * feed served on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast35086Test {
	/**
	 * The package's action prefix. Joined with "FileDownloader.action.CANCEL",
	 * "FileDownloader.broadcast.PROGRESS" or "extra.FROM_URI", it gives the downloader's intent
	 * names that the tests match.
	 */
	private static final String PREFIX = ScreenTestSupport.PREFIX;
	private ScreenTestSupport host;
	private HttpServer feeds;
	/**
	 * Holds the latest list screen's controller, so that a test can destroy that screen and open a
	 * new one, as a later start would.
	 */
	private ActivityController<Podcast35086> listController;

	@Before
	public void setUp() throws Exception {
		host = new ScreenTestSupport();
		// Minute-long tracks, so that seeking shows in the times.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(60000, 0));
		feeds = ScreenTestSupport.startFeeds();
	}

	@After
	public void tearDown() {
		feeds.stop(0);
		host.tearDown();
	}

	/** The list screen as the home screen opens it, before the services it started have run. */
	private Podcast35086 openList() {
		listController = openFromHome(Podcast35086.class, 2);
		return listController.get();
	}

	private Podcast35086 openLoadedList() throws Exception {
		Podcast35086 list = openList();
		host.run();
		return list;
	}

	/** Runs the started services up to and including the playlist manager's request. */
	private void runUntilManagerRan() throws Exception {
		// Handles one started service request at a time, discarding each, until it has handled the
		// one addressed to Podcast35086_PlaylistManager. Later requests stay queued, so the
		// refresh item can still be seen spinning.
		while (!host.step().getComponent().getClassName().equals(Podcast35086_PlaylistManager.class.getName())) {
		}
	}

	/** The screen's options menu, as its toolbar holds it. */
	private static Menu optionsMenu(Activity screen) {
		// Idles the main looper first, so that posted menu updates are in the toolbar's menu.
		idle();
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	/** The items the screen's options menu shows when opened. */
	private static List<String> openOptionsMenu(Activity screen) {
		// Which items show depends on the playback state, so onPrepareOptionsMenu runs before the
		// titles are read, and the menu is fetched again afterwards.
		screen.onPrepareOptionsMenu(optionsMenu(screen));
		return titles(optionsMenu(screen));
	}

	private static void selectOption(Activity screen, int id) {
		// Asserts that the screen handled the item, then idles so that the work it posted runs.
		assertTrue(screen.onOptionsItemSelected(optionsMenu(screen).findItem(id)));
		idle();
	}

	private static AudioItem playlistItem(int index) {
		// Reads the item from the manager's current playlist, which the list's load or expansion
		// has set.
		return Podcast35086_PlaylistManager.getCurrentPlaylist().getItem(index);
	}

	/** The episode screen that a tap on the row opens. */
	private Podcast35086_Episode openEpisode(Podcast35086 list, int position) throws Exception {
		shownRow(list, position).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast35086_Episode.class.getName(), intent.getComponent().getClassName());
		Podcast35086_Episode episode = Robolectric.buildActivity(Podcast35086_Episode.class, intent).setup().get();
		host.run();
		return episode;
	}

	/** Plays the shown episode by a tap on its play button. */
	private void tapPlay(Podcast35086_Episode episode) throws Exception {
		episode.findViewById(R.id.play).performClick();
		host.run();
	}

	@Test
	public void firstStartExpandsTheFeedWhileTheRefreshItemSpinsAndSavesTheList() throws Exception {
		Podcast35086 list = openList();
		// No saved list yet: the load finds none and the feed's expansion is started.
		runUntilManagerRan();
		assertNotNull("spinning", optionsMenu(list).findItem(R.id.refresh).getActionView());
		assertTrue(host.run().contains(Podcast35086_PlaylistManager.getActionPrefix() + "action.EXPAND"));
		assertNull(optionsMenu(list).findItem(R.id.refresh).getActionView());
		// The feed expands to three rows.
		assertEquals(3, rows(list).getAdapter().getCount());
		assertEquals(Arrays.asList("Recitation 1", "A one-second tone at 784 Hz standing in for the first recitation."),
				Arrays.asList(text(shownRow(list, 0), R.id.row_title), text(shownRow(list, 0), R.id.row_subtitle)));
		assertTrue(host.app.getFileStreamPath("Podcast35086_playlist.json").exists());
	}

	@Test
	public void laterStartLoadsTheSavedListAndRefreshExpandsItAgain() throws Exception {
		openLoadedList();
		listController.pause().stop().destroy();
		host.run();

		Podcast35086 list = openList();
		// A later start finds the saved list and runs no EXPAND, yet shows the same three rows.
		assertFalse(host.run().contains(Podcast35086_PlaylistManager.getActionPrefix() + "action.EXPAND"));
		assertEquals(3, rows(list).getAdapter().getCount());
		assertEquals("Recitation 3", text(shownRow(list, 2), R.id.row_title));

		selectOption(list, R.id.refresh);
		assertNotNull("spinning", optionsMenu(list).findItem(R.id.refresh).getActionView());
		assertEquals(Arrays.asList(Podcast35086_PlaylistManager.getActionPrefix() + "action.EXPAND"), host.run());
		assertNull(optionsMenu(list).findItem(R.id.refresh).getActionView());
		assertEquals(3, rows(list).getAdapter().getCount());
	}

	@Test
	public void rowsShowEachEpisodesDownloadStateAndFollowIt() throws Exception {
		Podcast35086 list = openLoadedList();
		String uri = playlistItem(1).uri;
		assertEquals("(gone)", text(shownRow(list, 1), R.id.row_status));
		host.cache.download(uri, false);
		// Idling alone is enough to show "Queued": the row changes before any service has run the
		// download.
		idle();
		assertEquals("Queued", text(shownRow(list, 1), R.id.row_status));
		host.runUntil("download", () -> host.cache.isCached(uri));
		assertEquals("Downloaded", text(shownRow(list, 1), R.id.row_status));
		assertEquals("(gone)", text(shownRow(list, 0), R.id.row_status));
	}

	@Test
	public void rowTapOpensTheEpisodeScreenAtThatEpisode() throws Exception {
		Podcast35086_Episode episode = openEpisode(openLoadedList(), 1);
		assertEquals(Arrays.asList("Recitation 2", "2 of 3", "Jan 13, 2023",
				"A one-second tone at 880 Hz standing in for the second recitation."),
				texts(episode, R.id.title_text, R.id.track_text, R.id.date_text, R.id.description_text));
	}

	@Test
	public void rowContextMenuOffersWhatTheRowsStateAllows() throws Exception {
		Podcast35086 list = openLoadedList();
		assertEquals(Arrays.asList("Stream"), titles(contextMenu(shownRow(list, 0))));
		pick(list, contextMenu(shownRow(list, 0)), "Stream");
		host.run();
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
		// Streaming the first row sets the player's track index to 0.
		assertEquals(0, host.audio.trackIndex);
		assertEquals("Playing", text(shownRow(list, 0), R.id.row_state));
		// 300 ms of playback, after which the row's menu offers Pause, Stop and Rewind.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(titles(contextMenu(shownRow(list, 0))).containsAll(Arrays.asList("Pause", "Stop", "Rewind")));
		pick(list, contextMenu(shownRow(list, 0)), "Rewind");
		assertEquals(0, host.audio.getPosition());
		pick(list, contextMenu(shownRow(list, 0)), "Pause");
		host.run();
		assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
		// Once the player is paused, Pause is no longer offered.
		assertFalse(titles(contextMenu(shownRow(list, 0))).contains("Pause"));
		pick(list, contextMenu(shownRow(list, 0)), "Stop");
		host.run();
		assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());

		// A download under way can be cancelled; a finished one plays from the cache or is deleted.
		String uri = playlistItem(1).uri;
		host.cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
		pick(list, contextMenu(shownRow(list, 1)), "Cancel download");
		// Cancel download starts the downloader with a CANCEL action and the row's URI in the
		// FROM_URI extra. peekNextStartedService reads the request before host.run handles it.
		Intent cancel = shadowOf(host.app).peekNextStartedService();
		assertEquals(PREFIX + "FileDownloader.action.CANCEL", cancel.getAction());
		assertEquals(uri, cancel.getStringExtra(PREFIX + "extra.FROM_URI"));
		host.run();
		// The forced DOWNLOADING state is put back to NONE before a real download of the same item
		// starts.
		host.cache.setStatus(uri, CacheItem.CacheState.NONE);
		host.cache.download(uri, false);
		host.runUntil("download", () -> host.cache.isCached(uri));
		assertEquals(Arrays.asList("Play", "Delete download"), titles(contextMenu(shownRow(list, 1))));
		pick(list, contextMenu(shownRow(list, 1)), "Play");
		host.run();
		assertEquals(1, host.audio.trackIndex);
		assertTrue(host.audio.isPlayingFromCache());
		pick(list, contextMenu(shownRow(list, 1)), "Stop");
		host.run();
		pick(list, contextMenu(shownRow(list, 1)), "Delete download");
		host.runUntil("delete", () -> !host.cache.isCached(uri));
	}

	@Test
	public void episodeScreenStreamsPausesAndSeeks() throws Exception {
		Podcast35086_Episode episode = openEpisode(openLoadedList(), 0);
		tapPlay(episode);
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
		assertTrue(host.audio.isStreaming());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		assertEquals(60000, seekBar.getMax());
		assertEquals("1:00", texts(episode, R.id.time_total).get(0));
		// Seeks to 30000 ms as a user drag would. The position is checked as at least 30000
		// because playback goes on, and the current time reads 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle();
		assertTrue(host.audio.getPosition() >= 30000);
		assertEquals("0:30", texts(episode, R.id.time_current).get(0));

		episode.findViewById(R.id.pause).performClick();
		host.run();
		assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		assertEquals("Paused", texts(episode, R.id.status_text).get(0));
	}

	@Test
	public void episodeScreenDownloadsFirstInDownloadModeAndShowsTheProgress() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(PodcastPreferences.DEFAULT_PLAY_MODE, "DOWNLOAD").commit();
		Podcast35086_Episode episode = openEpisode(openLoadedList(), 1);
		// Sees the screen just after the screen's own receiver has had each progress report.
		List<String> shown = new ArrayList<>();
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
				// Records the status text and the bar's progress over its maximum, for example
				// "Downloading 16.04 kB of 16.04 kB 15/15" for the last report.
				shown.add(texts(episode, R.id.status_text).get(0) + " " + bar.getProgress() + "/" + bar.getMax());
			}
		}, new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS") {{ addCategory(Intent.CATEGORY_DEFAULT); }});
		String uri = playlistItem(1).uri;
		tapPlay(episode);
		// In download mode the tap only starts the download; playback stays stopped.
		assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
		host.runUntil("download", () -> host.cache.isCached(uri));
		// The last progress report shows the whole 16.04 kB and a full bar, 15 of 15.
		assertEquals("Downloading 16.04 kB of 16.04 kB 15/15", shown.get(shown.size() - 1));
		assertEquals("Downloaded", texts(episode, R.id.status_text).get(0));
		assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
		tapPlay(episode);
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
		assertTrue(host.audio.isPlayingFromCache());
	}

	@Test
	public void aDownloadEndingWhileAnotherTrackPlaysKeepsItsOwnResumePosition() throws Exception {
		Podcast35086 list = openLoadedList();
		pick(list, contextMenu(shownRow(list, 0)), "Stream");
		host.run();
		host.audio.seekTo(30000);
		Podcast35086_Episode episode = openEpisode(list, 1);
		String uri = playlistItem(1).uri;
		// The second item's resume position is read before its download; it must be unchanged
		// afterwards, even though the first track was moved to 30000 ms in the meantime.
		int saved = host.cache.getProgress(uri);
		host.cache.download(uri, false);
		host.runUntil("download", () -> host.cache.isCached(uri));
		assertEquals("Downloaded", texts(episode, R.id.status_text).get(0));
		assertEquals(saved, host.cache.getProgress(uri));
	}

	@Test
	public void episodeOptionsMenuAndAnotherEpisodeThroughANewIntent() throws Exception {
		Podcast35086 list = openLoadedList();
		// The episode screen is built directly with TRACK_INDEX 0 rather than opened by a row tap;
		// with nothing playing, its menu lacks Go to current track.
		ActivityController<Podcast35086_Episode> controller = Robolectric.buildActivity(Podcast35086_Episode.class,
				new Intent(host.app, Podcast35086_Episode.class).putExtra("TRACK_INDEX", 0)).setup();
		host.run();
		Podcast35086_Episode episode = controller.get();
		assertEquals(Arrays.asList("Rewind", "Stop", "Settings"), openOptionsMenu(episode));
		tapPlay(episode);

		// TRACK_INDEX 2 moves the screen to the third item while the first plays, so Go to current
		// track now heads the menu, and choosing it shows Recitation 1 again.
		controller.newIntent(new Intent(host.app, Podcast35086_Episode.class).putExtra("TRACK_INDEX", 2));
		assertEquals(Arrays.asList("Recitation 3", "3 of 3"), texts(episode, R.id.title_text, R.id.track_text));
		assertEquals(Arrays.asList("Go to current track", "Rewind", "Stop", "Settings"), openOptionsMenu(episode));
		selectOption(episode, R.id.goto_current_track);
		assertEquals("Recitation 1", texts(episode, R.id.title_text).get(0));
		// Two seconds of playback give rewind something to undo; afterwards the position must be
		// under 1000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		selectOption(episode, R.id.rewind);
		assertTrue(host.audio.getPosition() < 1000);
		selectOption(episode, R.id.stop);
		host.run();
		assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
		selectOption(episode, R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void listOptionsMenuRepeatsShufflesStopsGoesToTheCurrentTrackAndOpensPreferences() throws Exception {
		Podcast35086 list = openLoadedList();
		// Nothing plays after the load, so there is no current track to go to.
		assertFalse(openOptionsMenu(list).contains("Go to current track"));
		selectOption(list, R.id.repeat_mode_all);
		// Repeat and shuffle are set through their own item ids here, with no submenu.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
		selectOption(list, R.id.shuffle_mode_on);
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, host.audio.getPlaybackOrder());
		pick(list, contextMenu(shownRow(list, 1)), "Stream");
		host.run();
		// Streaming the second row adds Go to current track, which then opens the episode screen
		// at index 1.
		assertTrue(openOptionsMenu(list).containsAll(Arrays.asList("Refresh", "Go to current track", "Repeat", "Stop", "Settings")));
		selectOption(list, R.id.goto_current_track);
		Intent episode = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast35086_Episode.class.getName(), episode.getComponent().getClassName());
		assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
		selectOption(list, R.id.stop);
		host.run();
		assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
		selectOption(list, R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shuffleAndRepeatIndicatorsCycleTheModesAndTheRepeatModeIsKept() throws Exception {
		Podcast35086 list = openLoadedList();
		host.assertShuffleIndicatorToggles(list);
		ScreenTestSupport.press(list, R.id.indicator_repeat);
		// Each press steps the repeat mode: off to one track, then to all tracks.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		ScreenTestSupport.press(list, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		// A new screen starts in the kept mode.
		listController.pause().stop().destroy();
		list = openLoadedList();
		ScreenTestSupport.press(list, R.id.indicator_repeat);
		// The new screen starts in the kept all-tracks mode, so one press turns repeat off.
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
	}

	/** The track info dialog's texts: title, artist, album, shoutcast status, description. */
	private static List<String> infoDialog() {
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		List<String> texts = new ArrayList<>();
		// Each field is read through text, in the order the dialog's fields are listed above.
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.shoutcast_text, R.id.description_text}) {
			texts.add(text(info, id));
		}
		return texts;
	}

	@Test
	public void trackInfoTasksFillAndShowTheInfoDialog() throws Exception {
		Podcast35086 list = openLoadedList();
		// A remote item whose description ends in a newline; the dialog shows "About it" without
		// it, and with no tags yet, artist, album and shoutcast read "(gone)".
		AudioItem item = new AudioItem("http://localhost/live", "Live", "About it\n", null, 0, null, null, AudioItem.TrackType.REMOTE);
		new ShowTrackInfoTask(list, item).run();
		idle();
		assertEquals(Arrays.asList("Live", "(gone)", "(gone)", "(gone)", "About it"), infoDialog());
		TrackInfo tags = new TrackInfo();
		tags.artist = "Saad";
		tags.album = "Morning";
		// Loaded tags fill the artist and album that the first dialog showed as "(gone)".
		new TrackInfoCallback(list, item).onTrackInfoLoaded(tags);
		idle();
		assertEquals(Arrays.asList("Live", "Saad", "Morning", "(gone)", "About it"), infoDialog());

		StreamFetchCallback stream = new StreamFetchCallback(list, item);
		// A result of 0 leaves lastBadHtml null, while -1 records the item's URI there.
		stream.onStreamLinkResult(item.uri, 0);
		assertNull(list.lastBadHtml);
		stream.onStreamLinkResult(item.uri, -1);
		assertEquals(item.uri, list.lastBadHtml);
		// Closed first: Robolectric prepares a managed dialog only when it makes it.
		list.removeDialog(2);
		// The metadata's "Surah" is added to the item's title after a blank line, giving
		// "Live\n\nSurah", and the shoutcast text ends with the 128 kbps bitrate.
		stream.onMetadataFetched(new StreamMetadata(5, 1, 7, 100, 3, 128, "Surah"));
		idle();
		assertEquals("Live\n\nSurah", infoDialog().get(0));
		assertTrue(infoDialog().get(3).endsWith("Bitrate: 128 kbps"));
		// The details of the stream do not stay for the next item.
		new ShowTrackInfoTask(list, item).run();
		// Showing the item again resets the stream details: the title is back to "Live", the
		// artist is empty and the shoutcast text is null.
		assertEquals(Arrays.asList("Live", "", null), Arrays.asList(list.trackInfoTitle, list.trackInfoArtist, list.trackInfoShoutcast));

		// The error task shows "Unable to get track info" as a toast.
		new TrackInfoErrorTask(list).run();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}
