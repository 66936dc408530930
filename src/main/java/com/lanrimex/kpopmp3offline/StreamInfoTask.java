/*
 * Fetches the server's /7.html page on the background thread, strips its tags and parses the seven
 * fields into a ShoutcastInfo. It reports in one of two ways. With an item and a callback it
 * behaves like any TrackInfoTask. With a listener it skips the callback and hands the listener, on
 * the main thread, either the info or the page and the error code kept in its fields. html and
 * errorCode are written in doInBackground and read in onPostExecute, which AsyncTask runs after
 * it.
 */
package com.lanrimex.kpopmp3offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's server info from /7.html on the stream's server. Its body, inside HTML
 * tags, holds seven comma-separated fields: current listeners, server status, peak listeners,
 * max listeners, unique listeners, bitrate and the song title, which may itself hold commas.
 */
class StreamInfoTask extends TrackInfoTask<String> {

    /**
     * Receives the server info, or the code of a failed read: -1 the page is not seven fields,
     * -2 no page could be read, -3 a count is not a number. -1 and -3 bring the page's HTML.
     */
    interface StreamInfoListener {

        void onStreamInfoLoaded(ShoutcastInfo info);

        void onStreamInfoError(String infoHtml, int errorCode);
    }

    private StreamInfoListener listener;
    private String html;
    private int errorCode;

    StreamInfoTask(AudioItem item, TrackInfoCallback callback) {
        super(item, callback);
    }

    /**
     * Reports to the listener instead of a callback.
     */
    StreamInfoTask(StreamInfoListener listener) {
        // Item and callback are null here, which is why onPreExecute and onPostExecute must not
        // reach the base class when a listener is set.
        super(null, null);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener == null) {
            super.onPreExecute();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (listener == null) {
            super.onPostExecute(info);
        } else if (info != null) {
            listener.onStreamInfoLoaded(info);
        } else {
            // After a failed connection html is still null, so the listener gets null with code
            // -2.
            listener.onStreamInfoError(html, errorCode);
        }
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(params[0]), "/7.html").openConnection();
            // The server sends the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                in.close();
                // The whole body is kept as UTF-8 text; on success it also becomes the raw
                // metadata.
                html = body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            failureMessage = e.toString();
            errorCode = -2;
            return null;
        }

        // Removes every tag, including tags that span line breaks, since [^>] matches newlines
        // too, then trims the surrounding space.
        String text = html.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 leaves any further commas in the last field: "12,1,40,100,9,128,Live
        // Song, Part 2" gives the title "Live Song, Part 2". Fewer than seven fields is error -1.
        String[] fields = text.split(",", 7);
        if (fields.length != 7) {
            failureMessage = "Not a Shoutcast 7.html answer: " + text;
            errorCode = -1;
            return null;
        }
        try {
            // Each field is trimmed before parsing, so " 12 " parses; any field that is not a
            // number gives error -3.
            ShoutcastInfo info = new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
            rawMetadata = html;
            processedMetadata = text;
            return info;
        } catch (NumberFormatException e) {
            failureMessage = "Not a Shoutcast 7.html answer: " + text;
            errorCode = -3;
            return null;
        }
    }
}
