/*
 * IntentService that loads, expands and saves one process-wide playlist held in a static field. It
 * handles queued LOAD, EXPAND and SAVE intents one at a time on its worker thread and reports
 * results through broadcasts. Each step writes its status to a private SharedPreferences file,
 * which the static is... helpers read back without needing the service instance. LOAD accepts a
 * stored file only if it is younger than a maximum age, EXPAND rebuilds the current playlist with
 * tracks from string-array resources and may then save it, and CANCEL acts in onStartCommand on
 * the main thread by flagging the running loader and builder.
 */
package com.dortario.jalakkebo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio169832_PlaylistManager extends IntentService
{
    /**
     * Process-wide playlist, replaced by a successful LOAD or EXPAND on the worker thread and by
     * setPlaylist from any caller.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread. It is not reset
     * within an instance, so a later LOAD or EXPAND handled by the same instance reports
     * cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * The current store and builder are kept so CANCEL and onDestroy can reach work in progress;
     * each new load, save or expand replaces them.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError reads it for its
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The file name and the STATUS key must match those used in setStatus.
        SharedPreferences sp = wrapper.getSharedPreferences("com.dortario.jalakkebo.Audio169832.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setPlaylist(Playlist loadedPlaylist)
    {
        currentPlaylist = loadedPlaylist;
    }

    /**
     * Each check reads the preferences afresh, so it sees the last committed status, which
     * persists after the service and the process stop.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio169832_PlaylistManager()
    {
        super("Audio169832_PlaylistManager");
    }

    /**
     * Returns a Playlist only when the store loads without cancellation or failure and its save
     * time lies within maxAge; a maxAge of 0 or less accepts any age. A cancelled or FAILED load
     * returns null without touching the status, which stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null)
        {
            try
            {
                // The time is taken before reading, so the load's own duration does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);

                if (!loader.isCancelled() && loader.state != Playlist.PlaylistStore.PlaylistStoreState.FAILED)
                {
                    long age = now - loader.savedAt;
                    // With a one-day maxAge of 86400000, a file saved 2 hours earlier has age
                    // 7200000 and is FRESH. One saved 25 hours earlier is STALE, and a save time
                    // in the future gives a negative age and is also STALE.
                    if (maxAge <= 0 || (age  >= 0 && age <= maxAge))
                    {
                        result = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is an IOException, so it must be caught first to report
                // NOT_FOUND apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes the playlist through a PlaylistStore into a private app file, replacing any earlier
     * content. Null or empty input and any IOException end in ERROR_SAVING plus an ERROR
     * broadcast; success sets SAVED and broadcasts PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistStore(playlist);
        if (loader != null)
        {
            DataOutputStream stream = null;
            try
            {
                // The store state goes SAVING then DONE, or FAILED on an I/O error, which
                // onDestroy uses to spot an unfinished save.
                loader.state = Playlist.PlaylistStore.PlaylistStoreState.SAVING;
                try
                {
                    stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
                    loader.write(stream);
                    loader.state = Playlist.PlaylistStore.PlaylistStoreState.DONE;
                }
                catch (IOException e)
                {
                    loader.state = Playlist.PlaylistStore.PlaylistStoreState.FAILED;
                    // Rethrown so the outer catch handles write and close failures in one place.
                    throw e;
                }
                finally
                {
                    // Flush and close run even after a write failure, and close even after a
                    // failed flush; an IOException from them reaches the outer catch.
                    if (stream != null) { try { stream.flush(); } finally { stream.close(); } }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
                return;
            }

            // Reached only after the stream has been flushed and closed, so listeners of the
            // broadcast find the file complete.
            setStatus(PlaylistStatus.SAVED);

            Intent i = new Intent();
            i.setAction("com.dortario.jalakkebo.Audio169832.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.dortario.jalakkebo.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(i);
        }
    }

    /**
     * Updates the field first, then commit writes synchronously, so a readStatus right after sees
     * the new value; the worker thread waits on that disk write.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences("com.dortario.jalakkebo.Audio169832.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor mEditor = sp.edit();
            if (mEditor != null)
            {
                mEditor.putString("STATUS", newStatus.name());
                mEditor.commit();
            }
        }
    }

    /**
     * Callers set the error status first, since the STATUS extra is read from the field; the file
     * name and id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent i = new Intent();
        i.setAction("com.dortario.jalakkebo.Audio169832.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dortario.jalakkebo.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) i.putExtra("com.dortario.jalakkebo.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null) i.putExtra("com.dortario.jalakkebo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(i);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL acts while earlier intents
     * are still being handled on the worker thread. The CANCEL intent is still passed to super and
     * queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if ("com.dortario.jalakkebo.Audio169832.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                if (builder != null) builder.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Handle any cleanup before destruction here
        if (status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.PlaylistStore.PlaylistStoreState.LOADING || loader.state == Playlist.PlaylistStore.PlaylistStoreState.SAVING))
        {
            loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        }

        if (builder != null && (builder.state == Playlist.PlaylistBuilder.PlaylistBuilderState.PENDING || builder.state == Playlist.PlaylistBuilder.PlaylistBuilderState.RUNNING))
        {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;

        final String action = intent.getAction();

        if ("com.dortario.jalakkebo.Audio169832.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra("com.dortario.jalakkebo.PlaylistManager.extra.FILENAME");
            // The default maximum age is 1000*60*60*24 = 86400000 ms, one day.
            final long maxAge = intent.getLongExtra("com.dortario.jalakkebo.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000 * 60 * 60 * 24));

            if (fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
            else
            {
                Playlist newlyLoadedPlaylist = loadPlaylist(fileName, maxAge);

                // Checked after loading, so a cancelled load reports CANCELLED_LOADING and any
                // playlist it did read is discarded.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (newlyLoadedPlaylist != null)
                {
                    if (newlyLoadedPlaylist != null)
                    {
                        final Intent i = new Intent();
                        i.setAction("com.dortario.jalakkebo.Audio169832.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success, and failures leave the
                        // previous one in place.
                        currentPlaylist = newlyLoadedPlaylist;
                        i.putExtra("com.dortario.jalakkebo.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(i);
                    }
                }
                else
                {
                    // Carries the status left by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the store ended FAILED.
                    final Intent i = new Intent();
                    i.setAction("com.dortario.jalakkebo.Audio169832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.dortario.jalakkebo.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.dortario.jalakkebo.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(i);
                }
            }
        }
        else if ("com.dortario.jalakkebo.Audio169832.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from the current static playlist and fails at once when none is
            // loaded.
            Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlistToExpand.identifier;

            // The four resource ids default to 0, so each must be supplied; getStringArray throws
            // Resources.NotFoundException for an unknown id.
            final int filesResId = intent.getIntExtra("com.dortario.jalakkebo.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.dortario.jalakkebo.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.dortario.jalakkebo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.dortario.jalakkebo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String fileName = intent.getStringExtra("com.dortario.jalakkebo.PlaylistManager.extra.FILENAME");
            // Saving needs the SAVE_AFTER_EXPANDING flag and a non-empty name. A null name passes
            // this test and then ends in ERROR_SAVING inside savePlaylist.
            final boolean saveOnFinished = !"".equals(fileName) && intent.getBooleanExtra("com.dortario.jalakkebo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist newlyExpandedPlaylist = null;
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.identifier);
            }
            else if (playlistToExpand != null)
            {
                final Resources res = getResources();
                if (res != null)
                {
                    // The builder carries over identifier, title and the metadata copied below,
                    // and only the tracks come from resources.
                    builder = new Playlist.PlaylistBuilder(playlistToExpand.identifier, playlistToExpand.title);
                    if (builder != null)
                    {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        builder.description = playlistToExpand.description;
                        builder.author = playlistToExpand.author;
                        builder.artworkUrl = playlistToExpand.artworkUrl;
                        builder.link = playlistToExpand.link;

                        newlyExpandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A builder cancelled during the build takes precedence over any result, and otherwise
            // a null result means ERROR_EXPANDING.
            if (builder != null && builder.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (newlyExpandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                if (newlyExpandedPlaylist != null)
                {
                    final Intent i = new Intent();
                    i.setAction("com.dortario.jalakkebo.Audio169832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newlyExpandedPlaylist;
                    i.putExtra("com.dortario.jalakkebo.PlaylistManager.extra.PLAYLIST_ID", newlyExpandedPlaylist.identifier);
                    sendBroadcast(i);
                }

                // The save runs after the EXPANDED broadcast, so listeners receive it before SAVED
                // or ERROR.
                if (saveOnFinished)
                {
                    savePlaylist(newlyExpandedPlaylist, fileName);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if ("com.dortario.jalakkebo.Audio169832.PlaylistManager.action.SAVE".equals(action))
        {
            // SAVE writes whatever playlist is current at that moment; with none, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.dortario.jalakkebo.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.dortario.jalakkebo.Audio169832.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancellation is handled in onStartCommand
        }
    }
}
