package com.mivorio.dev842139.app1073056;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The download cache's entries by track URI: thread-safe, serialised to its .dat file, bounded (the least recently used entry goes first, with its file). */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Hears of the file of an entry that was dropped past the capacity. */
    public interface DeleteListener {
        void onFileDeleted(String fromUri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The directory of the downloaded files; AudioCacheService sets it from its context in onCreate. */
    static volatile String cacheDirectory;

    public transient volatile DeleteListener deleteListener;
    public transient volatile StatusListener statusListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Takes in the entries of other; where both hold a key, other's entry wins. */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), new CacheItem(entry.getValue())));
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries)
                items.put(entry.getKey(), entry.getValue());
        }
        trim();
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /** The path of key's file; a path inside the cache directory (an entry's fileName) is its own path. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item != null)
            return item.fileName;
        String directory = cacheDirectory;
        return key != null && directory != null && key.startsWith(directory + File.separator) ? key : null;
    }

    public void setFilePath(String key, String path) {
        synchronized (this) {
            item(key).fileName = path;
        }
        trim();
    }

    /** The same path for the same URL, inside the cache directory, with the URL's file extension. */
    public String generateFilePath(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getCacheDirectory(), extension.isEmpty() ? name : name + "." + extension).getPath();
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            item(key).state = status;
        }
        trim();
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            item(key).downloaded = downloaded;
        }
        trim();
    }

    /** A copy of key's entry, or an empty one. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            item(key).progress = progress;
        }
        trim();
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        synchronized (this) {
            item(key).progress = progress;
        }
        setStatus(key, status);
    }

    /** Where FileDownloader writes key's file until it is complete. */
    public String getTempPath(String key) {
        String path = getFilePath(key);
        return path != null ? FileDownloader.getTempPath(path) : null;
    }

    /** The entry of key, made when missing; the caller holds the lock. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Drops the least recently used entries past the capacity and deletes their files. */
    private void trim() {
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            while (items.size() > capacity && iterator.hasNext()) {
                dropped.add(new AbstractMap.SimpleEntry<>(iterator.next()));
                iterator.remove();
            }
        }
        for (Map.Entry<String, CacheItem> entry : dropped) {
            String path = entry.getValue().fileName;
            if (path != null && new File(path).exists()) {
                boolean success = new File(path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onFileDeleted(entry.getKey(), path, success);
            }
        }
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
