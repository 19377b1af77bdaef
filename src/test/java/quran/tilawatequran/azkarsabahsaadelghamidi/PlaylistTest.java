/*
 * Tests Playlist and AudioItem directly, without the service: stepping through tracks under the
 * repeat modes and play orders, and saving a list to app storage and loading it back. It also
 * covers expanding feed entries served by FeedServer into episodes, parceling an item, and telling
 * lists and items that are the same apart from ones that are equal. remoteList makes lists whose
 * items use each uri as both uri and title, with every type "remote". In the feed test the server
 * is started before build and stopped only afterwards, because the builder fetches the feeds while
 * it builds.
 */
package quran.tilawatequran.azkarsabahsaadelghamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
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
        // A new String array is all nulls, so every item gets a null description.
        String[] none = new String[uris.length];
        String[] types = new String[uris.length];
        Arrays.fill(types, "remote");
        return new PlaylistBuilder(id, null).withTracks(uris, uris, none, types).build();
    }

    @Test
    public void nextAndPreviousFollowPlayOrderAndRepeatMode() {
        // AudioServiceTest and Audio451252Test play the rest through the service.
        Playlist p = remoteList("list", "a", "b", "c");
        // nothing current: start at the first track
        assertTrue(p.advance(AdvanceMode.MANUAL));
        // With no current track, a manual advance lands on index 0.
        assertEquals(0, p.getCurrentIndex());

        // repeating one track holds only the automatic advance
        p.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK still lets a manual advance go from 0 to 1. At the last index, 2, nothing
        // wraps and advance returns false.
        assertTrue(p.advance(AdvanceMode.MANUAL));
        assertEquals(1, p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertFalse(p.advance(AdvanceMode.MANUAL));

        // repeating all tracks wraps backwards too
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(0);
        // Under ALL_TRACKS, moving back from 0 wraps to the last index, 2.
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());

        // a shuffle order that no longer fits the items is made anew, one entry per item
        p.playbackOrder = PlaybackOrder.SHUFFLE;
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        p.items.add(p.getItem(0));
        p.advance(AdvanceMode.MANUAL);
        // Re-adding item 0 grows the list to 4 items while the order still has 3 entries. After
        // advance the order has 4 entries, and a distinct count of 4 shows no index repeats.
        assertEquals(4, p.shuffleOrder.size());
        assertEquals(4, p.shuffleOrder.stream().distinct().count());
    }

    @Test
    public void aSavedPlaylistLoadsBackAsItWas() throws Exception {
        // Two tracks with current index 1, ALL_TRACKS, shuffle and a class name, so the round trip
        // covers each of these saved fields.
        Playlist saved = remoteList("Podcast35085/podcast_playlist_1", "http://x/1.wav", "http://x/2.wav");
        saved.setCurrentIndex(1);
        saved.repeatMode = RepeatMode.ALL_TRACKS;
        saved.playbackOrder = PlaybackOrder.SHUFFLE;
        // shuffle() fills shuffleOrder, which is later compared with the loaded list's order.
        saved.shuffle();
        saved.className = "quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35085_Episode";
        new PlaylistLoader(saved).save(context, "test_playlist.json");

        PlaylistLoader loader = new PlaylistLoader();
        // load reads the file, isFailed and isCancelled report how that went, and readPlaylist
        // then builds the list.
        loader.load(context, "test_playlist.json");
        assertFalse(loader.isFailed() || loader.isCancelled());
        Playlist loaded = loader.readPlaylist(context);
        assertTrue(loaded.isEqualTo(saved));
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(saved.className, loaded.className);
        // The loaded list comes back with state Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, loaded.state);

        try (OutputStream out = context.openFileOutput("not_a_playlist.json", Context.MODE_PRIVATE)) {
            // "<html/>" is not a playlist. load reports this through isFailed, without throwing.
            out.write("<html/>".getBytes(StandardCharsets.UTF_8));
        }
        PlaylistLoader failing = new PlaylistLoader();
        failing.load(context, "not_a_playlist.json");
        assertTrue(failing.isFailed());
    }

    @Test
    public void feedEntriesExpandIntoTheirEpisodes() throws Exception {
        // Port 0 lets the system choose a free port, and FeedServer rewrites the feeds'
        // localhost:8035 links to that port. That is why base is taken from the port actually
        // bound.
        HttpServer server = FeedServer.start(0);
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            PlaylistBuilder builder = new PlaylistBuilder("Podcast35086/podcast_playlist_2", "Podcast35086/podcast_playlist_2");
            // The two feed entries expand to 5 items: Podcast35085's two episodes, then
            // Podcast35086's three. Each episode takes its feed entry's title as its album, and
            // index 4 is Podcast35086's third episode.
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
            // The date is read in UTC so that the year and day of month do not shift with the zone
            // of the machine running the test.
            Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            date.setTime(DateParser.parse(first.date));
            assertEquals(2023, date.get(Calendar.YEAR));
            assertEquals(2, date.get(Calendar.DAY_OF_MONTH));
            // itunes:duration as "00:00:01", "0:01" and "1"
            for (int i = 0; i < 5; i++) assertEquals(1, playlist.getItem(i).duration);
            assertEquals(base + "/Podcast35086_episode_3.wav", playlist.getItem(4).uri);
            // After build has fetched both feeds, the builder reports that it is done.
            assertTrue(builder.isDone());

            // the item travels in intents and bundles
            Parcel parcel = Parcel.obtain();
            // Writes the item, rewinds the parcel to position 0 and reads it back through CREATOR.
            // Date and duration are asserted separately to show that they survive the trip.
            first.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
            assertTrue(copy.isSameAs(first));
            assertEquals(first.date, copy.date);
            assertEquals(1, copy.duration);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void samePlaylistIsNotEqualCopy() {
        Playlist list = remoteList("Audio451252/playlist_0", "a", "b");
        Playlist reexpanded = remoteList("Audio451252/playlist_0", "a", "b", "c");
        // isSameAs matches the two lists by id even though their item counts differ (2 and 3),
        // while isEqualTo also compares their contents.
        assertTrue(list.isSameAs(reexpanded));
        assertFalse(list.isEqualTo(reexpanded));
        assertFalse(list.isSameAs(null) || list.isEqualTo(null));
        // A different id makes the lists not the same, even with identical tracks.
        assertFalse(list.isSameAs(remoteList("other", "a", "b")));

        Playlist copy = remoteList("Audio451252/playlist_0", "a", "b");
        assertTrue(list.isEqualTo(copy));
        copy.setCurrentIndex(1);
        // Moving the copy's current index to 1 breaks equality, so isEqualTo also compares the
        // current index.
        assertFalse(list.isEqualTo(copy));

        // a list that only has a name is known by it
        PlaylistBuilder named = new PlaylistBuilder(context);
        named.name = "Podcast35086/podcast_playlist_2";
        // A builder given only a name is the same as a list whose id is that string.
        assertTrue(named.build().isSameAs(new PlaylistBuilder("Podcast35086/podcast_playlist_2", null).build()));

        AudioItem a = list.getItem(0);
        // The items were built separately, so indexOf finds a matching item, not the identical
        // object.
        assertEquals(0, reexpanded.indexOf(a));
        assertTrue(AudioItem.areSame(a, reexpanded.getItem(0)));
        assertFalse(AudioItem.areSame(null, a) || AudioItem.areSame(a, null));
        // An empty item is never the same as anything, not even another empty item.
        assertFalse(a.isSameAs(AudioItem.empty()) || AudioItem.empty().isSameAs(AudioItem.empty()));
    }
}
