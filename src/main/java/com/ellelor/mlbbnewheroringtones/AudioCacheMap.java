/*
 * Keeps the audio cache state per remote URI (download progress, CacheState, saved flag and local
 * file path), plus the directory cached files are created in. Setters go through item(), which
 * creates an entry on first use, while getters fall back to CacheItem.empty() and add nothing.
 * setStatus tells the one registered listener only on a real change. The same fields are written
 * in one fixed order to a DataOutputStream or a Parcel and read back in that order, so
 * writeTo/readFrom and writeToParcel/CREATOR must change together.
 */
package com.ellelor.mlbbnewheroringtones;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache in memory: a map of remote URI to CacheItem, and the directory the files go to.
 * It travels between AudioCacheService and its saver and loader as a Parcelable, and is written
 * to a file with writeTo and read back with readFrom.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {

    /** The app's own directory on external storage; CachePreferences checks that it is mounted. */
    private static final String DEFAULT_CACHE_DIR =
            "Android/data/com.ellelor.mlbbnewheroringtones/cache/audio";

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private String cacheDir;
    private StatusListener listener;

    public AudioCacheMap() {
        // A new map points at the default external-storage directory; readFrom and CREATOR then
        // replace it with the stored one.
        cacheDir = new File(Environment.getExternalStorageDirectory(), DEFAULT_CACHE_DIR).getPath();
    }

    /** The entry for the URI, added as a new one when the map has none. */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        final CacheItem item = items.get(fromUri);
        // Read-only lookups do not add the URI, so containsItem() stays false after getItem(),
        // isCached() or getStatus() on an unknown URI.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return cacheDir;
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int value) {
        item(fromUri).progress = value;
    }

    @Override
    public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState newStatus) {
        // Progress is set first, so a listener told about the new status already sees the new
        // progress.
        setProgress(fromUri, progress);
        setStatus(fromUri, newStatus);
    }

    /** Tells the listener when the state changes. */
    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        final CacheItem item = item(fromUri);
        // Setting the same state again changes nothing and sends no callback.
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setFilePath(String fromUri, String filePath) {
        item(fromUri).filePath = filePath;
    }

    @Override
    public void setSaved(String fromUri, boolean saved) {
        item(fromUri).saved = saved;
    }

    @Override
    public boolean containsItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).saved;
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    @Override
    public String getFileName(String fromUri) {
        final String filePath = getFilePath(fromUri);
        // An empty path gives an empty name; otherwise the result is the last path segment, so
        // "/x/audio/abc.mp3" gives "abc.mp3".
        return filePath.length() > 0 ? new File(filePath).getName() : "";
    }

    /** A new file in the cache directory, with the URI's extension. */
    @Override
    public String createFilePath(String fromUri) {
        String fileName = UUID.randomUUID().toString();
        final String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        if (extension != null && extension.length() > 0) {
            fileName += "." + extension;
        }
        return new File(cacheDir, fileName).getPath();
    }

    /** Writes the directory and the entries; readFrom reads them back. */
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeUTF(cacheDir);
        // The count comes before the entries so readFrom knows how many records follow; each
        // record is key, state name, saved, file path and progress.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.saved);
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
        }
    }

    public static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        map.cacheDir = in.readUTF();
        // A zero count gives a map with no entries. A key read twice reuses the same entry, so the
        // later record wins.
        for (int count = in.readInt(); count > 0; count--) {
            final CacheItem item = map.item(in.readUTF());
            // valueOf throws IllegalArgumentException for a name that is not a CacheState
            // constant.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.saved = in.readBoolean();
            item.filePath = in.readUTF();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cacheDir);
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.state.name());
            // saved travels as an int, 1 or 0, and reads back as true for any nonzero value.
            dest.writeInt(item.saved ? 1 : 0);
            dest.writeString(item.filePath);
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            map.cacheDir = in.readString();
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = map.item(in.readString());
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.saved = in.readInt() != 0;
                item.filePath = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
