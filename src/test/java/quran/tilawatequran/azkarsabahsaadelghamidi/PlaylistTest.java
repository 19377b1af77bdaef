package quran.tilawatequran.azkarsabahsaadelghamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quran.tilawatequran.azkarsabahsaadelghamidi.Playlist.AdvanceMode;
import quran.tilawatequran.azkarsabahsaadelghamidi.Playlist.PlaybackOrder;
import quran.tilawatequran.azkarsabahsaadelghamidi.Playlist.PlaylistBuilder;
import quran.tilawatequran.azkarsabahsaadelghamidi.Playlist.PlaylistLoader;
import quran.tilawatequran.azkarsabahsaadelghamidi.Playlist.RepeatMode;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist remoteList(String id, String... uris) {
        String[] none = new String[uris.length];
        String[] types = new String[uris.length];
        Arrays.fill(types, "remote");
        return new PlaylistBuilder(id, null).withTracks(uris, uris, none, types).build();
    }

    @Test
    public void theScreensListsComeFromTheTrackArrays() throws Exception {
        assertFalse(Playlist.isExpandable(context, R.array.Audio451252_track_types, R.array.Audio451252_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Podcast35085_track_types, R.array.Podcast35085_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Podcast35086_track_types, R.array.Podcast35086_track_files));

        PlaylistBuilder builder = new PlaylistBuilder(context);
        builder.id = "Audio451252/playlist_0";
        Playlist playlist = builder.withTracks(context, R.array.Audio451252_track_files, R.array.Audio451252_track_titles,
                R.array.Audio451252_track_descriptions, R.array.Audio451252_track_types).build();
        assertEquals(3, playlist.size());
        for (int i = 0; i < 3; i++) {
            AudioItem item = playlist.getItem(i);
            assertTrue(item.isAsset() && !item.isRemote() && !item.type.isLive());
            assertNotNull(item.title);
            // the bundled placeholder file is there
            context.getAssets().open(item.uri).close();
        }
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(3));
        assertNull(playlist.getCurrentItem());
        assertEquals(-1, playlist.indexOfUri("nothing.wav"));
        assertEquals(1, playlist.indexOfUri(playlist.getUri(1)));
    }

    @Test
    public void nextAndPreviousFollowPlayOrderAndRepeatMode() {
        Playlist p = remoteList("list", "a", "b", "c");
        // nothing current: start at the first track
        assertTrue(p.advance(AdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.moveToPrevious());
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertFalse(p.advance(AdvanceMode.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(p.advance(AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.advance(AdvanceMode.MANUAL));
        p.setCurrentIndex(0);
        assertTrue(p.advance(AdvanceMode.MANUAL));
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.advance(AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());

        p.playbackOrder = PlaybackOrder.SHUFFLE;
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        p.advance(AdvanceMode.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.advance(AdvanceMode.MANUAL);
        assertEquals(1, p.getCurrentIndex());
        p.advance(AdvanceMode.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.moveToPrevious();
        assertEquals(1, p.getCurrentIndex());
        p.repeatMode = RepeatMode.OFF;
        p.setCurrentIndex(1);
        assertFalse(p.advance(AdvanceMode.MANUAL));
        p.setCurrentIndex(2);
        assertFalse(p.moveToPrevious());

        // a shuffle order that no longer fits the items is made anew, one entry per item
        p.items.add(p.getItem(0));
        p.advance(AdvanceMode.MANUAL);
        assertEquals(4, p.shuffleOrder.size());
        assertEquals(4, p.shuffleOrder.stream().distinct().count());
    }

    @Test
    public void aSavedPlaylistLoadsBackWithItsTimestamp() throws Exception {
        Playlist saved = remoteList("Podcast35085/podcast_playlist_1", "http://x/1.wav", "http://x/2.wav");
        saved.setCurrentIndex(1);
        saved.repeatMode = RepeatMode.ALL_TRACKS;
        saved.playbackOrder = PlaybackOrder.SHUFFLE;
        saved.shuffle();
        saved.className = "quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35085_Episode";
        long before = System.currentTimeMillis();
        new PlaylistLoader(saved).save(context, "test_playlist.json");
        long after = System.currentTimeMillis();

        PlaylistLoader loader = new PlaylistLoader();
        loader.load(context, "test_playlist.json");
        assertFalse(loader.isFailed() || loader.isCancelled());
        assertTrue(loader.timestamp >= before && loader.timestamp <= after);
        Playlist loaded = loader.readPlaylist(context);
        assertTrue(loaded.isEqualTo(saved));
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(saved.className, loaded.className);
        assertEquals(AudioService.PlaybackState.Stopped, loaded.state);

        try {
            new PlaylistLoader().load(context, "no_such_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = context.openFileOutput("not_a_playlist.json", Context.MODE_PRIVATE)) {
            out.write("<html/>".getBytes(StandardCharsets.UTF_8));
        }
        PlaylistLoader failing = new PlaylistLoader();
        failing.load(context, "not_a_playlist.json");
        assertTrue(failing.isFailed());
    }

    @Test
    public void feedEntriesExpandIntoTheirEpisodes() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // the stub feeds as served by stubs/feeds, pointed at this server
        server.createContext("/", exchange -> {
            java.nio.file.Path file = Paths.get("stubs/feeds" + exchange.getRequestURI().getPath());
            byte[] body = Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                    .replace("http://localhost:8035", base).getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            PlaylistBuilder builder = new PlaylistBuilder("Podcast35086/podcast_playlist_2", "Podcast35086/podcast_playlist_2");
            Playlist playlist = builder.withTracks(
                    new String[]{base + "/Podcast35085.xml", base + "/Podcast35086.xml"},
                    new String[]{"Azkar podcast", "Recitations"}, new String[]{"", ""}, new String[]{"feed", "feed"})
                    .build();
            assertEquals(5, playlist.size());
            AudioItem first = playlist.getItem(0);
            assertEquals(base + "/Podcast35085_episode_1.wav", first.uri);
            assertEquals("Episode 1: morning remembrance", first.title);
            assertTrue(first.description.startsWith("A one-second tone"));
            assertEquals("Azkar podcast", first.album);
            assertTrue(first.isRemote() && !first.type.isLive() && !first.isRestricted());
            Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            date.setTime(DateParser.parse(first.date));
            assertEquals(2023, date.get(Calendar.YEAR));
            assertEquals(2, date.get(Calendar.DAY_OF_MONTH));
            // itunes:duration as "00:00:01", "0:01" and "1"
            for (int i = 0; i < 5; i++) assertEquals(1, playlist.getItem(i).duration);
            assertEquals(base + "/Podcast35086_episode_3.wav", playlist.getItem(4).uri);
            assertTrue(builder.isDone());

            // the item travels in intents and bundles
            Parcel parcel = Parcel.obtain();
            first.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
            assertTrue(copy.isSameAs(first));
            assertEquals(first.date, copy.date);
            assertEquals(1, copy.duration);

            // a feed that cannot be fetched leaves no playlist, which the manager reports as an error
            assertNull(new PlaylistBuilder("x", null).withTracks(new String[]{base + "/gone.xml"},
                    new String[]{"t"}, new String[]{"d"}, new String[]{"feed"}).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void samePlaylistIsNotEqualCopy() {
        Playlist list = remoteList("Audio451252/playlist_0", "a", "b");
        Playlist reexpanded = remoteList("Audio451252/playlist_0", "a", "b", "c");
        assertTrue(list.isSameAs(reexpanded));
        assertFalse(list.isEqualTo(reexpanded));
        assertFalse(list.isSameAs(null) || list.isEqualTo(null));
        assertFalse(list.isSameAs(remoteList("other", "a", "b")));

        Playlist copy = remoteList("Audio451252/playlist_0", "a", "b");
        assertTrue(list.isEqualTo(copy));
        copy.setCurrentIndex(1);
        assertFalse(list.isEqualTo(copy));

        // a list that only has a name is known by it
        PlaylistBuilder named = new PlaylistBuilder(context);
        named.name = "Podcast35086/podcast_playlist_2";
        assertTrue(named.build().isSameAs(new PlaylistBuilder("Podcast35086/podcast_playlist_2", null).build()));

        AudioItem a = list.getItem(0);
        assertEquals(0, reexpanded.indexOf(a));
        assertTrue(AudioItem.areSame(a, reexpanded.getItem(0)));
        assertFalse(AudioItem.areSame(null, a) || AudioItem.areSame(a, null));
        assertFalse(a.isSameAs(AudioItem.empty()) || AudioItem.empty().isSameAs(AudioItem.empty()));
    }
}
