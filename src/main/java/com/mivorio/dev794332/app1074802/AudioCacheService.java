/*
 * Keeps one in-memory AudioCacheMap of audio files keyed by source URI and drives the worker
 * services that download files and save, load or update maps, relaying each result to the rest of
 * the app as local broadcasts. Requests arrive either as start intents dispatched in
 * onStartCommand or as direct calls through the binder. The workers report back through four inner
 * receivers that onCreate registers and onDestroy unregisters. currentCache and currentFileName
 * are the state everything acts on, while a static registry maps file names to map objects so a
 * map can be found again when its name is selected. pendingDownloads and activeDownloads decide
 * when the foreground download notification ends, and lastChangeTime against lastSaveTime decides
 * whether a save is needed.
 */
package com.mivorio.dev794332.app1074802;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each instance holds its own current map and file name, while the registry in cacheMaps is a
 * static field and so is shared by every instance in the process.
 */
public class AudioCacheService extends Service implements AudioCacheCallback {

    // === Statics ===
    private static Map<String, AudioCacheMap> cacheMaps;

    // === Fields ===
    private AudioCacheCallback.StatusListener statusListener;
    /**
     * Assigned in onCreate before any receiver is registered; every event this service sends or
     * receives goes through it, so the events stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the file the current map is saved to and loaded from; an empty name means the map
     * lives only in memory, which selectCache uses to choose between persisting and merging.
     */
    private String currentFileName = "";
    /**
     * A load waiting for the running save to end; each outcome handled by the saver receiver
     * starts it and clears it, and loadCache clears it when that same name is loaded directly.
     */
    private String queuedFileName = "";
    /**
     * Set when the saver confirms the pending save; hasUnsavedChanges compares it with
     * lastChangeTime, and both start at 0.
     */
    private long lastSaveTime;
    /**
     * Name of the save in progress; startSaving drops a second request for the same name, and the
     * saver receiver ignores results for any other name and resets it to empty on success, cancel
     * or error.
     */
    private String pendingSaveName;
    /**
     * Name of the load in progress; loadCache skips a repeat request for it, and the loader
     * receiver matches cancel, not-found and error results against it before reporting them.
     */
    private String loadingFileName;
    /**
     * URIs whose downloads are known to be running, created on first add and reset to null once it
     * empties, so every reader goes through isPending or checks for null.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the same builder that produced the
     * foreground notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started by queueDownload; the receivers count it down when a tracked
     * download ends and, on reaching zero, save if needed and leave the foreground.
     */
    private int activeDownloads;
    /**
     * Stamped on every status change and after a load, so for example a change at 1000 ms after a
     * save at 900 ms makes hasUnsavedChanges true.
     */
    private long lastChangeTime;

    /**
     * Null until onCreate registers them; onDestroy unregisters each and sets it back to null, so
     * each is registered at most once per instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to every map this service creates or reuses, it turns the outcome of a map's own
     * delete into a DELETED broadcast or an ERROR broadcast with a message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override public final void onDeleteResult(String key, String path, boolean success) {
            if(success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created during construction with no status listener, because cacheListener is declared below
     * it and is still null at this point in field order; onCreate attaches the listener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /** Records the change, broadcasts the new status and forwards it to the status listener */
    private AudioCacheCallback.StatusListener cacheListener = new AudioCacheCallback.StatusListener() {
        @Override public final void onStatusChanged(String fromUri, final CacheItem.CacheState status) {
            // Stamping the time here is what marks the map as changed, so any status change,
            // including one from a download, makes the next saveIfChanged write the file.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            // The status goes out as the enum name and the key as FILE; since CATEGORY_DEFAULT is
            // added, a listener's IntentFilter must also list that category to match.
            intent.setAction("com.mivorio.dev794332.app1074802.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev794332.app1074802.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev794332.app1074802.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            // Optional direct listener, called after the broadcast and skipped while null.
            if(statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    @Override public void onCreate() {
        super.onCreate();

        // Must come first: the receivers registered below and cacheListener both send through this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The maps have no Context, so they are told here where the downloaded files go
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O; the id audio_cache must equal the one given
        // to the builder in getNotificationBuilder, and low importance keeps the download
        // notification silent.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Hidden on the lock screen, with no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Create
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one before the listener is
        // attached.
        if(currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            // Fill up the cache
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Attached here rather than in the field initializer, because cacheListener was still null
        // when currentCache was created.
        currentCache.listener = cacheListener;

        // Listen for events from the downloader, so we can update our tracking info
        if(downloaderReceiver == null) {
            // Covers all five downloader events; the category must match the CATEGORY_DEFAULT that
            // this service adds to its own broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app1074802.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev794332.app1074802.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev794332.app1074802.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev794332.app1074802.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev794332.app1074802.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        // Listen for events from the saver so we know when the cache is written
        if(saverReceiver == null) {
            // Saver results; each is applied only when its file name equals pendingSaveName.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app1074802.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev794332.app1074802.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev794332.app1074802.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts as empty, meaning no save is pending, so the equals tests in startSaving
                // and the saver receiver compare against a real string.
                pendingSaveName = "";
            }
        }
        // Listen for events from the loader so we know when to use new cached values
        if(loaderReceiver == null) {
            // Loader results, including FILE_NOT_FOUND, which the merge-and-delete path uses to
            // mark a name as gone.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app1074802.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev794332.app1074802.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev794332.app1074802.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev794332.app1074802.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        // Listen for events from the updater
        if(updaterReceiver == null) {
            // Updater results, which finish downloads that belong to a map other than the current
            // one.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app1074802.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev794332.app1074802.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev794332.app1074802.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action; START, SET_ITEM and unknown actions do nothing beyond
     * keeping the service started.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String intentAction = intent.getAction();
        if(!intentAction.equals("com.mivorio.dev794332.app1074802.AudioCache.action.START")) {
            if (intentAction.equals("com.mivorio.dev794332.app1074802.AudioCache.action.SAVE_CACHE")) {
                // Save the current state of the cache to disk
                String saveName = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.FILENAME");
                // A missing or empty FILENAME falls back to currentFileName; when both are empty,
                // startSaving receives an empty or null name and does nothing.
                if (saveName == null || saveName.length() == 0) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        // Use the last opened filename
                        saveName = currentFileName;
                    }
                }
                // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE writes even when
                // nothing changed since the last save.
                if(!intent.getBooleanExtra("com.mivorio.dev794332.app1074802.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    saveCache(saveName);
                }
            } else if (intentAction.equals("com.mivorio.dev794332.app1074802.AudioCache.action.LOAD_CACHE")) {
                // Load the cache from a file on disk
                String loadName = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.FILENAME");
                // Same fallback as saving; with no name at all, loadCache ignores the request.
                if ((loadName == null || loadName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    // Use the last opened filename
                    loadName = currentFileName;
                }
                loadCache(loadName);
            } else if (intentAction.equals("com.mivorio.dev794332.app1074802.AudioCache.action.SET_ITEM")) {
                // Nothing to do for this action
            } else if (intentAction.equals("com.mivorio.dev794332.app1074802.AudioCache.action.DOWNLOAD")) {
                // Queue up a download for background processing
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.FROM_URI");
                boolean overwriteExisting = intent.getBooleanExtra("com.mivorio.dev794332.app1074802.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app1074802.extra.AUTOPLAY", false);
                // The PendingIntent is passed through to the downloader and sent when the file
                // arrives, if AUTOPLAY was set.
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app1074802.extra.AUTOPLAY_INTENT");
                queueDownload(fromUri, overwriteExisting, autoplay, autoplayIntent);
            } else if (intentAction.equals("com.mivorio.dev794332.app1074802.AudioCache.action.DELETE")) {
                // Delete a cached file
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.FROM_URI");
                deleteCacheFile(fromUri);
            }
        }
        // The system does not recreate the service with a null intent after killing it, so later
        // intents always carry an action here.
        return START_NOT_STICKY;
    }

    // === Constants ===
    private final static String PREFERENCE_NAME = "AudioCacheService";
    /**
     * SharedPreferences keys are this prefix plus a cache file name, for example
     * notfound_old.cache, and a true value means that file was not found.
     */
    private final static String PREFERENCE_NOTFOUND_PREFIX = "notfound_";

    /**
     * First constructor argument of every AudioCacheMap made here, in the field initializer,
     * onCreate and switchCache alike.
     */
    static int defaultCacheSize() {
        return 1024;
    }


    /**
     * Writes under currentFileName only, so an in-memory map with an empty name is skipped by
     * startSaving.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            startSaving(currentFileName, currentCache);
        }
    }
    private void saveCache(String saveName) {
        startSaving(saveName, currentCache);
    }
    /**
     * Requires a non-empty name and a map; a repeat request for the name already being saved is
     * dropped until the saver receiver clears pendingSaveName.
     */
    private void startSaving(String saveName, AudioCacheMap cacheMap) {
        if(saveName != null && saveName.length() > 0) {
            if (cacheMap != null) {
                if (!saveName.equals(pendingSaveName)) {
                    // Save the cache state
                    Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                    // Register it for others to use
                    registerCache(saveName, cacheMap);
                    // Send to AudioCacheSaver
                    saveIntent.putExtra("com.mivorio.dev794332.app1074802.extra.FILENAME", saveName);
                    // Set before the saver starts; requesting a different name now replaces it,
                    // and the first save's result then fails the equals test in the saver receiver
                    // and is ignored.
                    pendingSaveName = saveName;
                    // On Android O and above this starts a foreground service, which must then
                    // call startForeground itself; on older versions ContextCompat falls back to
                    // startService.
                    ContextCompat.startForegroundService(this, saveIntent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader unless the same name is already loading; loadingFileName stays set
     * until a result for it arrives, except that a LOADED event for a name no longer current
     * leaves it set.
     */
    final void loadCache(String loadName) {
        if(loadName != null && loadName.length() > 0) {
            if (!loadName.equals(loadingFileName)) {
                // Load the cache state
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                // Send to AudioCacheLoader
                loadIntent.putExtra("com.mivorio.dev794332.app1074802.extra.FILENAME", loadName);
                loadingFileName = loadName;
                startService(loadIntent);
                // Clearing the queued name here stops the saver receiver from starting the same
                // load a second time when the pending save ends.
                if (loadName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }



    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app1074802.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app1074802.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev794332.app1074802.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by queueDownload in place of a download when the cached file is already on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app1074802.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app1074802.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev794332.app1074802.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app1074802.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app1074802.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads; listeners tell them apart only by the file
     * name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app1074802.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app1074802.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app1074802.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app1074802.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev794332.app1074802.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so listeners cannot tell which file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app1074802.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app1074802.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app1074802.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app1074802.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev794332.app1074802.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Empty or null names are ignored; a null map removes the name's entry, and a non-null map
     * replaces whatever was registered under that name.
     */
    public static void registerCache(String cacheFileName, AudioCacheMap cacheMap) {
        if(cacheFileName != null && cacheFileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(cacheFileName, cacheMap);
                } else {
                    cacheMaps.remove(cacheFileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when the name was never
     * registered or was removed.
     */
    public static AudioCacheMap findCache(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(cacheFileName);
            }
        }
        return null;
    }

    /**
     * Starts loading an older cache file flagged MERGE_AND_DELETE so the loader receiver can fold
     * it into the current map; it bypasses loadCache, so loadingFileName is untouched, and names
     * already marked not found or equal to the current name are skipped.
     */
    public final void mergeAndDelete(String oldCacheName) {
        if(oldCacheName.length() > 0 && !isMarkedNotFound(this, oldCacheName)) {
            if (!oldCacheName.equals(currentFileName)) {
                // Start loading it. When we receive the "loaded" event, we'll merge it.
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                // Send to AudioCacheLoader
                loadIntent.putExtra("com.mivorio.dev794332.app1074802.extra.FILENAME", oldCacheName);
                loadIntent.putExtra("com.mivorio.dev794332.app1074802.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Registering before saving means that switching back to this name later finds this same
     * object through findCache, with its latest state.
     */
    private void persistCurrent() {
        registerCache(currentFileName,currentCache);
        saveCache(currentFileName);
    }

    /**
     * Makes toCacheFileName current, and the current name changes at once in both cases. With no
     * registered map, a fresh map is registered and its load started; it is empty, or holds the
     * current map's state if mergeCurrent is set. The loader receiver calls this again with
     * mergeCurrent once the load finishes. With a registered map, that map is reused and, if
     * mergeCurrent is set, the current map's state is merged into it.
     */
    private void switchCache(String toCacheFileName, boolean mergeCurrent) {
        AudioCacheMap cache = findCache(toCacheFileName);
        if(cache == null) {
            // Fill up the cache
            AudioCacheMap previousCache = currentCache;
            // The fresh map becomes current before its load finishes, so status changes made while
            // loading land in it.
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            if(mergeCurrent && previousCache != null) {
                currentCache.mergeFrom(previousCache);
            }
            currentCache.listener = cacheListener;
            // Register it
            registerCache(toCacheFileName, currentCache);
            // Load it
            loadCache(toCacheFileName);
        } else {
            // Listen to events
            cache.deleteListener = deleteListener;
            cache.listener = cacheListener;
            if(mergeCurrent) {
                // When the LOADED handler calls this with the name that is already current,
                // findCache returns the current object and the merge is skipped; if another object
                // is registered under that name, the current in-memory state is merged into it
                // before it takes over.
                if(currentCache != null && cache != currentCache) {
                    // Merge the current state into the new version
                    cache.mergeFrom(currentCache);
                }
            }
            currentCache = cache;
        }
        // Set last; the loader receiver applies a LOADED event only when its name equals this
        // value, so a load for a name switched away from is not applied.
        currentFileName = toCacheFileName;
    }

    /**
     * Does nothing for an empty name or the name already current. A named current map is
     * registered and saved before the switch, while an unnamed in-memory map is merged into the
     * target so its entries carry over. An empty name throws on null, not here.
     */
    public final void selectCache(String toCacheFileName) {
        if (toCacheFileName.length() > 0) {
            if(currentCache != null) {
                if (!toCacheFileName.equals(currentFileName)) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        // Copy object references to the register, so if we recall it, we get the latest version
                        persistCurrent();
                        // Load fresh
                        switchCache(toCacheFileName, false);
                    } else {
                        // The current cache is completely in-memory, so merge them.
                        switchCache(toCacheFileName, true);
                    }
                }
            } else {
                // After onDestroy nulls currentCache there is nothing to persist or merge.
                switchCache(toCacheFileName, false);
            }
        }
    }

    /**
     * False until the first change, because both times start at 0; any change stamped before the
     * last confirmed save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A set, so adding a URI that is already present leaves one entry.
     */
    private void addPending(String fromUri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Queues with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadFile(String fromUri) {
        return queueDownload(fromUri, false, false, null);
    }

    /**
     * Each call counts one more download; startForeground with the same id replaces the shown
     * notification rather than adding a second one.
     */
    private void showDownloadNotification(android.app.Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built on first use with the audio_cache channel, ongoing and alerting only once, so the
     * progress updates that reuse it stay quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }
    /**
     * Returns true when the URI is already pending, when it is cached and its file exists, or when
     * a download was started; returns false when there is no map, the URI is empty, or caching is
     * not allowed. A pending URI returns before the counter is raised, so activeDownloads rises
     * once per URI.
     */
    public final boolean queueDownload(String fromUri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent) {
        if(isPending(fromUri)) {
            // It's already pending
            return true;
        }
        if(currentCache != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file is missing on disk falls through and is downloaded again.
            if(!overwriteExisting && currentCache.isCached(fromUri)) {
                // Check if the file really exists on disk
                String toPath = currentCache.getPath(fromUri);
                if (new File(toPath).exists()) {
                    currentCache.setStatus(fromUri,CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri,toPath);
                    return true; // Don't need to download it, it's already in the cache.
                }
            }
            // When caching is not allowed nothing is queued and the method returns false, even for
            // a valid URI.
            if(CacheSettings.isCachingAllowed()) {
                // The counter is raised only here, for a download that is started and so reports back
                showDownloadNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());

                // Add the file to our cache as "queued"
                currentCache.setStatus(fromUri,CacheItem.CacheState.QUEUED);

                // Make sure the cache folder exists
                new File(currentCache.getDirectory()).mkdirs();

                // Create and prepare a temporary filename
                String tempFilePath = currentCache.newTempPath(fromUri);
                currentCache.setPath(fromUri, tempFilePath);

                // Do it!
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev794332.app1074802.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mivorio.dev794332.app1074802.extra.TO_PATH", currentCache.getPath(fromUri));
                downloadIntent.putExtra("com.mivorio.dev794332.app1074802.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev794332.app1074802.extra.AUTOPLAY", autoplay);
                // The downloader echoes this name back, and the receiver compares it with
                // currentFileName to tell whether the event belongs to the current map.
                downloadIntent.putExtra("com.mivorio.dev794332.app1074802.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.mivorio.dev794332.app1074802.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev794332.app1074802.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.mivorio.dev794332.app1074802.extra.OVERWRITE", false);

                // Reject HTML responses
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev794332.app1074802.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(downloadIntent);
                // Marked pending only after the start request, so a second queueDownload for this
                // URI returns true at once without raising the counter again.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled; the downloader's CANCELLED broadcast then
     * sets the status and counts the download down.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = currentCache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev794332.app1074802.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev794332.app1074802.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.mivorio.dev794332.app1074802.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev794332.app1074802.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever the item is cached, even when its path is empty or the file is deleted
     * later in the background; false when there is no map, no key, caching is off, or the item is
     * not cached.
     */
    public final boolean deleteCacheFile(final String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            if (CacheSettings.isCachingAllowed()) {
                if (currentCache.isCached(key)) {
                    final String path = currentCache.getPath(key);
                    // Kept for the callback, which may run after onDestroy has cleared currentCache
                    final AudioCacheMap cache = currentCache;

                    if (path != null && path.length() > 0) {
                        if(new File(path).exists()) {
                            // Delete the file
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        cache.setCached(key, false);
                                        cache.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key,path);
                                    } else {
                                        broadcastErrorMessage(key,getString(R.string.unable_to_delete_file, path));
                                    }
                                } // end onResult();
                            }).execute(path);
                        } else {
                            // The file is already gone, so the entry is marked uncached straight
                            // away, with no DELETED broadcast.
                            currentCache.setCached(key, false);
                            currentCache.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This accessor and those below return an empty or false value, or do nothing, while
     * currentCache is null, as it is after onDestroy.
     */
    public final String getDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        // Readers get a CacheItem from CacheItem.empty() rather than null when there is no map.
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (currentCache != null) {
            return currentCache.containsItem(key);
        }
        return false;
    }

    public final boolean isFileCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    public final void setItemCached(String key, boolean cached) {
        if (currentCache != null) {
            currentCache.setCached(key,cached);
        }
    }

    public final void setItemIndex(String key, int index) {
        if (currentCache != null) {
            currentCache.setIndex(key, index);
        }
    }

    /**
     * Goes through the map's setStatus, so cacheListener stamps the change and broadcasts it.
     */
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(key,status);
        }
    }

    public final void setItemIndexStatus(String key,int newIndex, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setIndexStatus(key, newIndex, status);
        }
    }

    public final String getItemPath(String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        }
        return "";
    }

    public final String getItemTempPath(String key) {
        if (currentCache != null) {
            return currentCache.getTempPath(key);
        }
        return "";
    }


    @Override public IBinder onBind(Intent intent) {
        // A new ServiceBinder wraps this instance on each bind, giving the caller direct access to
        // the public methods.
        return new ServiceBinder<AudioCacheService>(this);
    }
    @Override public boolean onUnbind(Intent i) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }
    /**
     * Receivers are unregistered before the final save, so that save's SAVED result is not handled
     * by this instance and lastSaveTime does not change.
     */
    @Override public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentCache is nulled, because saveIfChanged writes the current map
        // under currentFileName.
        saveIfChanged();
        if (currentCache != null) {
            currentCache.listener = null;
            currentCache.deleteListener = null;
        }
        // From here on the accessors fall back to empty values and selectCache switches without
        // merging.
        currentCache = null;
        super.onDestroy();
    }
    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override public void onLowMemory() {
        super.onLowMemory();
    }


    // === RECEIVERS ===

    // Updater - through AudioCacheUpdater.java
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles results from AudioCacheUpdater, started when a download finished for a map other
         * than the current one; extras are read from KEY and PATH, which the downloader receiver
         * adds when it forwards the event.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents and Actions
            final String ACTION_AUDIO_CACHE_SET_DOWNLOADED = "com.mivorio.dev794332.app1074802.AudioCacheUpdater.broadcast.SAVED";
            final String ACTION_AUDIO_CACHE_SET_DOWNLOADED_CANCELLED = "com.mivorio.dev794332.app1074802.AudioCacheUpdater.broadcast.CANCELLED";
            final String ACTION_AUDIO_CACHE_SET_DOWNLOADED_ERROR = "com.mivorio.dev794332.app1074802.AudioCacheUpdater.broadcast.ERROR";

            String intentAction = intent.getAction();
            if(ACTION_AUDIO_CACHE_SET_DOWNLOADED.equals(intentAction)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app1074802.extra.AUTOPLAY", false);
                    // The PendingIntent is sent only when AUTOPLAY is set; a cancelled one is
                    // ignored.
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app1074802.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException cancelled) {
                                // The pending intent is no longer valid
                            }
                        }
                    }
                    // The URI leaves pendingDownloads at the same point as the count-down, so a
                    // download already counted down by the downloader receiver is only broadcast
                    // here, not counted again.
                    if(isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, path);
                        activeDownloads--;
                        // Clamping at zero keeps later starts counting from zero; when the last
                        // download ends, the map is saved if changed and stopForeground(true) also
                        // removes the notification.
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if(ACTION_AUDIO_CACHE_SET_DOWNLOADED_CANCELLED.equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    // A cancel or error from the updater only settles the bookkeeping; no
                    // broadcast is sent for it.
                    if(isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if(ACTION_AUDIO_CACHE_SET_DOWNLOADED_ERROR.equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    } // end AudioCacheUpdaterReceiver


    // Download events - from FileDownloader.java
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents and Actions
            final String ACTION_FILE_DOWNLOADED = "com.mivorio.dev794332.app1074802.FileDownloader.broadcast.DOWNLOADED";
            final String ACTION_FILE_DOWNLOADING = "com.mivorio.dev794332.app1074802.FileDownloader.broadcast.DOWNLOADING";
            final String ACTION_FILE_PROGRESS = "com.mivorio.dev794332.app1074802.FileDownloader.broadcast.PROGRESS";
            final String ACTION_FILE_CANCELED = "com.mivorio.dev794332.app1074802.FileDownloader.broadcast.CANCELLED";
            final String ACTION_FILE_DOWNLOAD_ERROR = "com.mivorio.dev794332.app1074802.FileDownloader.broadcast.ERROR";

            String intentAction = intent.getAction();
            boolean isCurrentCacheBroadcast = false;
            // When both names are empty, as with an in-memory map, the empty strings are equal and
            // the event counts as belonging to the current map.
            String fileCacheName = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.AUDIO_CACHE_FILENAME");
            if (fileCacheName != null && fileCacheName.equals(currentFileName)) {
                isCurrentCacheBroadcast = true;
            }

            if (ACTION_FILE_DOWNLOADING.equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // Events for another map are still applied when the URI also exists in the
                    // current map.
                    if(isCurrentCacheBroadcast || currentCache.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.TO_PATH");

                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // Track downloads globally, even if they belong to some other cache
                        addPending(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev794332.app1074802.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev794332.app1074802.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mivorio.dev794332.app1074802.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // Starts the else-if chain; the DOWNLOADING test above is a separate if, which is
            // harmless because one action cannot match both.
            if (ACTION_FILE_DOWNLOADED.equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentCacheBroadcast || currentCache.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.TO_PATH");
                        // The item is marked cached and DOWNLOADED; the path set by queueDownload
                        // is left as it is.
                        currentCache.setCached(fromUri,true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app1074802.extra.AUTOPLAY", false);
                        if(autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app1074802.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch(PendingIntent.CanceledException cancelled) {
                                    // The pending intent is no longer valid
                                }
                            }
                        }
                        // Read before the URI is removed below, since removal makes isPending
                        // false.
                        boolean wasTracked = (isCurrentCacheBroadcast || isPending(fromUri));
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Sent before the count-down, so listeners hear of the file before a
                        // possible final save and stopForeground.
                        broadcastDownloaded(fromUri, toPath);
                        if (wasTracked) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For any event not from the current map, whether or not the URI is in the
                    // current map, the updater records the download in the map the download was
                    // started for, and its result comes back to AudioCacheUpdaterReceiver.
                    if (!isCurrentCacheBroadcast) {
                        // Let the AudioCacheUpdater mark the item as downloaded in its own cache
                        String toPath = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.TO_PATH");
                        if (fileCacheName != null && !fileCacheName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterService = new Intent("com.mivorio.dev794332.app1074802.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All the downloader's extras are copied first, including AUTOPLAY and
                            // AUTOPLAY_INTENT, so the updater receiver can send autoplay later.
                            updaterService.putExtras(intent.getExtras());
                            updaterService.putExtra("com.mivorio.dev794332.app1074802.extra.AUDIO_CACHE_FILENAME", fileCacheName);
                            updaterService.putExtra("com.mivorio.dev794332.app1074802.extra.KEY", fromUri);
                            updaterService.putExtra("com.mivorio.dev794332.app1074802.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterService);
                        }
                    }
                }
            } else if (ACTION_FILE_PROGRESS.equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentCacheBroadcast || currentCache.containsItem(fromUri)) {
                        long bytes = intent.getLongExtra("com.mivorio.dev794332.app1074802.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev794332.app1074802.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.TO_PATH");
                        String filename = "";
                        if (toPath != null) {
                            // Takes the text after the last slash, or after the last backslash if
                            // there is no slash; for example a/b/c.tmp gives c.tmp, and a path
                            // with neither is used whole.
                            int pathPos = toPath.lastIndexOf('/');
                            if (pathPos < 0) {
                                pathPos = toPath.lastIndexOf('\\');
                            }
                            if (pathPos >= 0) {
                                filename = toPath.substring(pathPos + 1);
                            } else {
                                filename = toPath;
                            }
                        }
                        // Missing byte extras default to 0, giving a progress bar with a maximum
                        // of 0.
                        android.app.Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) bytes, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if (ACTION_FILE_CANCELED.equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentCacheBroadcast || currentCache.containsItem(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // Same bookkeeping as a finished download, done only for the current map
                        // or a pending URI.
                        if(isCurrentCacheBroadcast || isPending(fromUri)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if (ACTION_FILE_DOWNLOAD_ERROR.equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentCacheBroadcast || currentCache.containsItem(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is passed on with the URI;
                        // otherwise the generic error without a file name is sent.
                        if(errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev794332.app1074802.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev794332.app1074802.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.mivorio.dev794332.app1074802.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if(isCurrentCacheBroadcast || isPending(fromUri)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        } // end onReceive();

    } // end FileDownloaderReceiver



    // Save finished - from AudioCacheSaver.java
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents and Actions
            final String ACTION_AUDIO_CACHE_SAVED = "com.mivorio.dev794332.app1074802.AudioCacheSaver.broadcast.SAVED";
            final String ACTION_AUDIO_CACHE_SAVE_CANCELLED = "com.mivorio.dev794332.app1074802.AudioCacheSaver.broadcast.CANCELLED";
            final String ACTION_AUDIO_CACHE_SAVE_ERROR = "com.mivorio.dev794332.app1074802.AudioCacheSaver.broadcast.ERROR";

            String intentAction = intent.getAction();
            // Results for names other than pendingSaveName belong to superseded saves and are
            // ignored.
            if(ACTION_AUDIO_CACHE_SAVED.equals(intentAction)) {
                // Record the save time and notify listeners
                String savedCacheName = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.FILENAME");
                if(savedCacheName != null && savedCacheName.equals(pendingSaveName)) {
                    // Stamped when the event arrives, so any change stamped before this moment
                    // counts as saved.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev794332.app1074802.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev794332.app1074802.extra.FILENAME", savedCacheName);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    pendingSaveName = "";

                    // Load the pending cache
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }

            } else if(ACTION_AUDIO_CACHE_SAVE_CANCELLED.equals(intentAction)) {
                String saveName = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.FILENAME");
                if(saveName != null && saveName.equals(pendingSaveName)) {
                    broadcastCancelled(saveName);

                    pendingSaveName = "";

                    // Load the pending cache
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if(ACTION_AUDIO_CACHE_SAVE_ERROR.equals(intentAction)) {
                String saveName = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.FILENAME");
                if(saveName != null && saveName.equals(pendingSaveName)) {
                    // The error carries no file name, unlike the cancelled case.
                    broadcastError();

                    pendingSaveName = "";

                    // Load the pending cache
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

        } // end onReceive();

    } // end AudioCacheSaverReceiver


    // Load finished - from AudioCacheLoader.java
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents and Actions
            final String ACTION_AUDIO_CACHE_LOADED = "com.mivorio.dev794332.app1074802.AudioCacheLoader.broadcast.LOADED";
            final String ACTION_AUDIO_CACHE_LOAD_CANCELLED = "com.mivorio.dev794332.app1074802.AudioCacheLoader.broadcast.CANCELLED";
            final String ACTION_AUDIO_CACHE_FILE_NOT_FOUND = "com.mivorio.dev794332.app1074802.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            final String ACTION_AUDIO_CACHE_LOAD_ERROR = "com.mivorio.dev794332.app1074802.AudioCacheLoader.broadcast.ERROR";

            String intentAction = intent.getAction();
            if(ACTION_AUDIO_CACHE_LOADED.equals(intentAction)) {
                String loadedCacheName = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.FILENAME");


                // Result of mergeAndDelete; it acts only if the name is non-empty, differs from
                // the current name, and a map is registered under it when the event arrives.
                if (intent.getBooleanExtra("com.mivorio.dev794332.app1074802.extra.MERGE_AND_DELETE", false)) {

                    // The old cache has been loaded, for merging and clearing
                    boolean deleted = false;

                    if (loadedCacheName != null && loadedCacheName.length() > 0 && !loadedCacheName.equals(currentFileName)) {

                        // Find the registered copy of the old cache
                        AudioCacheMap oldCache = findCache(loadedCacheName);
                        if (oldCache != null) {

                            if (oldCache != null) {

                                // Merge the current state into the old cache and make it current
                                oldCache.deleteListener = deleteListener;
                                oldCache.listener = cacheListener;
                                if (oldCache != currentCache && currentCache != null) {
                                    oldCache.mergeFrom(currentCache);
                                }
                                currentCache = oldCache;
                                registerCache(currentFileName, currentCache);
                            }

                            // getFileStreamPath resolves the name inside the app's files
                            // directory; the delete runs in the background and its result is not
                            // used.
                            File oldCacheFile = getFileStreamPath(loadedCacheName);
                            final String deleteFilepath = oldCacheFile.getAbsolutePath();
                            if (oldCacheFile.exists()) {
                                // Delete the file
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        // Nothing to do once the old cache file is removed
                                    } // end onResult();
                                });
                                deleteTask.execute(deleteFilepath);
                            }

                            // Marking the name makes mergeAndDelete skip it from now on, and
                            // removing its registry entry leaves the merged map reachable only
                            // under the current name.
                            markNotFound(AudioCacheService.this, loadedCacheName);

                            if (loadedCacheName != null && loadedCacheName.length() > 0) {
                                if (cacheMaps != null) {
                                    cacheMaps.remove(loadedCacheName);
                                }
                            }

                            deleted = true;
                        }
                    }

                    if (deleted) {

                        // Stamping a change makes the next saveIfChanged write the merged map;
                        // LOADED is sent with the old name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedCacheName);

                    }


                } else {
                    // Only a load for the name still current is applied; a load for a name
                    // switched away from in the meantime is dropped.
                    if (loadedCacheName != null && loadedCacheName.length() > 0 && loadedCacheName.equals(currentFileName)) {
                        // Switch to the loaded cache, keeping the in-memory state
                        switchCache(loadedCacheName,true);

                        if (loadedCacheName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // Stamped so the loaded and merged map counts as changed and is written by
                        // the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedCacheName);
                        loadingFileName = "";

                    }
                }

            } else if(ACTION_AUDIO_CACHE_LOAD_CANCELLED.equals(intentAction)) {
                String loadName = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.FILENAME");
                if(loadName != null && loadName.equals(loadingFileName)) {
                    broadcastCancelled(loadName);
                    loadingFileName = "";
                }
            } else if(ACTION_AUDIO_CACHE_FILE_NOT_FOUND.equals(intentAction)) {
                String loadedFileName = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.FILENAME");
                // A merge source that does not exist is marked so mergeAndDelete never asks for it
                // again; other not-found results report an error only for the load in progress.
                if(intent.getBooleanExtra("com.mivorio.dev794332.app1074802.extra.MERGE_AND_DELETE", false)) {
                    // Ensure we never look for this cache again
                    markNotFound(AudioCacheService.this,loadedFileName);
                } else {
                    if (loadedFileName != null && loadedFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if(ACTION_AUDIO_CACHE_LOAD_ERROR.equals(intentAction)) {
                String loadedFileName = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.FILENAME");
                // Errors from merge loads are dropped silently; others are reported only for the
                // load in progress.
                if (!intent.getBooleanExtra("com.mivorio.dev794332.app1074802.extra.MERGE_AND_DELETE", false)
                        && loadedFileName != null && loadedFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

        } // end onReceive();

    } // end AudioCacheLoaderReceiver


    // === STATIC METHODS ===

    private static void markNotFound(Context context, String fileName) {
        // Empty names are ignored; apply() writes the preference in the background and returns at
        // once.
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putBoolean(PREFERENCE_NOTFOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * False for an empty name or when the key was never written.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean notFound = false;
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
            if(preferences != null) {
                notFound = preferences.getBoolean(PREFERENCE_NOTFOUND_PREFIX + fileName, false);
            }
        }
        return notFound;
    }


}
