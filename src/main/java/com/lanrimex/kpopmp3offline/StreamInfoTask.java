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

    StreamInfoTask(AudioItem item, TrackInfoCallback callback) {
        super(item, callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        String html;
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
                html = body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            failureMessage = e.toString();
            return null;
        }

        String text = html.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length != 7) {
            failureMessage = "Not a Shoutcast 7.html answer: " + text;
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
            rawMetadata = html;
            processedMetadata = text;
            return info;
        } catch (NumberFormatException e) {
            failureMessage = "Not a Shoutcast 7.html answer: " + text;
            return null;
        }
    }
}
