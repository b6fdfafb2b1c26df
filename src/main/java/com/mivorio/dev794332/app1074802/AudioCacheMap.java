package com.mivorio.dev794332.app1074802;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: a CacheItem per track URL, oldest first. Past its capacity it drops its oldest
 * entries and deletes their files. Its methods are synchronized, as the main thread, the screens'
 * tasks and the cache services all use it.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	private static final int FILE_VERSION = 1;
	/** Folder of the downloaded files; AudioCacheService sets it, since a map has no Context */
	static volatile String directory = "";

	volatile AudioCacheCallback.StatusListener listener;
	volatile DeleteListener deleteListener;
	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	final synchronized boolean containsItem(String key) {
		return items.containsKey(key);
	}

	final synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	final synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	final synchronized CacheItem.CacheState getStatus(String key) {
		return getItem(key).state;
	}

	final void setCached(String key, boolean cached) {
		synchronized (this) {
			item(key).cached = cached;
		}
		evict();
	}

	final void setPath(String key, String path) {
		synchronized (this) {
			item(key).fileName = path;
		}
		evict();
	}

	final void setStatus(String key, CacheItem.CacheState status) {
		setIndexStatus(key, getItem(key).index, status);
	}

	final void setIndex(String key, int index) {
		setIndexStatus(key, index, getStatus(key));
	}

	final void setIndexStatus(String key, int index, CacheItem.CacheState status) {
		synchronized (this) {
			CacheItem item = item(key);
			item.index = index;
			item.state = status;
		}
		AudioCacheCallback.StatusListener statusListener = listener;
		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
		evict();
	}

	/**
	 * The item's file for a known key. Anything else is taken as a path, which the screens pass
	 * back: an absolute one is returned as it is, a relative one is resolved in the cache folder.
	 */
	final synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		if (item != null) {
			return item.fileName;
		}
		return new File(key).isAbsolute() ? key : new File(getDirectory(), key).getAbsolutePath();
	}

	final synchronized String getTempPath(String key) {
		return getItem(key).tempPath;
	}

	final String getDirectory() {
		return directory;
	}

	/**
	 * A file in the cache folder, named after the URL, that neither exists nor belongs to another
	 * entry. It becomes the key's temp path.
	 */
	final synchronized String newTempPath(String key) {
		String name = URLUtil.guessFileName(key, null, null);
		File file = new File(getDirectory(), name);
		for (int n = 1; file.exists() || isInUse(file.getAbsolutePath()); n++) {
			file = new File(getDirectory(), n + "-" + name);
		}
		item(key).tempPath = file.getAbsolutePath();
		return file.getAbsolutePath();
	}

	/** Copies every entry of other into this map; where both hold a key, other's entry wins */
	final void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> copies = new LinkedHashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				copies.put(entry.getKey(), entry.getValue().copy());
			}
		}
		synchronized (this) {
			items.putAll(copies);
		}
		evict();
	}

	/** Writes the entries to the stream, oldest first */
	final synchronized void write(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(stream);
		out.writeInt(FILE_VERSION);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.fileName);
			out.writeUTF(item.tempPath);
			out.writeBoolean(item.cached);
			out.writeUTF(item.state.name());
			out.writeInt(item.index);
		}
		out.flush();
	}

	/** Adds the entries written by write() */
	final synchronized void read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		if (in.readInt() != FILE_VERSION) {
			throw new IOException("Unknown cache file version");
		}
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = item(in.readUTF());
			item.fileName = in.readUTF();
			item.tempPath = in.readUTF();
			item.cached = in.readBoolean();
			try {
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException("Bad cache file", e);
			}
			item.index = in.readInt();
		}
	}

	/** Reads the app-private file; FileNotFoundException when it does not exist */
	static AudioCacheMap readFile(Context context, String fileName) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try (InputStream in = context.openFileInput(fileName)) {
			map.read(in);
		}
		return map;
	}

	/** Writes the app-private file through a temporary one, so a reader never sees half a file */
	final void writeFile(Context context, String fileName) throws IOException {
		File temp = context.getFileStreamPath(fileName + ".tmp");
		try (OutputStream out = context.openFileOutput(temp.getName(), Context.MODE_PRIVATE)) {
			write(out);
		}
		if (!temp.renameTo(context.getFileStreamPath(fileName))) {
			temp.delete();
			throw new IOException("Unable to write " + fileName);
		}
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private boolean isInUse(String path) {
		for (CacheItem item : items.values()) {
			if (path.equals(item.fileName) || path.equals(item.tempPath)) {
				return true;
			}
		}
		return false;
	}

	/** Drops the oldest entries past the capacity, deletes their files and reports each deletion */
	private void evict() {
		List<String> keys = new ArrayList<>();
		List<String> paths = new ArrayList<>();
		synchronized (this) {
			Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
			while (items.size() > capacity && oldest.hasNext()) {
				Map.Entry<String, CacheItem> entry = oldest.next();
				oldest.remove();
				if (entry.getValue().fileName.length() > 0 && new File(entry.getValue().fileName).exists()) {
					keys.add(entry.getKey());
					paths.add(entry.getValue().fileName);
				}
			}
		}
		for (int i = 0; i < keys.size(); i++) {
			boolean deleted = new File(paths.get(i)).delete();
			DeleteListener listener = deleteListener;
			if (listener != null) {
				listener.onDeleteResult(keys.get(i), paths.get(i), deleted);
			}
		}
	}

}
