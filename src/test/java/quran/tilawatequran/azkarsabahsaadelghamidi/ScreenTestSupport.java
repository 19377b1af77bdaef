package quran.tilawatequran.azkarsabahsaadelghamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part for the screen tests: the bound AudioService and AudioCacheService, the services
 * the screens start run as the system would (an IntentService's work on the calling thread), and
 * the feeds served on localhost; and the screens' views as a user meets them.
 */
final class ScreenTestSupport {
	static final String PREFIX = "quran.tilawatequran.azkarsabahsaadelghamidi.";
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio;
	final AudioCacheService cache;
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private int startId;

	ScreenTestSupport() {
		// Every data source is a 1 s track that prepares at once; the device has its storage.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(1000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		audio = (AudioService) bindable(AudioService.class, AudioService.ACTION_START);
		cache = (AudioCacheService) bindable(AudioCacheService.class, PREFIX + "AudioCache.action.START");
	}

	/** The service that the screens' bind intents (the START action) reach. */
	private Service bindable(Class<? extends Service> type, String action) {
		ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
		running.put(type.getName(), controller);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
				new ComponentName(app, type), controller.get().onBind(new Intent()));
		return controller.get();
	}

	/** Where the track arrays' feed links point: this machine, on FeedServer.PORT. */
	static final String feedBase = "http://localhost:" + FeedServer.PORT;

	/** Serves stubs/feeds where the app's feed links point. */
	static HttpServer startFeeds() throws IOException {
		return FeedServer.start(FeedServer.PORT);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the next started service intent and gives it; null when there is none.
	 */
	Intent step() throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null) {
			return null;
		}
		String name = intent.getComponent().getClassName();
		Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
		if (IntentService.class.isAssignableFrom(type)) {
			handle(type, intent);
		} else {
			running.computeIfAbsent(name, n -> Robolectric.buildService(type).create())
					.withIntent(intent).startCommand(0, ++startId);
		}
		idle();
		return intent;
	}

	/** Runs an IntentService's work for the intent on this thread, as its worker thread would. */
	static void handle(Class<? extends Service> type, Intent intent) throws Exception {
		ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
		Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		work.setAccessible(true);
		work.invoke(controller.get(), intent);
		controller.destroy();
	}

	/** Runs the started services until none is left; gives their actions. */
	List<String> run() throws Exception {
		idle();
		List<String> actions = new ArrayList<>();
		for (Intent intent; (intent = step()) != null; ) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	/** Runs the started services until the condition holds; fails after 10 s. */
	void runUntil(String what, BooleanSupplier condition) throws Exception {
		waitUntil(what, () -> {
			run();
			return condition.getAsBoolean();
		});
	}

	interface Check {
		boolean holds() throws Exception;
	}

	/** Waits, delivering what the main looper has queued, until the check holds; fails after 10 s. */
	static void waitUntil(String what, Check check) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
			idle();
			if (check.holds()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
		}
	}

	/** The screen that the home screen's list opens at that position. */
	static <T extends Activity> ActivityController<T> openFromHome(Class<T> type, int position) {
		Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ListView) home.findViewById(R.id.home_list)).performItemClick(null, position, position);
		return Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup();
	}

	/**
	 * A press on a list screen's player control with that id: the list screens leave the controls
	 * stub uninflated, so the view is made here and handed to the screen's onClick.
	 */
	static <T extends Activity & View.OnClickListener> void press(T screen, int id) {
		View control = new View(screen);
		control.setId(id);
		screen.onClick(control);
	}

	/** Two presses on a list screen's shuffle indicator turn shuffle on and off again, on the service's list. */
	<T extends Activity & View.OnClickListener> void assertShuffleIndicatorToggles(T screen) {
		press(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaybackOrder());
		press(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio.getPlaybackOrder());
	}

	/** The list that shows a list screen's rows. */
	static ListView rows(Activity screen) {
		return (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
	}

	/** A row as the list's adapter binds it now. */
	static View row(Activity screen, int position) {
		ListView rows = rows(screen);
		return rows.getAdapter().getView(position, null, rows);
	}

	/** The row as the laid-out list shows it: bound again only when the list is told of a change. */
	static View shownRow(Activity screen, int position) {
		ListView rows = rows(screen);
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 480, 2000);
		return rows.getChildAt(position - rows.getFirstVisiblePosition());
	}

	/** The text of the view with that id under root, or "(gone)" when it is not shown. */
	static String text(View root, int id) {
		TextView view = (TextView) root.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(gone)";
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	static List<String> texts(Activity screen, int... ids) {
		List<String> texts = new ArrayList<>();
		for (int id : ids) {
			texts.add(text(screen, id));
		}
		return texts;
	}

	/** The options menu as the window makes it for the screen. */
	static Menu menu(Activity screen) {
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** The row's context menu (a long press). */
	static ContextMenuBuilder contextMenu(View row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
		row.createContextMenu(menu);
		return menu;
	}

	/** The titles of the menu's shown items. */
	static List<String> titles(Menu menu) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				titles.add(menu.getItem(i).getTitle().toString());
			}
		}
		return titles;
	}

	/** Picks the shown menu item with that title, as a tap on it does. */
	static void pick(Activity screen, Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible() && menu.getItem(i).getTitle().toString().equals(title)) {
				if (menu instanceof ContextMenuBuilder) {
					screen.onContextItemSelected(menu.getItem(i));
				} else {
					screen.onOptionsItemSelected(menu.getItem(i));
				}
				idle();
				return;
			}
		}
		throw new AssertionError("no item " + title + " in " + titles(menu));
	}

	/** Forgets what the app keeps in static fields between tests. */
	void tearDown() {
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService.registerCache("Podcast35085_cache.dat", null);
		AudioCacheService.registerCache("Podcast35086_cache.dat", null);
		Podcast35085_PlaylistManager.setCurrentPlaylist(null);
		Podcast35086_PlaylistManager.setCurrentPlaylist(null);
	}
}
