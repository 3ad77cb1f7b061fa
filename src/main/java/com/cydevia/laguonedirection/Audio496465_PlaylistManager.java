package com.cydevia.laguonedirection;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background playlist helper that offloads Playlist work to a worker thread.
 * It handles the following requests:
 * 1. load a saved playlist and broadcast a local intent telling whether it was loaded
 * 2. expand the current playlist with track data taken from string array resources,
 *     optionally saving it afterwards
 * 3. save the current playlist to a file and broadcast a local intent when done
 * 4. cancel the running work
 * The status of the work is kept in the shared preferences, so it can be queried at any time.
 */
public class Audio496465_PlaylistManager extends IntentService
{
    // Set once a cancel request has arrived
    private volatile boolean cancelled;
    
    // The app's local broadcast manager, used for intent messaging with its activity
    private LocalBroadcastManager broadcastManager;

    // The status of the loading/expanding/saving process
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // The current loader/saver and expander    
    private volatile Playlist.Storage playlistLoader;
    private volatile Playlist.Expander playlistExpander;
    
    // The most recently loaded/expanded playlist
    private static Playlist currentPlaylist;
    
    // Prefix of this class's intent actions
    private static final String ACTION_PREFIX = "com.cydevia.laguonedirection.Audio496465.PlaylistManager.";

    // Name of the shared preferences that hold the status
    private static final String PREFS_NAME = "com.cydevia.laguonedirection.Audio496465.PlaylistManager";
    
    // Broadcast actions
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED"; 
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";        
    static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    
    // Extras associated with request and broadcast intents
    private static final String EXTRA_PREFIX = "com.cydevia.laguonedirection.PlaylistManager.extra.";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";    
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Extras of expand requests
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    // Actions handled by this service
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    public Audio496465_PlaylistManager() {
        // Name of the worker thread
        super("Audio496465_PlaylistManager");        
    }
    
    /**
     * currentPlaylist is static, so it outlives the service instance, which IntentService ends
     * once its queue is empty; load and expand results stay available to later requests.
     */
    static void setCurrentPlaylist(final Playlist c) {
        currentPlaylist = c;
    }    
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }    
    
    // Creates a request intent for loading a playlist file without an age limit
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio496465_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0L turns the age check off, since loadPlaylist accepts any file when the limit is not
        // positive.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    // **************************************************************************************************** //
    // State related routines ...

    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences audioPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (audioPrefs != null && audioPrefs.contains("STATUS")) {
            final String statusStr = audioPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored string must be an exact PlaylistStatus constant name. Otherwise valueOf
            // throws IllegalArgumentException, so renaming a constant breaks reading statuses
            // stored before.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }
    
    static boolean isBusyLoading(final ContextWrapper context) {
        final PlaylistStatus curStatus = getStatus(context);
        // EXPANDING counts as busy for loading and for saving alike, since an expand request reads
        // the current playlist and may save it afterwards.
        return (curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING);        
    }

    static boolean isBusySaving(final ContextWrapper context) {
        final PlaylistStatus curStatus = getStatus(context);
        return (curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus curStatus = getStatus(context);
        return curStatus == PlaylistStatus.EXPANDING;
    }
        
    // **************************************************************************************************** //
    // Service lifecycle routines ...
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Use the local broadcast manager - this class only works with local 
        //  components - no need for a system-wide broadcast in this case
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }        
        
    /**
     * This runs on the main thread while onHandleIntent runs on the worker thread, which is why
     * cancelled, playlistLoader and playlistExpander are volatile. cancelled is never cleared, so
     * it holds for the rest of this service instance.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A cancel request is handled here, so it takes effect without waiting for the worker thread
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            // Prevent queued intents from starting new work, but ... 
            this.cancelled = true;

            // ... at this point, cancel the currently running loader if there is one
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
            }
            
            // ... and for expanders
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            
            // stopSelf() without a start id stops the service despite queued intents, and
            // onDestroy follows. Work still running sees the cancel flags set above.
            stopSelf();
        }
        // The cancel intent is still queued by super; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * No loader is cancelled while the status is SAVING, so a write in progress is allowed to
     * finish.
     */
    @Override
    public void onDestroy() {
        // Cancel a loader that is still pending or running, unless it is saving
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && 
            (this.playlistLoader.state == Playlist.Storage.State.PENDING || 
                this.playlistLoader.state == Playlist.Storage.State.RUNNING)) 
        {
            this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
        }
        
        // ... and the same for an expander
        if (this.playlistExpander != null && 
            (this.playlistExpander.state == Playlist.Expander.State.PENDING || 
             this.playlistExpander.state == Playlist.Expander.State.RUNNING)) 
        {
            this.playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    // **************************************************************************************************** //
    // Playlist Related Routines
    
    // Loads the playlist file with the given name and returns it only if 
    //   it is fresh enough (a non-positive age accepts any file)
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        // The loader is kept in a field so onStartCommand and onDestroy can cancel it while load()
        // runs on the worker thread.
        this.playlistLoader = new Playlist.Storage();
        if (this.playlistLoader != null) {
            try {            
                // Load the playlist file
                final long curTime = System.currentTimeMillis();
                // curTime is read before loading, so the time spent loading is not counted in the
                // age.
                this.playlistLoader.load(this, filename);
                // On cancel or FAILED, the status stays as the caller set it (LOADING) and null is
                // returned.
                if (this.playlistLoader.isCancelled() || (this.playlistLoader.state == Playlist.Storage.State.FAILED)) {
                    // Loading failed or was cancelled, nothing to return
                } else {
                    // The playlist was loaded without apparent error, check that its age 
                    //   is within the specified range
                    final long playlistAge = curTime - this.playlistLoader.timestamp;
                    // E.g. with the one-day default of 86,400,000 ms, a file saved 25 hours ago is
                    // STALE. A timestamp ahead of curTime gives a negative age, also STALE unless
                    // the limit is off.
                    if (maxAge <= 0 || ((playlistAge >= 0) && (playlistAge <= maxAge))) {
                        // Fresh enough
                        playlist = new Playlist(this.playlistLoader, this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told on the worker thread, before onHandleIntent
                        // publishes and broadcasts the playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Loaded but stale
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);                    
            } 
        }
        return playlist;    
    }

    private void savePlaylist(final Playlist playlist, final String filename) {                
        // A null playlist, or a null or empty filename, skips saving and goes to the error path
        // below.
        if (playlist != null && 
            filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets a cancel request reach the saver too. onDestroy
            // leaves it running, because the status is SAVING.
            this.playlistLoader = new Playlist.Storage(playlist);            
            if (this.playlistLoader != null) {
                try {                                
                    // Write the playlist to the file         
                    this.playlistLoader.save(this, filename);

                    // Tell the listeners that saving has finished
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // If we made it this far an error has occurred
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here; broadcastError then leaves out the filename extra.
        this.broadcastError(filename, null);
    }
    
    /**
     * Updates this class's status and records it in the shared preferences
     * @param newStatus The operating status of the loading/expanding/saving process
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        this.saveStatus("STATUS", this.status);
    }

    // **************************************************************************************************** //
    // Utility Routines
    
    private void saveStatus(final String key, final PlaylistStatus newStatus) {
        final SharedPreferences audioPrefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (audioPrefs != null) {
            final SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit() writes before returning, so getStatus from any context sees the new
                // status right after setStatus.
                editor.commit();
            }
        }
    }
    
    // Broadcasts that the playlist was saved to the given file
    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Broadcasts an error with the current status and, if given, the file name and playlist id
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastError = new Intent();
        broadcastError.setAction(BROADCAST_ERROR);
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is read from this.status, so every caller sets the status before
        // broadcasting an error.
        broadcastError.putExtra(Audio496465_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastError.putExtra(Audio496465_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastError.putExtra(Audio496465_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastError);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Maximum accepted age of the saved file, one day by default
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {                    
                    // First, try and load the playlist from an existing file
                    final Playlist tempPlaylist = this.loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load and wins over its result. A loaded
                    // playlist is then dropped, and currentPlaylist keeps its old value.
                    if (this.cancelled || 
                        (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
                        (this.playlistExpander != null && this.playlistExpander.isCancelled())) 
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (tempPlaylist == null) {
                        // The status extra tells why nothing was loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported FAILED.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Audio496465_PlaylistManager.EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(Audio496465_PlaylistManager.EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    } else {                        
                        if (tempPlaylist != null) {
                            // Lets the caller know the last playlist object this loaded into memory
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist get this playlist.
                            setCurrentPlaylist(tempPlaylist);
                            broadcastIntent.putExtra(Audio496465_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Audio496465_PlaylistManager.EXTRA_PLAYLIST_ID, tempPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                
                // Get the playlist to expand (unsaved)
                Playlist playlist = null;
                final Playlist activePlaylist = getCurrentPlaylist();
                String playlistId = null;
                String filenameToSave = null;
                boolean saveAfterExpanding = false;
                if (activePlaylist != null) {
                    playlistId = activePlaylist.id;
                    
                    final Resources res = this.getResources();
                    final int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filenameToSave) && 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
                    // A cancel that arrived before this request skips building the expander.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, activePlaylist.id);
                    } else if (activePlaylist != null && res != null) {
                        // The expander is stored in the field before expand() runs, so
                        // onStartCommand can cancel the expansion midway.
                        this.playlistExpander = new Playlist.Expander(activePlaylist.id, activePlaylist.name);
                        if (this.playlistExpander != null) {
                            // The track data comes from the string array resources named by the intent;
                            //   missing resources or differing array lengths may cause runtime errors
                            final String[] files = res.getStringArray(tracksResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            this.playlistExpander.title = activePlaylist.title;
                            this.playlistExpander.subtitle = activePlaylist.subtitle;
                            this.playlistExpander.description = activePlaylist.description;
                            this.playlistExpander.artworkUrl = activePlaylist.artworkUrl;
                            playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                } 
                
                // A cancel during expand wins over a playlist that was built.
                if (activePlaylist != null && this.playlistExpander != null && this.playlistExpander.isCancelled()) 
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (playlist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    // Announce the expanded playlist                    
                    if (playlist != null) {
                        // Lets the caller know the last playlist object this loaded into memory
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As for loading, the current playlist is replaced before the broadcast.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(Audio496465_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Save right away when the request asks for it
                    if (saveAfterExpanding) {
                        // The save runs inside this request, so the status moves on from EXPANDED
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        this.savePlaylist(playlist, filenameToSave);
                    }
                        
                } else if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
                    // A cancel reported above is no expand error.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // A null current playlist or filename ends in ERROR_SAVING through savePlaylist.
                this.setStatus(PlaylistStatus.SAVING);                
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing as this case is handled by onStartCommand()
            }
            return;
        }        
    }
}
