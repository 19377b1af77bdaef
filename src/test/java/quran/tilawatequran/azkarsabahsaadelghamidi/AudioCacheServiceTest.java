/*
 * Robolectric tests of AudioCacheService against an HttpServer on a free localhost port. The
 * server's four paths give a whole episode, an HTML page, a 404, and a body that never ends.
 * runStartedServices drains the intents the cache starts: FileDownloader as one service fed each
 * intent with a rising start id, and the loader and saver through onHandleIntent on the test
 * thread. Downloads finish on other threads, so tests wait for the cache's and downloader's
 * broadcasts, which LocalBroadcastLog records. After each test the two registered cache files are
 * cleared, because that registration is static and would carry over.
 */
package quran.tilawatequran.azkarsabahsaadelghamidi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The download cache as the screens use it: a bound AudioCacheService, with the services it starts
 * run from the started intents, and episodes served on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "quran.tilawatequran.azkarsabahsaadelghamidi.";
    /**
     * 100000 bytes, refilled with 7 in each setUp; a finished download must match it byte for
     * byte.
     */
    private static final byte[] EPISODE = new byte[100000];

    private LocalBroadcastLog broadcasts;
    /**
     * Released in tearDown to end the slow handler's loop.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private ServiceController<FileDownloader> downloader;
    private int startId;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(EPISODE, (byte) 7);
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which url() reads back. The cached pool lets
        // the slow handler block without stalling other requests.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/episode.mp3", exchange -> send(exchange, "audio/mpeg", EPISODE, EPISODE.length));
        // The declared length of 7 is the byte count of "<html/>".
        server.createContext("/portal.mp3", exchange -> send(exchange, "text/html; charset=utf-8", "<html/>".getBytes(), 7));
        server.createContext("/missing.mp3", exchange -> {
            // A length of -1 tells HttpServer there is no response body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // Sends a long body slowly, until the client goes or the test ends.
        server.createContext("/slow.mp3", exchange -> {
            try {
                // It declares 100 times the episode length but sends only the first 100000 bytes,
                // then adds 1000 bytes every 20 ms. The download can't finish during a test, and
                // send() leaves the exchange open because the body is short of the declared
                // length.
                send(exchange, "audio/mpeg", EPISODE, 100 * EPISODE.length);
                while (!releaseSlow.await(20, TimeUnit.MILLISECONDS)) {
                    exchange.getResponseBody().write(EPISODE, 0, 1000);
                    exchange.getResponseBody().flush();
                }
            }
            catch (InterruptedException | IOException ignore) {
            }
            exchange.close();
        });
        server.start();
        // Each suffix is prefixed with the package, so the log matches the full broadcast actions.
        String[] actions = {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.STATUS_CHANGE", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED",
                "FileDownloader.broadcast.ERROR"};
        for (int i = 0; i < actions.length; i++) {
            actions[i] = PREFIX + actions[i];
        }
        broadcasts = new LocalBroadcastLog(actions);
    }

    @After
    public void tearDown() {
        releaseSlow.countDown();
        server.stop(0);
        // Clearing the registrations makes the next test start with no cache file registered.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast35085_cache.dat", null);
    }

    private static void send(HttpExchange exchange, String type, byte[] body, long length) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.flush();
        // The exchange is closed only when the whole declared length was written; otherwise the
        // caller keeps writing to it.
        if (body.length == length) {
            exchange.close();
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // The binder from onBind is a ServiceBinder holding the service in serviceReference, which
        // is how the tests get at the instance.
        return (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceReference.get();
    }

    private AudioCacheService bindNew() {
        return bind(Robolectric.buildService(AudioCacheService.class).create());
    }

    /**
     * Runs the intents started so far as the system would: the downloader as one running service,
     * the others' work directly.
     */
    private void runStartedServices() {
        // Loops until no started intent is left, so intents started by the services it runs are
        // handled too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // One downloader instance is kept across calls, so a cancel intent reaches the
                // same service that is running the download.
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class, intent).create();
                }
                downloader.withIntent(intent).startCommand(0, ++startId);
            }
            else if (name.equals(AudioCacheLoader.class.getName())) {
                // The loader and saver run on the test thread rather than an IntentService worker,
                // so their work is done when the call returns.
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            }
            else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }

    /**
     * Returns the first recorded broadcast with that action, or null.
     */
    private Intent find(String action) {
        for (Intent intent : broadcasts.received()) {
            if ((PREFIX + action).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private Intent await(String action) throws Exception {
        // Polls until the broadcast is recorded; the action doubles as the label for a timeout.
        ScreenTestSupport.waitUntil(action, () -> find(action) != null);
        return find(action);
    }

    private Object downloadNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null once the download notification has been cancelled.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private String downloadEpisode(AudioCacheService cache) throws Exception {
        String uri = url("/episode.mp3");
        assertTrue(cache.download(uri, false));
        runStartedServices();
        await("AudioCache.broadcast.DOWNLOADED");
        return uri;
    }

    @Test
    public void downloadsRemoteEpisode() throws Exception {
        AudioCacheService cache = bindNew();
        String uri = url("/episode.mp3");
        assertTrue(cache.download(uri, false));
        // Before any service has run, the item is already QUEUED and the notification is posted.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItemStatus(uri));
        assertNotNull(downloadNotification());
        runStartedServices();

        Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertTrue(cache.isCached(uri));
        assertArrayEquals(EPISODE, Files.readAllBytes(new File(cache.getCachedPath(uri)).toPath()));
        // Collects the distinct states broadcast for this uri in first-seen order; a repeated
        // DOWNLOADING progress state counts once.
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts.received()) {
            String state = intent.getStringExtra(PREFIX + "extra.STATUS");
            if (uri.equals(intent.getStringExtra(PREFIX + "extra.FILE")) && !states.contains(state)) {
                states.add(state);
            }
        }
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        Intent progress = find("FileDownloader.broadcast.PROGRESS");
        // The total comes from the response length, 100000.
        assertEquals(EPISODE.length, progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        // The notification is removed once nothing is left to download.
        assertNull(downloadNotification());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        AudioCacheService cache = bindNew();
        String uri = url("/slow.mp3");
        cache.download(uri, false);
        runStartedServices();
        // Waiting for DOWNLOADING makes sure the cancel meets a transfer already under way.
        await("AudioCache.broadcast.DOWNLOADING");

        cache.cancelDownload(uri);
        // The cancel reaches the downloader as a started intent, so it has to be run as well.
        runStartedServices();
        await("FileDownloader.broadcast.CANCELLED");
        assertNull(find("FileDownloader.broadcast.DOWNLOADED"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItemStatus(uri));
        assertFalse(cache.isCached(uri));
        // The partly written file is removed, leaving the cache directory empty.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
        assertNull(downloadNotification());
    }

    @Test
    public void deletesDownloadedFile() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = bind(controller);
        String uri = downloadEpisode(cache);
        String path = cache.getCachedPath(uri);
        // Asking again for a file on disk starts nothing and leaves no notification up.
        assertTrue(cache.download(uri, false));
        assertNull(downloadNotification());

        assertTrue(cache.deleteCachedFile(uri));
        Intent deleted = await("AudioCache.broadcast.DELETED");
        assertEquals(uri, deleted.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        // After a delete the item goes back to READY rather than staying DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, cache.getItemStatus(uri));

        // A delete still running when the service goes ends all the same.
        broadcasts.received().clear();
        downloadEpisode(cache);
        String path2 = cache.getCachedPath(uri);
        assertTrue(cache.deleteCachedFile(uri));
        // The service is destroyed right after the delete is asked for, before its broadcast.
        controller.destroy();
        assertEquals(path2, await("AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path2).exists());
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedNextTime() throws Exception {
        AudioCacheService cache = bindNew();
        cache.setCurrentFile("audio_cache.dat");
        // Runs any service that switching the current file started, before the test changes the
        // cache.
        runStartedServices();
        String uri = url("/episode.mp3");
        cache.setProgress(uri, 10);
        AudioCacheService.requestSave(app, cache);
        Thread.sleep(5);
        // The status changes after the save was requested, and the sleeps keep it apart from the
        // request.
        cache.setStatus(uri, CacheItem.CacheState.QUEUED);
        Thread.sleep(5);
        runStartedServices();
        await("AudioCache.broadcast.SAVED");

        // Because of that later change, a new request must start the saver again rather than count
        // the cache as saved.
        AudioCacheService.requestSave(app, cache);
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void savedCacheIsLoadedAndMergedByNewInstance() throws Exception {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = bind(first);
        cache.setCurrentFile("audio_cache.dat");
        String uri = downloadEpisode(cache);
        // The finished download saves the current file.
        runStartedServices();
        await("AudioCache.broadcast.SAVED");
        first.destroy();
        // Runs whatever the destroyed instance still started.
        runStartedServices();
        // An older per-screen cache file, saved by the saver, to be merged in.
        String other = url("/other.mp3");
        AudioCacheMap older = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        older.setProgress(other, 1234);
        AudioCacheService.registerCache("Podcast35085_cache.dat", older);
        Intent save = new Intent().putExtra(PREFIX + "extra.FILENAME", "Podcast35085_cache.dat");
        // The saver writes the map registered under that name to the file named by the FILENAME
        // extra.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // A new process has nothing registered.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast35085_cache.dat", null);

        AudioCacheService cache2 = bindNew();
        cache2.setCurrentFile("audio_cache.dat");
        // Merges the older file into the current one; the older file is deleted once its entries
        // are taken in.
        cache2.loadAndMerge("Podcast35085_cache.dat");
        runStartedServices();
        File olderFile = app.getFileStreamPath("Podcast35085_cache.dat");
        // The check waits for the file to go, since the merge may end after runStartedServices
        // returns.
        ScreenTestSupport.waitUntil("merged file deleted", () -> !olderFile.exists());
        assertTrue(cache2.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache2.getItemStatus(uri));
        assertTrue(new File(cache2.getCachedPath(uri)).exists());
        // Progress 1234 for the other uri could only have come from the merged file.
        assertEquals(1234, cache2.getProgress(other));
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        AudioCacheService cache = bindNew();
        // A captive portal's HTML page is refused; a missing file fails.
        for (String path : new String[] {"/portal.mp3", "/missing.mp3"}) {
            // Clearing the log keeps the first path's error broadcasts from satisfying the second
            // path's waits.
            broadcasts.received().clear();
            String uri = url(path);
            assertTrue(cache.download(uri, false));
            runStartedServices();
            Intent error = await("FileDownloader.broadcast.ERROR");
            assertEquals(uri, error.getStringExtra(PREFIX + "extra.FROM_URI"));
            assertNotNull(await("AudioCache.broadcast.ERROR"));
            assertNull(find("FileDownloader.broadcast.DOWNLOADED"));
            assertEquals(CacheItem.CacheState.ERROR, cache.getItemStatus(uri));
            assertFalse(cache.isCached(uri));
            // A failed download leaves no file behind in the cache directory.
            assertEquals(0, new File(cache.getCacheDirectory()).list().length);
        }
        // After both failures no download notification is left up.
        assertNull(downloadNotification());
    }
}
