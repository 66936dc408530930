/*
 * Keeps the tracks in a list that never changes and the play order in a separate index array, so
 * shuffling never moves the tracks themselves; next, previous and shuffle move the current index
 * under the playlist's lock. PlaylistBuilder gathers tracks from resource arrays, expanding remote
 * M3U playlists over HTTP, and is the only way to construct a Playlist. PlaylistLoader writes a
 * playlist as JSON and rebuilds it through that builder, restoring the current index afterwards.
 * The shuffled order itself is not saved, so a SHUFFLE playlist reads back with a fresh order.
 */
package com.lanrimex.kpopmp3offline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index and the shuffle and repeat modes that move it. The
 * screens build it from their resource arrays, the playlist managers expand, save and load it,
 * and AudioService plays it.
 */
public class Playlist {

    /**
     * Consulted by next only for AUTOMATIC advances; a manual next ignores it except for wrapping.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * SHUFFLE makes next and previous walk the order array; SEQUENTIAL walks the item indexes
     * directly.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistType {
        AUTOMATIC
    }

    /**
     * MANUAL is a press of next; AUTOMATIC is the end of a track.
     */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Identifies the playlist for isSamePlaylist and gives folderOf its folder prefix.
     */
    final String id;
    final String name;
    final String description;
    final String category;
    final String artwork;
    final String author;
    final int version;
    final long createdTime;
    final String ownerClassName;
    /**
     * Asset tracks are read from this folder of the app's assets.
     */
    final String audioFolder;
    final PlaylistType type;
    /**
     * Volatile for readers on other threads; setting SHUFFLE directly on this field is handled by
     * positionOf, which shuffles on first use.
     */
    volatile ShuffleMode shuffleMode;
    volatile RepeatMode repeatMode;
    /**
     * Kept here for AudioService; nothing in this class changes it.
     */
    volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Copied from the builder and never changed afterwards, so an index stays valid for the
     * playlist's whole life.
     */
    private final List<AudioItem> items;
    /**
     * Item indexes in play order: sequential until shuffle() mixes them.
     */
    private final int[] order;
    /**
     * True once shuffle() has mixed the order.
     */
    private boolean shuffled;
    /**
     * The track a run of shuffled tracks began with: with repeat OFF, playback stops before it
     * comes round again.
     */
    private int firstIndex;
    /**
     * The selected track: the first until another is chosen, -1 in an empty playlist.
     */
    private int currentIndex;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        description = builder.description;
        category = builder.category;
        artwork = builder.artwork;
        author = builder.author;
        version = builder.version;
        createdTime = builder.createdTime;
        ownerClassName = builder.ownerClassName;
        audioFolder = builder.audioFolder != null ? builder.audioFolder : folderOf(builder.id);
        type = builder.type;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        items = new ArrayList<>(builder.items);
        // The order starts as the identity, so three items give [0, 1, 2] with track 0 current.
        order = new int[items.size()];
        for (int i = 0; i < order.length; ++i) {
            order[i] = i;
        }
        currentIndex = items.isEmpty() ? -1 : 0;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Runs after currentIndex is set, so firstIndex becomes the first track, or -1 when
            // the playlist is empty.
            shuffle();
        }
    }

    /**
     * A playlist id such as "Audio625787/playlist_1" keeps its assets in the folder "Audio625787".
     */
    private static String folderOf(String id) {
        // No slash, or a slash at position 0, gives "": "abc" and "/abc" have no folder, and
        // neither does a null id.
        int slash = id != null ? id.indexOf('/') : -1;
        return slash > 0 ? id.substring(0, slash) : "";
    }

    /**
     * A playlist whose arrays name a remote M3U playlist must be expanded before it can be shown.
     */
    static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length; ++i) {
            // Either the type is REMOTE_PLAYLIST or the file name ends in ".m3u" in any case; a
            // type with no matching file entry counts only by its type.
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.REMOTE_PLAYLIST
                    || (i < files.length && files[i].toLowerCase().endsWith(".m3u"))) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getItem(int index) {
        // Out-of-range indexes give null, which getUri below turns into "".
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : "";
    }

    synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Chooses a track; another track than the current one begins a new run.
     */
    synchronized void setCurrentIndex(int index) {
        if (index != currentIndex) {
            // firstIndex takes the requested index even when it is out of range, while
            // currentIndex falls back to -1: setCurrentIndex(7) on three tracks leaves
            // currentIndex -1 and firstIndex 7.
            firstIndex = index;
        }
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            // Compares with isSameAs, and when a track appears twice the first match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    boolean isSamePlaylist(Playlist other) {
        // The same id means the same playlist even if the tracks differ; a null id never matches.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True when the other playlist holds the same tracks in the same order.
     */
    boolean contentEquals(Object other) {
        // Sizes are compared first, then each pair of tracks by position; the order array and the
        // modes play no part.
        if (!(other instanceof Playlist) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); ++i) {
            if (!items.get(i).isSameAs(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    synchronized boolean hasSameOrder(Playlist other) {
        // Compares the order arrays element by element, so it only tells whether both were
        // shuffled the same way or, at equal size, neither was shuffled.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Mixes the play order. The current track stays current and begins a new run.
     */
    synchronized void shuffle() {
        shuffled = true;
        firstIndex = currentIndex;
        // Shuffles a copy of the current order, so the result is a permutation of whatever order
        // held.
        List<Integer> mixed = new ArrayList<>();
        for (int index : order) {
            mixed.add(index);
        }
        // With no Random argument, Collections.shuffle uses its own default source of randomness.
        Collections.shuffle(mixed);
        for (int i = 0; i < order.length; ++i) {
            order[i] = mixed.get(i);
        }
    }

    /**
     * Moves to the next track in play order (sequential, or shuffled in SHUFFLE mode). At the end
     * of a track ONE_TRACK repeats it and OFF stops once every track of the run has played; a
     * manual next and ALL_TRACKS wrap around to the first.
     *
     * @return the new current index, or -1 when playback should stop.
     */
    synchronized int next(AdvanceType advanceType) {
        // An empty playlist always gives -1, whatever the modes.
        if (items.isEmpty()) {
            return -1;
        }
        // ONE_TRACK repeats only at the end of a track; a manual next still moves on.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // positionOf gives -1 when nothing is current or the index is not in order, so the advance
        // then starts at position 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= order.length) {
            // Past the end wraps to the start: with three tracks, position 3 becomes 0.
            position = 0;
        }
        // With repeat OFF a run ends before its first track comes round again: the first in play
        // order, or in SHUFFLE mode the track the run began with.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF
                && orderAt(position) == (shuffleMode == ShuffleMode.SHUFFLE ? firstIndex : 0)) {
            // currentIndex stays where it was, and firstIndex moves to it, so a run restarted from
            // here stops before coming back to this track. Example in SHUFFLE with order [2, 0, 1]
            // and a run begun at 0: next goes to 1, then to 2, then orderAt gives 0 again and -1
            // is returned.
            firstIndex = currentIndex;
            return -1;
        }
        // Manual advances and the ONE_TRACK and ALL_TRACKS modes always land here, so from the
        // last track they wrap to the first.
        currentIndex = orderAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order, wrapping around to the last.
     */
    synchronized int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // Neither the repeat mode nor firstIndex is consulted. With no current track, positionOf
        // gives -1, so position -2 also wraps to the last entry.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = order.length - 1;
        }
        currentIndex = orderAt(position);
        return currentIndex;
    }

    private int positionOf(int index) {
        // In SEQUENTIAL an item index is its own position, so order is not read.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        if (!shuffled) {
            // SHUFFLE was set on the field.
            shuffle();
        }
        // Linear search; -1 when the index is -1 or otherwise absent, which callers turn into a
        // wrap.
        for (int i = 0; i < order.length; ++i) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int orderAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Builds a playlist from resource arrays, expanding remote M3U playlists into their entries.
     * The playlist managers run it on their worker thread and may cancel it from another.
     */
    static class PlaylistBuilder {
        private enum BuildState {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        String id;
        String name;
        /**
         * Optional fields default to "" (audioFolder to null) and may be set directly before
         * build().
         */
        String description = "";
        String category = "";
        String artwork = "";
        String author = "";
        int version;
        /**
         * Defaults to when the builder was made; fromJson overwrites it with the saved time.
         */
        long createdTime = System.currentTimeMillis();
        String ownerClassName = "";
        String audioFolder;
        PlaylistType type = PlaylistType.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() can come from another thread than the one running addTracks.
         */
        private volatile BuildState state = BuildState.PENDING;
        /**
         * Set by any failed M3U fetch and never cleared, so one bad remote playlist stops the
         * whole build.
         */
        private boolean failed;

        PlaylistBuilder(Context context) {
            // An empty id gives folderOf "" and makes the app name the playlist name.
            this("", context.getString(R.string.app_name));
        }

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                  int trackTypesResId) {
            Resources resources = context.getResources();
            // The titles, descriptions and types arrays may be shorter than files; valueAt reads
            // their missing entries as "".
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track for each file. A remote M3U playlist is fetched and each of its entries
         * added in its place; one that cannot be fetched makes build() return null.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == BuildState.PENDING) {
                // Only the first call moves PENDING to RUNNING; a builder cancelled before then
                // stays cancelled, and its loop never starts.
                state = BuildState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); ++i) {
                AudioItem.TrackType trackType = AudioItem.TrackType.fromString(valueAt(trackTypes, i));
                if (trackType == AudioItem.TrackType.REMOTE_PLAYLIST) {
                    try {
                        addM3uEntries(files[i], valueAt(descriptions, i));
                    } catch (IOException e) {
                        // Entries read before the failure stay in items, and the loop goes on to
                        // the next file; only build() refuses the result.
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i), trackType));
                }
            }
            return this;
        }

        private static String valueAt(String[] values, int index) {
            // A null array, or an index past its end such as 3 in a two-element array, gives "".
            return values != null && index < values.length ? values[index] : "";
        }

        /**
         * Reads an M3U file: "#EXTINF:seconds,title" names the entry on the next line, other lines
         * starting with '#' are comments.
         */
        private void addM3uEntries(String url, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A timeout surfaces as an IOException, which sets failed in addTracks.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Only exactly 200 is accepted here, unlike the whole 2xx range that
                // FileDownloader accepts.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = "";
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:215,Song" gives the title "Song"; a line with no comma gives
                        // "".
                        title = comma >= 0 ? line.substring(comma + 1).trim() : "";
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative lines resolve against the playlist's own URL, so "b.mp3" in
                        // ".../lists/a.m3u" becomes ".../lists/b.mp3"; a malformed line throws
                        // MalformedURLException, an IOException, which fails the build.
                        String entry = new URL(new URL(url), line).toString();
                        items.add(new AudioItem(entry, title, description, AudioItem.TrackType.REMOTE_FILE));
                        // Reset so that an entry without its own #EXTINF gets "" rather than the
                        // previous title.
                        title = "";
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * @return the playlist, or null if an M3U playlist could not be expanded or the build was
         * cancelled.
         */
        Playlist build() {
            // Checked again here because addTracks may have stopped early on a cancel and left a
            // partial list.
            if (isCancelled() || failed) {
                return null;
            }
            // The constructor copies items, so a later build() call gives another independent
            // playlist.
            state = BuildState.FINISHED;
            return new Playlist(this);
        }

        void cancel() {
            // Takes effect at the next check: the next file, the next M3U line, or build().
            state = BuildState.CANCELLED;
        }

        boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        boolean isPending() {
            return state == BuildState.PENDING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, and reads it back.
     */
    static class PlaylistLoader {
        enum LoadState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Package-visible and volatile; the methods below check it for CANCELLED at each step.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * Time the opened file was last written, in milliseconds.
         */
        long lastModified;

        /**
         * Null for the no-argument loader, which can only read; saveFile writes this playlist.
         */
        private final Playlist playlist;
        /**
         * Set by openFile and read by name in readPlaylist, so reading must follow a successful
         * openFile.
         */
        private File file;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        /**
         * Finds the file and reads its time.
         *
         * @throws FileNotFoundException if there is no such file.
         */
        void openFile(Context context, String filename) throws FileNotFoundException {
            if (isCancelled()) {
                // A cancelled loader returns without looking at the file or changing its state.
                return;
            }
            state = LoadState.RUNNING;
            file = new File(context.getFilesDir(), filename);
            if (!file.isFile()) {
                state = LoadState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            lastModified = file.lastModified();
        }

        /**
         * Reads the file found by openFile.
         *
         * @return the playlist, or null if cancelled.
         */
        Playlist readPlaylist(Context context) throws IOException {
            if (isCancelled()) {
                return null;
            }
            StringBuilder text = new StringBuilder();
            InputStream in = context.openFileInput(file.getName());
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                char[] buffer = new char[4096];
                int count;
                // Stops at end of stream or as soon as a cancel is seen; cancel is checked again
                // below, so partial text is never parsed.
                while ((count = reader.read(buffer)) > 0 && !isCancelled()) {
                    text.append(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return null;
            }
            try {
                Playlist result = fromJson(new JSONObject(text.toString()));
                state = LoadState.FINISHED;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a playlist file: " + file.getName(), e);
            }
        }

        /**
         * Writes the playlist to a temporary file first, so a failed write leaves the old file.
         */
        void saveFile(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            File target = new File(context.getFilesDir(), filename);
            // The ".tmp" sibling, "list.json.tmp" for "list.json", sits in the same directory, so
            // renameTo stays within one filesystem.
            File temporary = new File(context.getFilesDir(), filename + ".tmp");
            try {
                Writer writer = new OutputStreamWriter(new FileOutputStream(temporary), "UTF-8");
                try {
                    writer.write(toJson(playlist).toString());
                } finally {
                    writer.close();
                }
                // renameTo reports failure by returning false rather than throwing, so that false
                // is turned into an IOException.
                if (!temporary.renameTo(target)) {
                    throw new IOException("Unable to write " + target.getPath());
                }
                state = LoadState.FINISHED;
            } catch (JSONException | IOException | RuntimeException e) {
                state = LoadState.FAILED;
                temporary.delete();
                // Everything leaves as an IOException: JSONException and runtime errors are
                // wrapped with the original as the cause.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * Writes every field fromJson reads, under the same keys, with enums by name(); the order
         * array is not written.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("album", item.album)
                        .put("artist", item.artist)
                        .put("year", item.year)
                        .put("type", item.type.name()));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("description", playlist.description)
                    .put("category", playlist.category)
                    .put("artwork", playlist.artwork)
                    .put("author", playlist.author)
                    .put("version", playlist.version)
                    .put("createdTime", playlist.createdTime)
                    .put("ownerClassName", playlist.ownerClassName)
                    .put("audioFolder", playlist.audioFolder)
                    .put("type", playlist.type.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.getCurrentIndex())
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // id, type, shuffleMode, repeatMode and tracks are required (getString and
            // getJSONArray throw JSONException when absent); the others fall back to "" or 0, so a
            // missing createdTime reads as 0.
            PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("name"));
            builder.description = json.optString("description");
            builder.category = json.optString("category");
            builder.artwork = json.optString("artwork");
            builder.author = json.optString("author");
            builder.version = json.optInt("version");
            builder.createdTime = json.optLong("createdTime");
            builder.ownerClassName = json.optString("ownerClassName");
            // optString returns "" for a missing key, so the constructor keeps "" instead of
            // deriving the folder with folderOf.
            builder.audioFolder = json.optString("audioFolder");
            builder.type = PlaylistType.valueOf(json.getString("type"));
            // A saved SHUFFLE mode makes the constructor shuffle anew.
            builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); ++i) {
                // Each track needs uri and type; a missing album, artist or year reads as "".
                JSONObject track = tracks.getJSONObject(i);
                builder.items.add(new AudioItem(track.getString("uri"), track.optString("title"),
                        track.optString("description"), track.optString("album"), track.optString("artist"),
                        track.optString("year"), AudioItem.TrackType.valueOf(track.getString("type"))));
            }
            // Never null here: a fresh builder is not cancelled, and no M3U fetch has run to fail.
            Playlist playlist = builder.build();
            // Set after build because the constructor always starts at 0; an absent or
            // out-of-range index leaves nothing current (-1), while firstIndex takes the saved
            // value.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
