/*
 * Tests the app's screens under Robolectric. The launcher intent resolves to MainActivity, whose
 * list names the three screens in order, and a tap on the second opens Podcast35085. Up from a
 * list screen starts the home screen with FLAG_ACTIVITY_CLEAR_TOP, while Up from an episode screen
 * only finishes. PlaylistAdapter rows show the playback state, titles and cache status from an
 * AudioCacheApi, and hide the status when no cache API is set.
 */
package quran.tilawatequran.azkarsabahsaadelghamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quran.tilawatequran.azkarsabahsaadelghamidi.ScreenTestSupport.text;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The home screen, Up from the screens, and what the list rows show of the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void launcherListsTheThreeScreensAndOpensTheChosenOne() {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertEquals(context.getString(R.string.app_name), home.getActionBar().getTitle());

		ListView list = (ListView) home.findViewById(R.id.home_list);
		ListAdapter titles = list.getAdapter();
		assertEquals(Arrays.asList(context.getString(R.string.Audio451252_activity_title),
				context.getString(R.string.Podcast35085_activity_title),
				context.getString(R.string.Podcast35086_activity_title)),
				Arrays.asList(titles.getItem(0), titles.getItem(1), titles.getItem(2)));
		assertEquals(3, titles.getCount());

		// Position 1 is the second title, Podcast35085, so the started intent names the class of
		// that name in the app's package.
		list.performItemClick(null, 1, 1);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(context.getPackageName() + ".Podcast35085", started.getComponent().getClassName());
	}

	@Test
	public void upReturnsFromAListScreenToTheHomeScreenAndFromAnEpisodeToItsList() {
		// The services stay unbound; Up does not need them.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(context, AudioService.class));
		Audio451252 list = Robolectric.buildActivity(Audio451252.class).setup().get();
		// Only the home-as-up bit of the display options is checked; other bits may be set
		// alongside it.
		assertEquals(ActionBar.DISPLAY_HOME_AS_UP, list.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		assertEquals(context.getString(R.string.Audio451252_activity_title), list.getActionBar().getTitle());
		list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Intent up = shadowOf(list).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		// CLEAR_TOP brings back the home screen already on the stack instead of stacking a second
		// copy of it.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertTrue(list.isFinishing());

		// A detail screen goes back to its list by finishing.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(context, AudioCacheService.class));
		Podcast35085_Episode episode = Robolectric.buildActivity(Podcast35085_Episode.class).setup().get();
		episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertNull(shadowOf(episode).getNextStartedActivity());
		assertTrue(episode.isFinishing());
	}

	@Test
	public void rowsShowTheCachesStateAndTheSavedPosition() {
		Playlist playlist = new Playlist();
		playlist.items.add(new AudioItem("http://localhost/1.mp3", "First", "One", null, 0, null, null, AudioItem.TrackType.REMOTE));
		playlist.items.add(new AudioItem("http://localhost/2.mp3", "Second", "Two", null, 0, null, null, AudioItem.TrackType.REMOTE));
		// Index 1 with state Playing makes the second item the current, playing one, which the row
		// bound at position 1 shows as "Playing".
		playlist.setCurrentIndex(1);
		playlist.state = AudioService.PlaybackState.Playing;
		AudioCacheApi cache = new AudioCacheApi() {
			@Override
			public CacheItem.CacheState getItemStatus(String uri) {
				return uri.endsWith("2.mp3") ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.NONE;
			}

			@Override
			public int getProgress(String uri) {
				// The row reads 65000 as milliseconds: 65 s shows as 01:05 beside "Downloaded" in
				// the row bound below.
				return uri.endsWith("2.mp3") ? 65000 : -1;
			}
		};
		PlaylistAdapter adapter = new PlaylistAdapter(context, null, null, playlist, cache,
				R.layout.podcast_list_row_podcast35086);
		// One holder and row view serve both binds, so the second bind must overwrite or hide
		// every field the first one set.
		PlaylistAdapter.RowHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
		View row = holder.itemView;
		adapter.onBindViewHolder(holder, 1);
		assertEquals(Arrays.asList("Playing", "Second", "Two", "Downloaded · 01:05"), Arrays.asList(
				text(row, R.id.row_state), text(row, R.id.row_title), text(row, R.id.row_subtitle), text(row, R.id.row_status)));
		// With no cache API the status view is hidden, and the item that is not current shows an
		// empty state text.
		adapter.setCacheApi(null);
		adapter.onBindViewHolder(holder, 0);
		assertEquals(Arrays.asList("", "First", "(gone)"),
				Arrays.asList(text(row, R.id.row_state), text(row, R.id.row_title), text(row, R.id.row_status)));
	}
}
