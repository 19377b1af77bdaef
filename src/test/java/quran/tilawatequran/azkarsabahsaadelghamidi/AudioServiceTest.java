/*
 * Drives AudioService under Robolectric through its start-command intents and checks its state,
 * position, broadcasts and notification. setUp builds the service and hands it a three-track
 * playlist tied to the Podcast35085 episode screen, using player type 2. Each test sends an action
 * through onStartCommand and then idles the main looper, so posted playback and broadcast work has
 * run before the assertions. finishTrack moves the clock past one track's end, so the service's
 * end-of-track handling picks the next index.
 */
package quran.tilawatequran.azkarsabahsaadelghamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Action, extra and broadcast names are all this prefix plus a suffix, as in PREFIX +
	 * "extra.TRACK_INDEX".
	 */
	private static final String PREFIX = "quran.tilawatequran.azkarsabahsaadelghamidi.";
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// The host's part: every data source is a 1 s track, prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(1000, 0));
		// create() runs the service's onCreate, and get() returns the instance that the tests call
		// directly without binding.
		service = Robolectric.buildService(AudioService.class).create().get();
		playlist = new Playlist();
		playlist.id = "test/list";
		// playsPausesResumesAndStops expects the notification's content intent to open exactly
		// this class.
		playlist.className = Podcast35085_Episode.class.getName();
		for (int i = 0; i < 3; i++) {
			// Items are "/music/0.mp3" to "/music/2.mp3", titled "Track 0" to "Track 2"; the
			// now-playing text for index 1 is expected to be "Track 1".
			playlist.items.add(new AudioItem("/music/" + i + ".mp3", "Track " + i, null, null, 0, null, null,
					AudioItem.TrackType.FILE));
		}
		service.setPlaylist(playlist);
		// This is the same value the first test sends in extra.PLAYER_TYPE and expects back in the
		// Playing broadcast.
		service.playerType = 2;
	}

	/**
	 * A negative trackIndex leaves out the TRACK_INDEX extra, which is how pause and stop are sent
	 * (-1). The looper is idled after onStartCommand so the caller sees the settled state.
	 */
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, service, AudioService.class);
		if (trackIndex >= 0) {
			intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
		}
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Three views of the current track must agree: the service's state, its trackIndex field and
	 * the playlist's current index.
	 */
	private void assertPlaying(int index) {
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(index, service.trackIndex);
		assertEquals(index, playlist.getCurrentIndex());
	}

	/** Lets the current 1 s track play to its end. */
	private void finishTrack() {
		// 1100 ms is 100 ms past the 1000 ms duration set in setUp, enough for the completion to
		// fire once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	@Test
	public void playsPausesResumesAndStops() {
		// The log is registered before the play request so that the track-changed and state
		// broadcasts are captured in the order they are sent.
		LocalBroadcastLog log = new LocalBroadcastLog(PREFIX + "broadcast.STATE_CHANGED", PREFIX + "broadcast.TRACK_CHANGED");
		Intent play = new Intent(service.getPlayAction(), null, service, AudioService.class);
		// Starts track 1 at 500 ms into its 1000 ms length, so getPosition is expected to read 500
		// right after.
		play.putExtra(PREFIX + "extra.TRACK_INDEX", 1).putExtra(PREFIX + "extra.SEEK_TO", 500).putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
		service.onStartCommand(play, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertPlaying(1);
		assertEquals(500, service.getPosition());
		assertEquals(1000, service.getDuration());
		assertEquals("Track 1", service.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Playing, playlist.state);
		// Expected order: TRACK_CHANGED carrying index 1, then STATE "Preparing", then STATE
		// "Playing" with the player type and current item.
		List<Intent> broadcasts = log.received();
		assertEquals(1, broadcasts.get(0).getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
		assertEquals("Preparing", broadcasts.get(1).getStringExtra(PREFIX + "extra.STATE"));
		Intent playing = broadcasts.get(2);
		assertEquals("Playing", playing.getStringExtra(PREFIX + "extra.STATE"));
		assertEquals(2, playing.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0));
		assertTrue(((AudioItem) playing.getParcelableExtra(PREFIX + "extra.CURRENT_ITEM")).isSameAs(playlist.getItem(1)));
		// The notification opens the playlist's episode screen on the playing track.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Podcast35085_Episode.class.getName(), opened.getComponent().getClassName());
		assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));

		// Pausing also ends foreground status, which isForegroundStopped confirms.
		send(service.getPauseAction(), -1);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertTrue(shadowOf(service).isForegroundStopped());
		// Playing the same index again resumes instead of restarting, so the position stays at 500
		// or later rather than going back to 0.
		send(service.getPlayAction(), 1);
		assertPlaying(1);
		assertTrue("resumed, not restarted", service.getPosition() >= 500);

		// Stop sets both the service and the playlist to Stopped, and the position then reads -1.
		send(service.getStopAction(), -1);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals(AudioService.PlaybackState.Stopped, playlist.state);
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void endOfTrackFollowsRepeatModeAndOrder() {
		// Repeat is off at the start, so when track 1 ends play moves on to 2, and the end of the
		// last track stops playback.
		send(service.getPlayAction(), 1);
		finishTrack();
		assertPlaying(2);
		finishTrack();
		assertEquals("repeat off ends after the last track", AudioService.PlaybackState.Stopped, service.getState());

		// With ONE_TRACK the completion of index 2 starts index 2 again.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 2);
		finishTrack();
		assertPlaying(2);

		// With ALL_TRACKS the end of index 2 wraps to index 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		finishTrack();
		assertPlaying(0);

		// Under shuffle order [0, 2, 1], the track after 0 is 2 and the track after 2 is 1. The
		// assertions follow that mapping, not the index order.
		playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
		playlist.shuffleOrder = Arrays.asList(0, 2, 1);
		finishTrack();
		assertPlaying(2);
		finishTrack();
		assertPlaying(1);
	}

	@Test
	public void downloadAndPlayWaitsForItsPlaylist() {
		// The request names a playlist id that differs from the service's current list. The
		// service therefore does not play, and only shows the TITLE extra as its now-playing text.
		Intent play = new Intent(service.getPlayAction(), null, service, AudioService.class);
		play.putExtra(PREFIX + "extra.TRACK_INDEX", 2).putExtra(PREFIX + "extra.PLAYER_TYPE", 2)
				.putExtra(PREFIX + "extra.PLAYLIST_ID", "other/list").putExtra(PREFIX + "extra.TITLE", "Episode");
		service.onStartCommand(play, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.isPlaying());
		assertEquals("Episode", service.getNowPlayingText());

		Playlist other = new Playlist();
		other.id = "other/list";
		other.items.addAll(playlist.items);
		// onPlaylistLoaded is static. Handing it the list with the awaited id makes the service
		// adopt that list, keep player type 2 and start the stored track index 2.
		AudioService.onPlaylistLoaded(other);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(other, service.getPlaylist());
		assertEquals(2, service.playerType);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(2, other.getCurrentIndex());
	}
}
