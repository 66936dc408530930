/*
 * An IntentService queue: every start intent is handled in turn on one worker thread, and every
 * outcome leaves as a local broadcast built by result(). Cancelling takes another path:
 * onStartCommand writes the cancel into the cancels map on the main thread, and the worker reads
 * that map before it connects and after every read. A download runs through the status check, the
 * content-type check and then the copy loop into TO_PATH. Any IOException along the way ends it
 * with ERROR. Requests are matched to cancels by FROM_URI and ordered by TIMESTAMP.
 */
package com.lanrimex.kpopmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. It sends ACCEPT_HEADER as the
 * Accept header and refuses an answer whose type is among UNACCEPTABLE_MIME_TYPES. It broadcasts
 * DOWNLOADING, then PROGRESS (PROGRESS_BYTES of TOTAL_BYTES, at most twice a second), then
 * DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE); each carries FROM_URI and TO_PATH and
 * echoes AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT and TIMESTAMP. It never sends
 * AUTOPLAY_INTENT itself: AudioCacheService does on DOWNLOADED. A cancelled or failed download
 * leaves no file behind.
 */
public class FileDownloader extends IntentService {

    /**
     * Action of a cancel request, which names in FROM_URI the download to stop and may carry a
     * TIMESTAMP.
     */
    private static final String CANCEL = "com.lanrimex.kpopmp3offline.FileDownloader.action.CANCEL";
    private static final String FROM_URI = "com.lanrimex.kpopmp3offline.extra.FROM_URI";
    /**
     * Request time in milliseconds; it ties a request to the cancels that stop it and is echoed in
     * every broadcast.
     */
    private static final String TIMESTAMP = "com.lanrimex.kpopmp3offline.extra.TIMESTAMP";

    /**
     * Key to the TIMESTAMP of its latest CANCEL. A download of that key requested at or before
     * that time stops, whether it runs or still waits in the queue.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is recorded here, on the main thread, because the worker is busy with the download
     * it stops. It is still queued, so the service stops only after the worker is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            // A CANCEL without TIMESTAMP takes the current time, so it stops every request for
            // that key made up to now.
            this.cancels.put(intent.getStringExtra(FROM_URI), intent.getLongExtra(TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String key, long timestamp) {
        Long cancelTime = this.cancels.get(key);
        // At or before: a cancel at 1000 stops requests stamped 900 and 1000, but one stamped 1100
        // still runs.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (CANCEL.equals(intent.getAction())) {
            // Nothing left to do here; the cancel already took effect in onStartCommand.
            return;
        }
        String key = intent.getStringExtra(FROM_URI);
        // A request without TIMESTAMP counts as 0, so any recorded cancel of its key stops it.
        long timestamp = intent.getLongExtra(TIMESTAMP, 0L);
        // Checked before connecting, so a request cancelled while it waited reports CANCELLED,
        // never DOWNLOADING, and opens no connection.
        if (isCancelled(key, timestamp)) {
            send(result("CANCELLED", intent));
            return;
        }
        send(result("DOWNLOADING", intent));
        File file = new File(intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(key).openConnection();
            // A stall of over 30 seconds while connecting or reading throws an IOException and
            // ends in ERROR.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 2xx code passes: 206 / 100 is 2, while 404 gives 4 and fails with the code in
            // its message.
            if (code / 100 != 2) {
                throw new IOException(getString(R.string.download_http_error, code));
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String type = (connection.getContentType() != null) ? connection.getContentType().split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> refused = intent.getStringArrayListExtra("com.lanrimex.kpopmp3offline.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException(getString(R.string.download_refused_type, type));
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is what
            // TOTAL_BYTES carries.
            long total = connection.getContentLength();
            long progress = 0;
            // Starting at 0 makes the first chunk always send PROGRESS; after that at most one
            // goes out every 500 ms.
            long lastProgressTime = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            // Opened only after the status and type checks, so a refused answer creates no file;
            // an unwritable path throws here and ends in ERROR.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so the chunk read when the
                    // cancel is seen is dropped.
                    if (isCancelled(key, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    if (System.currentTimeMillis() - lastProgressTime >= 500) {
                        lastProgressTime = System.currentTimeMillis();
                        send(result("PROGRESS", intent).putExtra("com.lanrimex.kpopmp3offline.extra.PROGRESS_BYTES", progress).putExtra("com.lanrimex.kpopmp3offline.extra.TOTAL_BYTES", total));
                    }
                }
            }
            finally {
                // Runs on success, on cancel and on a failed read or write, so the output is
                // closed before the partial file is deleted below.
                out.close();
                in.close();
            }
            if (cancelled) {
                file.delete();
                send(result("CANCELLED", intent));
            }
            else {
                send(result("DOWNLOADED", intent));
            }
        }
        catch (IOException e) {
            // Reached from a bad status, a refused type, a timeout or a stream or file error;
            // whatever was written is deleted.
            file.delete();
            send(result("ERROR", intent).putExtra("com.lanrimex.kpopmp3offline.extra.ERROR_MESSAGE", e.getMessage()));
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast named name with the extras every result of the request carries.
     */
    private Intent result(String name, Intent request) {
        Intent intent = new Intent("com.lanrimex.kpopmp3offline.FileDownloader.broadcast." + name);
        // IntentFilter matching needs every category of the intent to be in the filter, so
        // receivers must list DEFAULT.
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(FROM_URI, request.getStringExtra(FROM_URI));
        intent.putExtra("com.lanrimex.kpopmp3offline.extra.TO_PATH", request.getStringExtra("com.lanrimex.kpopmp3offline.extra.TO_PATH"));
        intent.putExtra("com.lanrimex.kpopmp3offline.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.lanrimex.kpopmp3offline.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.lanrimex.kpopmp3offline.extra.AUTOPLAY", request.getBooleanExtra("com.lanrimex.kpopmp3offline.extra.AUTOPLAY", false));
        // The cast selects the Parcelable overload of putExtra; a request without AUTOPLAY_INTENT
        // passes null on.
        intent.putExtra("com.lanrimex.kpopmp3offline.extra.AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra("com.lanrimex.kpopmp3offline.extra.AUTOPLAY_INTENT"));
        intent.putExtra(TIMESTAMP, request.getLongExtra(TIMESTAMP, 0L));
        return intent;
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
