package com.ellelor.mlbbnewheroringtones;

/**
 * Access to the audio cache: one entry per remote URI, with its download state and local file.
 */
public interface CacheLoader {

    /**
     * Told about every change of an entry's state.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }

    CacheItem getItem(String fromUri);

    String getCacheDirPath();

    void setListener(StatusListener listener);

    void setProgress(String fromUri, int value);

    void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState newStatus);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setFilePath(String fromUri, String filePath);

    void setSaved(String fromUri, boolean saved);

    boolean containsItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    String createFilePath(String fromUri);
}
