/*
 * Describes one playlist track by URI, display texts and TrackType. Items are compared by type and
 * URI only, and a Parcelable form passes them between components.
 */
package com.ellelor.mlbbnewheroringtones;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file of the app, a downloadable file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** How a track is reached; the values are the names written in R.array.*_track_types. */
    public static enum TrackType {
        ASSET, REMOTE, STREAM;

        /** A live stream: it has no file to set as a sound or to download. */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * isSameAs never matches this instance, not even against itself.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    public String uri;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null never do, because isSameAs rejects a
        // null argument.
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    public boolean isRemote() {
        // Both REMOTE and STREAM tracks count as remote.
        return type != TrackType.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // Title, description and tag fields are ignored. An ASSET and a REMOTE item with the same
        // uri differ, while two REMOTE items with the same uri match.
        return other != null && this != EMPTY && other != EMPTY && type == other.type
                && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type is written as its constant name, and CREATOR's valueOf throws
        // IllegalArgumentException for a name that is not a TrackType.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so uri, title and description are read
            // in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
