package quran.tilawatequran.azkarsabahsaadelghamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
	private static final String EXTRA = "quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();

	/** Podcast35085's manager, with the feed URLs of the track arrays pointed at the test's server. */
	public static class ServedManager extends Podcast35085_PlaylistManager {
		static String base;

		@Override
		public Resources getResources() {
			Resources resources = super.getResources();
			return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					String[] items = resources.getStringArray(id);
					for (int i = 0; i < items.length; i++) {
						items[i] = items[i].replaceFirst("^http://[^/]+", base);
					}
					return items;
				}
			};
		}
	}

	@Before
	public void forgetPlaylists() {
		Audio451252_PlaylistManager.setCurrentPlaylist(null);
		Podcast35085_PlaylistManager.setCurrentPlaylist(null);
		Podcast35086_PlaylistManager.setCurrentPlaylist(null);
	}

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
		Intent expand = request(manager, "EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		String[] extras = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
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
		LocalBroadcastLog log = new LocalBroadcastLog(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
				broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
		ServiceController<? extends IntentService> controller = Robolectric.buildService(manager, request).create();
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(controller.get(), request);
		controller.destroy();
		List<String> sent = new ArrayList<>();
		for (Intent intent : log.received()) {
			String detail = intent.hasExtra(EXTRA + "STATUS") ? intent.getStringExtra(EXTRA + "STATUS")
					: intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			sent.add(intent.getAction().substring(broadcast.length()) + (detail != null ? " " + detail : ""));
		}
		return sent;
	}

	@Test
	public void loadingAMissingFileReportsNotFound() throws Exception {
		for (Class<? extends IntentService> manager : Arrays.asList(Audio451252_PlaylistManager.class,
				Podcast35085_PlaylistManager.class, Podcast35086_PlaylistManager.class)) {
			assertEquals(manager.getName(), Collections.singletonList("PLAYLIST_NOT_LOADED NOT_FOUND"),
					run(manager, request(manager, "LOAD", "none.json")));
		}
	}

	@Test
	public void expandingBuildsTheTracksAndSavesTheList() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Path file = Paths.get("stubs/feeds" + exchange.getRequestURI().getPath());
			byte[] body = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			ServedManager.base = "http://127.0.0.1:" + server.getAddress().getPort();
			String episodeScreen = "quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35085_Episode";
			Podcast35085_PlaylistManager.setCurrentPlaylist(shell("Podcast35085/podcast_playlist_1", episodeScreen));
			Intent expand = expandRequest(ServedManager.class, "Podcast35085_playlist.json",
					R.array.Podcast35085_track_files, R.array.Podcast35085_track_titles,
					R.array.Podcast35085_track_descriptions, R.array.Podcast35085_track_types);

			assertEquals(Arrays.asList("PLAYLIST_EXPANDED Podcast35085/podcast_playlist_1", "PLAYLIST_SAVED"),
					run(ServedManager.class, expand));
			// the two episodes of stubs/feeds/Podcast35085.xml, for the same episode screen, saved for the next start
			Playlist expanded = Podcast35085_PlaylistManager.getCurrentPlaylist();
			assertEquals(2, expanded.size());
			assertEquals(episodeScreen, expanded.className);
			assertEquals(PlaylistStatus.SAVED, Podcast35085_PlaylistManager.getStatus(app));
			assertTrue(app.getFileStreamPath("Podcast35085_playlist.json").exists());
			// the twin manager keeps its own list and status
			assertNull(Podcast35086_PlaylistManager.getCurrentPlaylist());
			assertEquals(PlaylistStatus.UNKNOWN, Podcast35086_PlaylistManager.getStatus(app));

			// a feed that can't be fetched leaves the list as it was
			server.removeContext("/");
			assertEquals(Collections.singletonList("ERROR ERROR_EXPANDING"), run(ServedManager.class, expand));
			assertEquals(2, Podcast35085_PlaylistManager.getCurrentPlaylist().size());
		} finally {
			server.stop(0);
		}

		// Audio451252's own manager, with its asset tracks
		Audio451252_PlaylistManager.setCurrentPlaylist(shell("Audio451252/playlist_0", null));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED Audio451252/playlist_0", "PLAYLIST_SAVED"),
				run(Audio451252_PlaylistManager.class, expandRequest(Audio451252_PlaylistManager.class,
						"Audio451252_playlist.json", R.array.Audio451252_track_files, R.array.Audio451252_track_titles,
						R.array.Audio451252_track_descriptions, R.array.Audio451252_track_types)));
		assertEquals(3, Audio451252_PlaylistManager.getCurrentPlaylist().size());
	}

	@Test
	public void aSavedListLoadsWithinItsMaxAgeAndIsStalePastIt() throws Exception {
		for (Class<? extends IntentService> manager : Arrays.asList(Audio451252_PlaylistManager.class,
				Podcast35085_PlaylistManager.class)) {
			new PlaylistLoader(new PlaylistBuilder("list", null).build()).save(app, "list.json");
			assertEquals(Collections.singletonList("PLAYLIST_LOADED list"),
					run(manager, request(manager, "LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)));
			Thread.sleep(5);
			assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED STALE"),
					run(manager, request(manager, "LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
		}
	}
}
