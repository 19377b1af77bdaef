package quran.tilawatequran.azkarsabahsaadelghamidi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * The host's part for the screen tests: the bound AudioService and AudioCacheService, the services
 * the screens start run as the system would (an IntentService's work on the calling thread), and
 * the feeds served on their port.
 */
final class ScreenTestSupport {
	static final String Q = "quran.tilawatequran.azkarsabahsaadelghamidi.";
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
		cache = (AudioCacheService) bindable(AudioCacheService.class, Q + "AudioCache.action.START");
	}

	/** The service that the screens' bind intents (the START action) reach. */
	private Service bindable(Class<? extends Service> type, String action) {
		ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
		running.put(type.getName(), controller);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
				new ComponentName(app, type), controller.get().onBind(new Intent()));
		return controller.get();
	}

	/** Serves stubs/feeds on FeedServer.PORT, waiting while another test run holds the port. */
	static HttpServer startFeeds() throws IOException, InterruptedException {
		for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(200)) {
			try {
				return FeedServer.start(FeedServer.PORT);
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the next started service intent and gives it; null when there is none. */
	Intent step() throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null) {
			return null;
		}
		String name = intent.getComponent().getClassName();
		Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
		if (IntentService.class.isAssignableFrom(type)) {
			ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
			Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			work.setAccessible(true);
			work.invoke(controller.get(), intent);
			controller.destroy();
		} else {
			running.computeIfAbsent(name, n -> Robolectric.buildService(type).create())
					.withIntent(intent).startCommand(0, ++startId);
		}
		idle();
		return intent;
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
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
			run();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
		}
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
