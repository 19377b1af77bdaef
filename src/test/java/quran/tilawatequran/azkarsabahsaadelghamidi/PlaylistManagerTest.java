/*
 * Sends LOAD and EXPAND requests to the Audio451252, Podcast35085 and Podcast35086 playlist
 * managers and checks the local broadcasts they send and their static current playlists. Through
 * AudioService it also checks that an expanded list reaches the player. forgetPlaylists clears the
 * current playlist of each of the three managers before every test, so no list carries over.
 * request builds an explicit intent whose action is the manager's own prefix plus "action.".
 * expandRequest adds the four track-array resource ids, shell makes the bare list a screen sets
 * before expanding, and run hands a request to ScreenTestSupport.handle and returns the broadcasts
 * as short strings.
 */
package quran.tilawatequran.azkarsabahsaadelghamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import quran.tilawatequran.azkarsabahsaadelghamidi.Playlist.PlaylistBuilder;
import quran.tilawatequran.azkarsabahsaadelghamidi.Playlist.PlaylistLoader;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys use this shared prefix for every manager, while action and broadcast names use
	 * each manager's own prefix from prefixOf.
	 */
	private static final String EXTRA = "quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void forgetPlaylists() {
		Audio451252_PlaylistManager.setCurrentPlaylist(null);
		Podcast35085_PlaylistManager.setCurrentPlaylist(null);
		Podcast35086_PlaylistManager.setCurrentPlaylist(null);
	}

	/**
	 * Any class other than Audio451252 or Podcast35086 falls through to Podcast35085's prefix.
	 */
	private static String prefixOf(Class<?> manager) {
		return manager == Audio451252_PlaylistManager.class ? Audio451252_PlaylistManager.getActionPrefix()
				: manager == Podcast35086_PlaylistManager.class ? Podcast35086_PlaylistManager.getActionPrefix()
				: Podcast35085_PlaylistManager.getActionPrefix();
	}

	private Intent request(Class<?> manager, String action, String filename) {
		return new Intent(prefixOf(manager) + "action." + action, null, app, manager)
				.putExtra(EXTRA + "FILENAME", filename);
	}

	/** As the screens' expandPlaylist: the track arrays by id, saved after expanding. */
	private Intent expandRequest(Class<?> manager, String filename, int... trackArrays) {
		// SAVE_AFTER_EXPANDING set to true is why a successful expand is expected to broadcast
		// PLAYLIST_SAVED after PLAYLIST_EXPANDED.
		Intent expand = request(manager, "EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		String[] extras = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
		// trackArrays must hold at least four ids, in the order of extras: files, titles,
		// descriptions, then track types. With fewer, the loop throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i++) {
			expand.putExtra(EXTRA + extras[i], trackArrays[i]);
		}
		return expand;
	}

	/** The shell the screens hand to the manager before an expand: the list's id and episode screen. */
	private Playlist shell(String id, String episodeClassName) {
		PlaylistBuilder shell = new PlaylistBuilder(app);
		shell.id = id;
		shell.episodeClassName = episodeClassName;
		return shell.build();
	}

	/**
	 * Handles the request on a new manager as its worker thread does. Gives the manager's
	 * broadcasts as "NAME STATUS", "NAME PLAYLIST_ID" or "NAME".
	 */
	private List<String> run(Class<? extends IntentService> manager, Intent request) throws Exception {
		String broadcast = prefixOf(manager) + "broadcast.";
		// The log is registered before the request is handled, so every broadcast sent during
		// handling is captured, including the ERROR one.
		LocalBroadcastLog log = new LocalBroadcastLog(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
				broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
		ScreenTestSupport.handle(manager, request);
		List<String> sent = new ArrayList<>();
		for (Intent intent : log.received()) {
			// STATUS takes precedence over PLAYLIST_ID. A not-loaded broadcast with STATUS
			// NOT_FOUND becomes "PLAYLIST_NOT_LOADED NOT_FOUND", an expanded one carrying only the
			// id becomes "PLAYLIST_EXPANDED Podcast35085/podcast_playlist_1", and one with neither
			// is just the action suffix.
			String detail = intent.hasExtra(EXTRA + "STATUS") ? intent.getStringExtra(EXTRA + "STATUS")
					: intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			// Cutting off the broadcast prefix leaves only the suffix, such as "PLAYLIST_SAVED".
			sent.add(intent.getAction().substring(broadcast.length()) + (detail != null ? " " + detail : ""));
		}
		return sent;
	}

	@Test
	public void expandingBuildsTheTracksAndSavesTheList() throws Exception {
		// The service is created before the expand so that it already holds the shell when the
		// expanded list arrives.
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		AudioService service = audio.get();
		// The feed server must be running while the Podcast35085 expand fetches its feed. The
		// finally block stops it even if an assertion fails.
		HttpServer server = ScreenTestSupport.startFeeds();
		try {
			String episodeScreen = "quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35085_Episode";
			Podcast35085_PlaylistManager.setCurrentPlaylist(shell("Podcast35085/podcast_playlist_1", episodeScreen));
			// AudioService holds the list as a screen handed it over, and hears of the expanded one.
			service.setPlaylist(Podcast35085_PlaylistManager.getCurrentPlaylist());
			Intent expand = expandRequest(Podcast35085_PlaylistManager.class, "Podcast35085_playlist.json",
					R.array.Podcast35085_track_files, R.array.Podcast35085_track_titles,
					R.array.Podcast35085_track_descriptions, R.array.Podcast35085_track_types);

			// Exactly two broadcasts are expected, in this order: expanded (naming the list id),
			// then saved.
			assertEquals(Arrays.asList("PLAYLIST_EXPANDED Podcast35085/podcast_playlist_1", "PLAYLIST_SAVED"),
					run(Podcast35085_PlaylistManager.class, expand));
			// the two episodes of stubs/feeds/Podcast35085.xml, for the same episode screen (Podcast35085Test
			// sees the saved list)
			Playlist expanded = Podcast35085_PlaylistManager.getCurrentPlaylist();
			assertEquals(2, expanded.size());
			// Idling lets the service receive the expanded list. assertSame requires the manager's
			// very object, not an equal copy.
			ScreenTestSupport.idle();
			assertSame(expanded, service.getPlaylist());
			assertEquals(episodeScreen, expanded.className);
			// the twin manager keeps its own list and status
			assertNull(Podcast35086_PlaylistManager.getCurrentPlaylist());
			assertEquals(PlaylistStatus.UNKNOWN, Podcast35086_PlaylistManager.getStatus(app));

			// a feed that can't be fetched leaves the list as it was
			server.removeContext("/");
			assertEquals(Collections.singletonList("ERROR ERROR_EXPANDING"), run(Podcast35085_PlaylistManager.class, expand));
			assertEquals(2, Podcast35085_PlaylistManager.getCurrentPlaylist().size());
		} finally {
			// stop(0) shuts the server down without waiting for exchanges to finish.
			server.stop(0);
		}

		// Audio451252's own manager, with its asset tracks
		Audio451252_PlaylistManager.setCurrentPlaylist(shell("Audio451252/playlist_0", null));
		service.setPlaylist(Audio451252_PlaylistManager.getCurrentPlaylist());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED Audio451252/playlist_0", "PLAYLIST_SAVED"),
				run(Audio451252_PlaylistManager.class, expandRequest(Audio451252_PlaylistManager.class,
						"Audio451252_playlist.json", R.array.Audio451252_track_files, R.array.Audio451252_track_titles,
						R.array.Audio451252_track_descriptions, R.array.Audio451252_track_types)));
		// The Audio451252 arrays expand to three tracks.
		assertEquals(3, Audio451252_PlaylistManager.getCurrentPlaylist().size());
		ScreenTestSupport.idle();
		assertSame(Audio451252_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
		// Destroys the service created at the start of the test.
		audio.destroy();
	}

	@Test
	public void aSavedListLoadsWithinItsMaxAgeAndIsStalePastItAMissingOneIsNotFound() throws Exception {
		// The podcast screens' first start takes the podcast managers' NOT_FOUND branch.
		assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(Audio451252_PlaylistManager.class,
				request(Audio451252_PlaylistManager.class, "LOAD", "none.json")));
		// a file that holds no playlist is an error, and the manager is no longer loading
		try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
			// The bytes are not a playlist, so loading this file must fail with ERROR_LOADING
			// rather than NOT_FOUND.
			out.write("not a playlist".getBytes());
		}
		assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(Audio451252_PlaylistManager.class,
				request(Audio451252_PlaylistManager.class, "LOAD", "broken.json")));
		assertFalse(Audio451252_PlaylistManager.isLoadingOrExpanding(app));
		for (Class<? extends IntentService> manager : Arrays.asList(Audio451252_PlaylistManager.class,
				Podcast35085_PlaylistManager.class)) {
			// Saves a bare list with id "list" and no episode screen. That id is what the
			// PLAYLIST_LOADED broadcast reports, and both managers load the same file.
			new PlaylistLoader(new PlaylistBuilder("list", null).build()).save(app, "list.json");
			assertEquals(Collections.singletonList("PLAYLIST_LOADED list"),
					run(manager, request(manager, "LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)));
			// Sleeping 5 ms makes the file older than the 1 ms max age of the next request, so
			// that request reports STALE.
			Thread.sleep(5);
			assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED STALE"),
					run(manager, request(manager, "LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
		}
	}
}
