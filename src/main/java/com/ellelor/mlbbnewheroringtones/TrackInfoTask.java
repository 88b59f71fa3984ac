package com.ellelor.mlbbnewheroringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

/**
 * A background look-up of a track's details: its file tags or, for a live stream, the server's
 * status. Screens keep the running task in one field of this type so they can cancel it.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

    /**
     * Reads title, artist, album and year of the audio file held in {@code fd} from
     * {@code offset} for {@code length} bytes: first through MediaMetadataRetriever, then, when it
     * gives none of them, from the file's RIFF "LIST"/"INFO" chunk (INAM, IART, IPRD, ICRD).
     * Returns null when the file has no such tags.
     */
    static TrackInfo readTags(FileDescriptor fd, long offset, long length) throws IOException {
        TrackInfo info = new TrackInfo();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd, offset, length);
            info.title = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            info.artist = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            info.album = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            info.year = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        }
        catch (RuntimeException e) {
            // The retriever cannot read this file; its own tags may still be there.
        }
        finally {
            retriever.release();
        }
        if (isEmpty(info)) {
            readRiffInfo(new FileInputStream(fd).getChannel(), offset, length, info);
        }
        return isEmpty(info) ? null : info;
    }

    /** Fills {@code info} from the INFO list of a RIFF file; leaves it as is for other files. */
    private static void readRiffInfo(FileChannel channel, long offset, long length, TrackInfo info)
            throws IOException {
        ByteBuffer header = read(channel, offset, 12);
        if (header == null || !"RIFF".equals(fourCc(header, 0)) || !"WAVE".equals(fourCc(header, 8))) {
            return;
        }
        long end = offset + Math.min(length, 8 + (header.getInt(4) & 0xFFFFFFFFL));
        long pos = offset + 12;
        while (pos + 12 <= end) {
            ByteBuffer chunk = read(channel, pos, 12);
            if (chunk == null) {
                return;
            }
            long size = chunk.getInt(4) & 0xFFFFFFFFL;
            if ("LIST".equals(fourCc(chunk, 0)) && size >= 4 && "INFO".equals(fourCc(chunk, 8))) {
                ByteBuffer list = read(channel, pos + 12, (int) Math.min(size - 4, end - pos - 12));
                if (list == null) {
                    return;
                }
                int p = 0;
                while (p + 8 <= list.limit()) {
                    String id = fourCc(list, p);
                    int n = (int) Math.min(list.getInt(p + 4) & 0xFFFFFFFFL, list.limit() - p - 8);
                    String value = text(list, p + 8, n);
                    if ("INAM".equals(id)) {
                        info.title = value;
                    }
                    else if ("IART".equals(id)) {
                        info.artist = value;
                    }
                    else if ("IPRD".equals(id)) {
                        info.album = value;
                    }
                    else if ("ICRD".equals(id)) {
                        info.year = value;
                    }
                    p += 8 + n + (n & 1);
                }
                return;
            }
            pos += 8 + size + (size & 1);
        }
    }

    /** {@code n} bytes at {@code pos}, little-endian; null when the file ends first. */
    private static ByteBuffer read(FileChannel channel, long pos, int n) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, pos + buffer.position()) < 0) {
                return null;
            }
        }
        buffer.flip();
        return buffer;
    }

    private static String fourCc(ByteBuffer buffer, int at) {
        return text(buffer, at, 4);
    }

    /** A tag's text, up to its terminating zero byte. */
    private static String text(ByteBuffer buffer, int at, int n) {
        int len = 0;
        while (len < n && buffer.get(at + len) != 0) {
            len++;
        }
        return new String(buffer.array(), at, len, Charset.forName("UTF-8")).trim();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    private static boolean isEmpty(TrackInfo info) {
        return info.title.length() == 0 && info.artist.length() == 0 && info.album.length() == 0
                && info.year.length() == 0;
    }
}
