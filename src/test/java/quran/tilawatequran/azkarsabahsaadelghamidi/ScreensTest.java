package quran.tilawatequran.azkarsabahsaadelghamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.ContextMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The home screen, the list rows and the track info of an asset.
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

		list.performItemClick(null, 1, 1);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(context.getPackageName() + ".Podcast35085", started.getComponent().getClassName());
	}

	@Test
	public void upReturnsFromAListScreenToTheHomeScreenAndFromAnEpisodeToItsList() {
		// The services stay unbound; Up does not need them.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(context, AudioService.class));
		Audio451252 list = Robolectric.buildActivity(Audio451252.class).setup().get();
		assertEquals(ActionBar.DISPLAY_HOME_AS_UP, list.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		assertEquals(context.getString(R.string.Audio451252_activity_title), list.getActionBar().getTitle());
		list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Intent up = shadowOf(list).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertTrue(list.isFinishing());

		// A detail screen goes back to its list by finishing.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(context, AudioCacheService.class));
		Podcast35085_Episode episode = Robolectric.buildActivity(Podcast35085_Episode.class).setup().get();
		episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertNull(shadowOf(episode).getNextStartedActivity());
		assertTrue(episode.isFinishing());
	}

	/** Plays the screen: records the row callbacks and adds one item to the menu it is given. */
	private static final class Screen implements PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextListener {
		final List<String> calls = new ArrayList<>();

		@Override
		public void onRowClick(int position) {
			calls.add("click " + position);
		}

		@Override
		public void onRowContextMenu(ContextMenu menu, int position) {
			calls.add("menu " + position);
			menu.add(4, position, 0, "Share");
		}
	}

	private static String text(PlaylistAdapter.RowHolder row, int id) {
		TextView view = (TextView) row.itemView.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(gone)";
	}

	@Test
	public void rowsShowTheirItemsAndHandClicksAndContextMenusToTheScreen() {
		Playlist playlist = new Playlist();
		playlist.items.add(new AudioItem("http://localhost/1.mp3", "First", "One", null, 0, null, null, AudioItem.TrackType.REMOTE));
		playlist.items.add(new AudioItem("http://localhost/2.mp3", "Second", "Two", null, 0, null, null, AudioItem.TrackType.REMOTE));
		playlist.setCurrentIndex(1);
		playlist.state = AudioService.PlaybackState.Playing;
		AudioCacheApi cache = new AudioCacheApi() {
			@Override
			public CacheItem.CacheState getItemStatus(String uri) {
				return uri.endsWith("2.mp3") ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.NONE;
			}

			@Override
			public int getProgress(String uri) {
				return uri.endsWith("2.mp3") ? 65000 : -1;
			}
		};
		Screen screen = new Screen();
		PlaylistAdapter adapter = new PlaylistAdapter(context, screen, screen, playlist, cache,
				R.layout.podcast_list_row_podcast35086);
		assertEquals(2, adapter.getItemCount());
		assertNull(adapter.getItem(2));

		PlaylistAdapter.RowHolder row = adapter.onCreateViewHolder(new FrameLayout(context), 0);
		adapter.onBindViewHolder(row, 1);
		assertEquals(Arrays.asList("Playing", "Second", "Two", "Downloaded · 01:05"), Arrays.asList(
				text(row, R.id.row_state), text(row, R.id.row_title), text(row, R.id.row_subtitle), text(row, R.id.row_status)));
		adapter.setCacheApi(null);
		adapter.onBindViewHolder(row, 0);
		assertEquals(Arrays.asList("", "First", "(gone)"),
				Arrays.asList(text(row, R.id.row_state), text(row, R.id.row_title), text(row, R.id.row_status)));

		row.itemView.performClick();
		ContextMenuBuilder menu = new ContextMenuBuilder(context);
		row.itemView.createContextMenu(menu);
		assertEquals(Arrays.asList("click 0", "menu 0"), screen.calls);
		assertEquals(0, menu.getItem(0).getItemId());
	}

	@Test
	public void trackInfoOfAnAssetComesFromItsTags() throws Exception {
		AssetFileDescriptor fd = context.getAssets().openFd("azkar_sabah_1.wav");
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Saad");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
		final StreamMetadata[] result = new StreamMetadata[1];
		AssetMetadataTask task = new AssetMetadataTask(metadata -> result[0] = metadata);
		task.execute(fd);
		task.get();
		ShadowLooper.idleMainLooper();
		assertEquals("Saad - Morning", result[0].getNowPlaying());
		assertEquals(128, result[0].bitrate);
	}
}
