/*
 * Keeps a map of audio cache items keyed by source URI and answers every AudioCacheStore call by
 * delegating to it. Downloads, cache saves and cache loads are handed to FileDownloader,
 * AudioCacheSaver and AudioCacheLoader by intent. Their results come back as broadcasts to three
 * inner receivers registered in onCreate, which update item state and rebroadcast under AudioCache
 * actions. Status changes in the map become STATUS_CHANGE broadcasts and also go to an optional
 * listener. Saving and loading each track one file in flight, and a load asked for during a save
 * waits until that save reports back. onDestroy unregisters the receivers, saves the last loaded
 * cache file and drops the map, after which the delegating methods return defaults.
 */
package com.dortario.jalakkebo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * loadedFile names the cache file of the last successful load, and onDestroy saves back to it;
     * while it is empty that save does nothing. pendingLoadFile holds a load requested while a
     * save was running.
     */
    String loadedFile = "", pendingLoadFile = "";

    /**
     * Target of every delegated call. A successful load replaces it with the map the loader sends,
     * and onDestroy sets it to null, which is why each delegating method checks it first.
     */
    AudioCacheStore cache = new AudioCacheMap();
    /**
     * Optional outside listener; the status listener installed on the cache calls it after
     * broadcasting each change.
     */
    private AudioCacheStore.StatusListener listener;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * saving and savingFile are set by saveCache when the saver starts, and cleared when the saver
     * receiver sees SAVED, CANCELLED or ERROR for that same file.
     */
    private boolean saving;
    private String savingFile;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * loading and loadingFile are set by loadCache when the loader starts, and cleared when the
     * loader receiver sees LOADED, CANCELLED or ERROR for that same file.
     */
    private boolean loading;
    private String loadingFile;

    private final Handler handler = new Handler();

    public AudioCacheService() {
    }

    @Override
    public final CacheItem getItem(String file) {
        // With no cache it returns an empty item rather than null, so callers need no null check.
        return (cache != null ? cache.getItem(file) : CacheItem.empty());
    }

    @Override
    public final String getCachePath() {
        return (cache != null ? cache.getCachePath() : "");
    }

    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setItemPosition(String file, int pos) {
        if (cache != null) cache.setItemPosition(file, pos);
    }

    @Override
    public final void setItemStatusAt(String file, int pos, CacheItem.Status status) {
        if (cache != null) cache.setItemStatusAt(file, pos, status);
    }

    @Override
    public final void setItemStatus(String file, CacheItem.Status status) {
        if (cache != null) cache.setItemStatus(file, status);
    }

    @Override
    public final void setItemPath(String file, String path) {
        if (cache != null) cache.setItemPath(file, path);
    }

    @Override
    public final void setItemFlag(String file, boolean flag) {
        if (cache != null) cache.setItemFlag(file, flag);
    }

    /**
     * Returns false only for a missing cache, an empty URI or no connection. True means either the
     * file was already on disk and ALREADY_IN_CACHE went out at once, or a download was started
     * and its progress will arrive through FileDownloaderReceiver.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache == null
                || (fromUri == null) || (fromUri.length() <= 0)
                ) return false;

        // With overwrite false, a cached entry whose file still exists is marked READY and
        // reported without using the network. If the file was removed, the code falls through to a
        // fresh download.
        if (!overwrite && cache.isCached(fromUri)) {
            String fileName = cache.getFilePath(fromUri);
            if (new File(fileName).exists()) {
                cache.setItemStatus(fromUri, CacheItem.Status.READY);

                Intent intent = new Intent();
                intent.setAction("com.dortario.jalakkebo.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dortario.jalakkebo.extra.FROM_URI", fromUri);
                intent.putExtra("com.dortario.jalakkebo.extra.TO_PATH", fileName);
                intent.putExtra("com.dortario.jalakkebo.extra.AUTOPLAY", autoplay);
                this.sendBroadcast(intent);
                return true;
            }
        }

        // The connectivity check comes after the cache check, so a cached file is still served
        // offline.
        if (!ConnectivityChecker.isConnected()) return false;

        // QUEUED until the downloader reports back; FileDownloaderReceiver then moves the item to
        // DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
        cache.setItemStatus(fromUri, CacheItem.Status.QUEUED);

        String toPath = cache.getCachePath();        // target location
        new File(toPath).mkdirs();      // make sure it's there by creating it

        toPath = cache.makeFilePath(fromUri);      // reassemble it with a file name
        // The TO_PATH extra below is read back from the cache after this store.
        cache.setItemPath(fromUri, toPath);       // store the target location

        Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
        downloaderIntent.putExtra("com.dortario.jalakkebo.extra.FROM_URI", fromUri);
        downloaderIntent.putExtra("com.dortario.jalakkebo.extra.TO_PATH", cache.getFilePath(fromUri));
        downloaderIntent.putExtra("com.dortario.jalakkebo.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.dortario.jalakkebo.extra.AUTOPLAY", autoplay);
        // The downloader always gets OVERWRITE false, whatever the caller passed; the caller's
        // overwrite only decides whether the cached shortcut above is skipped.
        downloaderIntent.putExtra("com.dortario.jalakkebo.extra.OVERWRITE", false);
        ArrayList<String> encodings = new ArrayList<>();
        encodings.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.dortario.jalakkebo.extra.UNACCEPTABLE_MIME_TYPES", encodings);

        AudioCacheService.this.startService(downloaderIntent);
        return true;
    }

    /**
     * Turns FileDownloader broadcasts into item status changes and AudioCache broadcasts. Each
     * branch first reads FROM_URI and returns when it is empty or not in the current cache, so
     * reports for items the cache does not hold change nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dortario.jalakkebo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.dortario.jalakkebo.extra.FROM_URI");

                if ((fromUri == null) || (fromUri.length() <= 0) || !cache.containsItem(fromUri)) return;

                String toPath = intent.getStringExtra("com.dortario.jalakkebo.extra.TO_PATH");
                // TO_PATH is passed through as the downloader sent it, not read from the cache.
                cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);

                Intent broadcast = new Intent();
                broadcast.setAction("com.dortario.jalakkebo.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.dortario.jalakkebo.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.dortario.jalakkebo.extra.TO_PATH", toPath);
                sendBroadcast(broadcast);

            }
            if ("com.dortario.jalakkebo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.dortario.jalakkebo.extra.FROM_URI");

                if ((fromUri == null) || (fromUri.length() <= 0) || !cache.containsItem(fromUri)) return;

                String toPath = intent.getStringExtra("com.dortario.jalakkebo.extra.TO_PATH");
                // The flag is set on a finished download; deleteItem sets it false again.
                cache.setItemFlag(fromUri, true);

                cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

                // AUTOPLAY defaults to false when absent and is passed on unchanged from the
                // download request.
                boolean autoplay = intent.getBooleanExtra("com.dortario.jalakkebo.extra.AUTOPLAY", false);
                Intent broadcast = new Intent();
                broadcast.setAction("com.dortario.jalakkebo.AudioCache.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.dortario.jalakkebo.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.dortario.jalakkebo.extra.TO_PATH", toPath);
                broadcast.putExtra("com.dortario.jalakkebo.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);

            } else if ("com.dortario.jalakkebo.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.dortario.jalakkebo.extra.FROM_URI");

                if ((fromUri == null) || (fromUri.length() <= 0) || !cache.containsItem(fromUri)) return;

                // A cancelled download only updates the item's status; this branch sends no
                // AudioCache broadcast of its own.
                cache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);

            } else if ("com.dortario.jalakkebo.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.dortario.jalakkebo.extra.FROM_URI");

                if ((fromUri == null) || (fromUri.length() <= 0) || !cache.containsItem(fromUri)) return;

                cache.setItemStatus(fromUri, CacheItem.Status.ERROR);

                String message = intent.getStringExtra("com.dortario.jalakkebo.extra.ERROR_MESSAGE");
                // A non-empty downloader message goes out in the FILE extra of the ERROR
                // broadcast; otherwise broadcastError sends the same action with FILE empty.
                if ((message != null) && (message.length() > 0)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dortario.jalakkebo.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dortario.jalakkebo.extra.FILE", message);
                    sendBroadcast(broadcast);
                } else {
                    broadcastError();
                }
            }
        }
    }

    /**
     * Sends a generic ERROR broadcast with an empty FILE extra, used when there is no message or
     * file name to report.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dortario.jalakkebo.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dortario.jalakkebo.extra.FILE", "");
        sendBroadcast(broadcast);
    }

    /**
     * Called from the listener installed on the cache. The status travels as its enum name, so
     * DOWNLOADED is sent as the string "DOWNLOADED", and a receiver can recover it with
     * CacheItem.Status.valueOf.
     */
    final void broadcastStatus(String fromUri, CacheItem.Status status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dortario.jalakkebo.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dortario.jalakkebo.extra.STATUS", status.name());
        broadcast.putExtra("com.dortario.jalakkebo.extra.FILE", fromUri);
        sendBroadcast(broadcast);
    }

    @Override
    public final boolean containsItem(String fromUri) {
        return (cache != null ? cache.containsItem(fromUri) : false);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return (cache != null ? cache.isCached(fromUri) : false);
    }

    @Override
    public final CacheItem.Status getStatus(String fromUri) {
        // NONE is the status reported when there is no cache.
        return (cache != null ? cache.getStatus(fromUri) : CacheItem.Status.NONE);
    }

    @Override
    public final String getFilePath(String fromUri) {
        return (cache != null ? cache.getFilePath(fromUri) : "");
    }

    @Override
    public final String getFileName(String fromUri) {
        return (cache != null ? cache.getFileName(fromUri) : "");
    }

    @Override
    public final String makeFilePath(String fileName) {
        return (cache != null ? cache.makeFilePath(fileName) : "");
    }

    /**
     * Acts only on reports whose FILENAME equals savingFile; any other name is dropped. Each
     * outcome clears the saving state and then starts any load queued during the save, so a queued
     * load begins only after the save it waited on has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dortario.jalakkebo.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String fileName = intent.getStringExtra("com.dortario.jalakkebo.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFile)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dortario.jalakkebo.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dortario.jalakkebo.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    saving = false;
                    savingFile = "";
                    // saving is already false here, so loadCache starts the loader instead of
                    // queuing the request again.
                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0)) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.dortario.jalakkebo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.dortario.jalakkebo.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFile = "";
                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0)) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }

            } else if ("com.dortario.jalakkebo.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.dortario.jalakkebo.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0)) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Matches reports against loadingFile the same way the saver receiver matches savingFile. On
     * LOADED it swaps in the map carried by the broadcast as the new cache and announces the load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dortario.jalakkebo.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.dortario.jalakkebo.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFile)) {

                    loadedFile = fileName;

                    // The loaded map replaces the current one outright, so items held before the
                    // load are gone. The old map's listener does not carry over, which is why a
                    // new one is installed below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.dortario.jalakkebo.extra.AUDIO_CACHE");

                    // A queued request for this same file is now satisfied, so it is dropped.
                    if (fileName.equals(pendingLoadFile)) {
                        pendingLoadFile = "";
                    }

                    // Same forwarding as onCreate installs: broadcast first, then the outside
                    // listener if one is set.
                    cache.setListener(new AudioCacheStore.StatusListener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.Status status) {
                            broadcastStatus(fromUri, status);
                            if (AudioCacheService.this.listener != null)
                                AudioCacheService.this.listener.onStatusChanged(fromUri, status);
                        }
                    });

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dortario.jalakkebo.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dortario.jalakkebo.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.dortario.jalakkebo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.dortario.jalakkebo.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFile = "";
                }

            } else if ("com.dortario.jalakkebo.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.dortario.jalakkebo.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Ignores an empty name, a missing cache, or a repeat request for the file already being
     * saved. The whole map travels to AudioCacheSaver as a parcelable extra, and saving stays true
     * until the saver receiver hears back. For example, SAVE_CACHE with no FILENAME saves to
     * com.dortario.jalakkebo_cache.dat.
     */
    final void saveCache(String cacheFile) {
        if (cacheFile == null || cacheFile.length() <= 0 || cache == null || cacheFile.equals(savingFile)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.dortario.jalakkebo.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.dortario.jalakkebo.extra.FILENAME", cacheFile);
        saving = true;
        savingFile = cacheFile;
        this.startService(intent);
    }

    final void loadCache(String cacheFile) {
        // Needs a non-null cache even though a successful load replaces it, so nothing loads after
        // onDestroy. A second request for the file already loading is ignored, and a request
        // while a save runs waits in pendingLoadFile until that save ends.
        if (cacheFile == null || cacheFile.length() <= 0 || cache == null || cacheFile.equals(loadingFile)) return;
        if (saving) {
            pendingLoadFile = cacheFile;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dortario.jalakkebo.extra.FILENAME", cacheFile);
        loading = true;
        loadingFile = cacheFile;
        this.startService(intent);
        // When this call started the queued load itself, the queue entry is cleared, as the saver
        // receiver does after calling here.
        if (cacheFile.equals(pendingLoadFile)) pendingLoadFile = "";
    }

    /**
     * Returns false for a missing cache, an empty URI, no connection or an item that is not
     * cached. Otherwise it returns true before the deletion finishes; FileDeleteTask removes the
     * file off this call and its callback sends DELETED or ERROR.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0 || !ConnectivityChecker.isConnected()
                || !(cache.isCached(fromUri))
                ) return false;

        final String path = cache.getFilePath(fromUri);
        // An empty stored path counts as success with nothing changed.
        if (path == null || path.length() <= 0) return true;
        // A file that is already gone is treated as deleted: the item is reset here and now, and
        // no DELETED broadcast is sent.
        if (!(new File(path).exists())) {
            cache.setItemFlag(fromUri, false);    //make sure it is set false
            cache.setItemStatus(fromUri, CacheItem.Status.READY);
            return true;
        }

        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteFinished(boolean success) {
                if (success) {
                    // Through the service's own setters, which skip a cache that onDestroy cleared.
                    setItemFlag(fromUri, false);
                    setItemStatus(fromUri, CacheItem.Status.READY);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dortario.jalakkebo.AudioCache.broadcast.DELETED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dortario.jalakkebo.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.dortario.jalakkebo.extra.TO_PATH", path);
                    sendBroadcast(broadcast);
                } else {
                    // The error text comes from a string resource with the path filled in. Unlike
                    // other ERROR broadcasts, this one carries ERROR_MESSAGE and puts the URI in
                    // FILE.
                    String message = getString(R.string.unable_to_delete_file, path);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dortario.jalakkebo.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dortario.jalakkebo.extra.ERROR_MESSAGE", message);
                    broadcast.putExtra("com.dortario.jalakkebo.extra.FILE", fromUri);
                    sendBroadcast(broadcast);
                }
            }
        }).execute(path);

        return true;
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dortario.jalakkebo.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dortario.jalakkebo.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this same service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them had unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do no work here; starting the service with them only runs onCreate if
        // the service is not yet running.
        final String action = intent.getAction();
        if (action.equals("com.dortario.jalakkebo.AudioCache.action.START")) {
            // nothing to do for this action
        } else if (action.equals("com.dortario.jalakkebo.AudioCache.action.SAVE_CACHE")) {
            String cacheFile = intent.getStringExtra("com.dortario.jalakkebo.extra.FILENAME");
            // An absent or empty FILENAME falls back to the default cache file, so SAVE_CACHE and
            // LOAD_CACHE without extras use the same file.
            saveCache(cacheFile == null || cacheFile.length() == 0 ? "com.dortario.jalakkebo_cache.dat" : cacheFile);
        } else if (action.equals("com.dortario.jalakkebo.AudioCache.action.LOAD_CACHE")) {
            String cacheFile = intent.getStringExtra("com.dortario.jalakkebo.extra.FILENAME");
            loadCache(cacheFile == null || cacheFile.length() == 0 ? "com.dortario.jalakkebo_cache.dat" : cacheFile);
        } else if (action.equals("com.dortario.jalakkebo.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        } else if (action.equals("com.dortario.jalakkebo.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.dortario.jalakkebo.extra.FROM_URI"),
                    intent.getBooleanExtra("com.dortario.jalakkebo.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.dortario.jalakkebo.extra.AUTOPLAY", false)
            );
        } else if (action.equals("com.dortario.jalakkebo.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.dortario.jalakkebo.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // A fresh map is made when the field is null or holds the shared EMPTY instance, so the
        // listener below is never installed on EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        cache.setListener(new AudioCacheStore.StatusListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.Status status) {
                broadcastStatus(fromUri, status);
                if (AudioCacheService.this.listener != null)
                    AudioCacheService.this.listener.onStatusChanged(fromUri, status);
            }
        });

        // Each receiver is created and registered once per service instance, and onDestroy nulls
        // these fields after unregistering them.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dortario.jalakkebo.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dortario.jalakkebo.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dortario.jalakkebo.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dortario.jalakkebo.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerLocalReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dortario.jalakkebo.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dortario.jalakkebo.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dortario.jalakkebo.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, intentFilter);
                // The saving state starts cleared, as no saver can report to this instance before
                // it registers.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dortario.jalakkebo.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dortario.jalakkebo.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dortario.jalakkebo.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * On Android 13 (TIRAMISU) and later the receivers are registered as not exported, so only
     * broadcasts from this app reach them; older versions use the two-argument form.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so saver and loader replies after this point are no longer
        // handled.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Writes the cache back to the file last loaded. With no successful load, loadedFile is
        // empty and saveCache returns without saving. This must run before cache is cleared below,
        // because saveCache parcels the cache and refuses a null one.
        saveCache(loadedFile);
        if (cache != null) {
            cache.setListener(null);
        }
        // With no cache, every delegating method returns its default, and loadCache and saveCache
        // refuse to start.
        cache = null;
    }
}
