/*
 * Holds one playlist entry as final, never-null strings plus a track type, and answers what the
 * player and the cache may do with it. writeToParcel and the Parcel constructor must keep the same
 * field order, and the type travels by its enum name.
 */
package com.lanrimex.kpopmp3offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in bundles and intent extras, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track named by the *_track_types arrays.
     */
    public enum TrackType {
        /** A file under the playlist's audio folder in the app's assets. */
        ASSET("asset"),
        /** A remote file, downloadable to the audio cache. */
        REMOTE_FILE("remote"),
        /** A live stream, never downloaded. */
        LIVE_STREAM("stream"),
        /** A remote M3U playlist; it is expanded into its entries, so a playlist holding one is expandable. */
        REMOTE_PLAYLIST("m3u");

        /**
         * The string used in the track types arrays; fromString also accepts the enum name, in any
         * case.
         */
        final String value;

        TrackType(String value) {
            this.value = value;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isRemote() {
            return this != ASSET;
        }

        /**
         * Reads a type from the track types array. Unknown values are taken as assets.
         */
        static TrackType fromString(String value) {
            // "M3U" matches REMOTE_PLAYLIST by value and "live_stream" matches LIVE_STREAM by
            // name. null matches nothing and gives ASSET.
            for (TrackType type : values()) {
                if (type.value.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * One instance serves every empty() call; all its fields are final.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this(uri, title, description, "", "", "", type);
    }

    public AudioItem(String uri, String title, String description, String album, String artist, String year,
                     TrackType type) {
        // Nulls become "" and a null type becomes ASSET, so callers can compare and measure fields
        // without null checks.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.album = album != null ? album : "";
        this.artist = artist != null ? artist : "";
        this.year = year != null ? year : "";
        this.type = type != null ? type : TrackType.ASSET;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Remote files can be downloaded to the audio cache; assets and live streams cannot.
     */
    boolean isDownloadable() {
        // REMOTE_PLAYLIST also passes, since it is remote and not a live stream.
        return type.isRemote() && !type.isLiveStream();
    }

    /**
     * Only a remote address means anything to the person a track is shared with.
     */
    boolean hasShareableUri() {
        return type.isRemote() && uri.length() > 0;
    }

    boolean isSameAs(AudioItem other) {
        // Only uri, title and type are compared; description, album, artist and year are ignored.
        // other may be null.
        return other != null && uri.equals(other.uri) && title.equals(other.title) && type == other.type;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // False whenever a is null, even when b is null too.
        return a != null && a.isSameAs(b);
    }

    protected AudioItem(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), TrackType.valueOf(in.readString()));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // Written by name so that valueOf in the Parcel constructor can read it back.
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
