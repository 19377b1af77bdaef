/*
 * Each download intent is queued on a single worker thread, so requests run one after another,
 * while a cancel intent only records a time in a shared concurrent map that the worker checks
 * before connecting and after each block it reads. A job counter, changed only on the main thread,
 * lets the service stop itself once the last queued download has finished. Results leave the
 * service only as local broadcasts built by broadcast, and download picks the final event in its
 * finally block.
 */
package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, with ACCEPT_HEADER as the Accept
 * header; a response whose type is in UNACCEPTABLE_MIME_TYPES is refused. Broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES as long, 0 when unknown) and then exactly one of
 * DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE), each carrying the request's extras. The
 * CANCEL action cancels the requests for FROM_URI made up to its TIMESTAMP; a running one stops
 * at its next block.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "quran.tilawatequran.azkarsabahsaadelghamidi.";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written on the main thread and read on the worker thread; a later cancel for the same uri
     * replaces the earlier time.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    private Handler mainHandler;
    /**
     * Counts downloads queued or running; it is read and changed only on the main thread, in
     * onStartCommand and in the runnable posted after each download.
     */
    private int jobs;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            cancelTimes.put(uri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
            // With no download pending, nothing else keeps the service alive, so a lone cancel
            // stops it at once.
            if (jobs == 0) {
                stopSelf(startId);
            }
        }
        else {
            jobs++;
            final Intent request = intent;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(request);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The decrement is posted to the main thread so the counter is never
                            // touched by the worker thread.
                            if (--jobs == 0) {
                                stopSelf();
                            }
                        }
                    });
                }
            });
        }
        // A killed service is not restarted, so downloads still queued at that point are not
        // redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown takes no new tasks and does not interrupt the running one.
        executor.shutdown();
        super.onDestroy();
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(PREFIX + "extra.FROM_URI"));
        // A request with TIMESTAMP 1000 is cancelled by a cancel at 1500, but one made at 2000 is
        // not; a request without TIMESTAMP reads 0, so any cancel for its uri covers it.
        return (cancelTime != null && request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0) <= cancelTime);
    }

    private void broadcast(Intent request, String event, String errorMessage, long progress, long total) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match each event to the request that caused
        // it.
        intent.putExtras(request);
        if (event.equals("PROGRESS")) {
            intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", progress);
            intent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        }
        if (errorMessage != null) {
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The body goes to TO_PATH plus ".part" and is renamed when complete; the partial file is
     * removed on cancel or error.
     */
    private void download(Intent request) {
        File target = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
        File partFile = new File(target.getPath() + ".part");
        // ERROR is the default, so a non-200 response, a refused type, a failed rename or an
        // IOException all end as ERROR without setting it.
        String event = "ERROR";
        String errorMessage = null;
        try {
            // Checked before connecting, so a request cancelled while waiting in the queue never
            // opens a connection.
            if (isCancelled(request)) {
                event = "CANCELLED";
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(PREFIX + "extra.FROM_URI")).openConnection();
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorMessage = connection.getResponseCode() + " " + connection.getResponseMessage();
                    return;
                }
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                // Parameters and case are dropped: "Audio/MPEG; charset=x" is compared as
                // "audio/mpeg", so only lowercase entries in the list can match.
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                    errorMessage = "Unacceptable content type " + type;
                    return;
                }
                // An unknown length is -1 and is reported as 0.
                long total = Math.max(connection.getContentLengthLong(), 0);
                long progress = 0;
                broadcast(request, "DOWNLOADING", null, 0, 0);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[16384];
                    long lastReport = 0;
                    // Cancellation is checked after each read of up to 16384 bytes.
                    for (int count; (count = in.read(buffer)) != -1 && !isCancelled(request); ) {
                        out.write(buffer, 0, count);
                        progress += count;
                        // At most one PROGRESS every 500 ms; lastReport starts at 0, so the first
                        // block is always reported.
                        if (System.currentTimeMillis() - lastReport >= 500) {
                            lastReport = System.currentTimeMillis();
                            broadcast(request, "PROGRESS", null, progress, total);
                        }
                    }
                }
                // The loop also ends on cancel, so this check tells a cancel apart from the end of
                // the stream.
                if (isCancelled(request)) {
                    event = "CANCELLED";
                    return;
                }
                // Sent unthrottled, so receivers always see the final byte count.
                broadcast(request, "PROGRESS", null, progress, total);
                if (partFile.renameTo(target)) {
                    event = "DOWNLOADED";
                }
                else {
                    errorMessage = "Unable to write " + target.getPath();
                }
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            errorMessage = e.toString();
        }
        finally {
            // After a successful rename the part file no longer exists and this does nothing;
            // otherwise it removes the partial body.
            partFile.delete();
            broadcast(request, event, (event.equals("ERROR") ? errorMessage : null), 0, 0);
        }
    }
}
