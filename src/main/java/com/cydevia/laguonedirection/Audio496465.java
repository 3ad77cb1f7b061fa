package com.cydevia.laguonedirection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's screen: the playlist's tracks, the artwork and the state of the current track. A tap
 * on a track loads it and plays it, through AudioItemCallback and the runnables it leads to.
 */
public class Audio496465 extends Activity {
    // The app's own playlist: the file it is saved to, its id and its name
    static final String PLAYLIST_FILENAME = "playlist.json";
    static final String PLAYLIST_ID = "bundled";
    static final String PLAYLIST_NAME = "Bundled tracks";

    // The URL of the last track whose host could not be reached or whose URL was malformed
    String failedTrackUrl;

    // The details of the current track
    String currentTitle = "";
    String currentArtist = "";
    String currentAlbum = "";
    String currentGenre = "";
    String currentSubtitle = "";
    String currentDescription = "";

    // Set once the current track is to start as soon as the player is prepared
    boolean playRequested;

    private final TrackLoader trackLoader = new TrackLoader();
    // Set on the loader's thread, read on the main thread by startPlayback
    private volatile LoadedTrack loadedTrack;
    MediaPlayer mediaPlayer;

    private final List<AudioItem> tracks = new ArrayList<>();
    private ArrayAdapter<String> trackTitles;
    private TextView mediaState;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (Audio496465_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                Audio496465.this.expandBundledPlaylist();
            } else {
                Audio496465.this.showTracks(Audio496465_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio496465);
        this.mediaState = (TextView) this.findViewById(R.id.media_state);
        this.trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        final ListView trackList = (ListView) this.findViewById(R.id.track_list);
        trackList.setAdapter(this.trackTitles);
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                Audio496465.this.loadTrack(Audio496465.this.tracks.get(position));
            }
        });

        final IntentFilter filter = new IntentFilter(Audio496465_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio496465_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audio496465_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
        this.startService(Audio496465_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
        this.stopCurrentItem();
        super.onDestroy();
    }

    // No saved playlist yet: the bundled tracks are expanded into the app's playlist and saved,
    // so the next start loads the file
    private void expandBundledPlaylist() {
        Audio496465_PlaylistManager.setCurrentPlaylist(new Playlist.Expander(PLAYLIST_ID, PLAYLIST_NAME).build());
        final Intent intent = new Intent(Audio496465_PlaylistManager.ACTION_EXPAND, null, this, Audio496465_PlaylistManager.class);
        intent.putExtra(Audio496465_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        intent.putExtra(Audio496465_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        intent.putExtra(Audio496465_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        intent.putExtra(Audio496465_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        intent.putExtra(Audio496465_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audio496465_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        this.startService(intent);
    }

    private void showTracks(final Playlist playlist) {
        this.tracks.clear();
        this.trackTitles.clear();
        for (final AudioItem item : playlist.tracks) {
            this.tracks.add(item);
            this.trackTitles.add(item.title);
        }
    }

    private void loadTrack(final AudioItem item) {
        this.showDialog(3);
        this.trackLoader.load(item.file, new AudioItemCallback(this, item));
    }

    /**
     * Called on the loader's thread. Music tracks have their info read before they play; the
     * result goes to the main thread.
     */
    void handleLoadedTrack(final AudioItem item, final LoadedTrack track) {
        if (track == null) {
            this.runOnUiThread(new TrackInfoErrorRunnable(this));
            return;
        }
        this.loadedTrack = track;
        if (!"music".equals(item.trackType)) {
            this.runOnUiThread(new AudioItemReadyRunnable(this, item));
            return;
        }
        final TrackInfo info;
        try {
            info = readTrackInfo(track.url);
        } catch (final IOException | RuntimeException e) {
            this.runOnUiThread(new TrackInfoErrorRunnable(this));
            return;
        }
        final TrackInfoListener listener = new AudioItemInfoCallback(this, item);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onTrackInfo(info);
            }
        });
    }

    // The track's artist, album and genre; null when it has none of them
    private static TrackInfo readTrackInfo(final String url) throws IOException {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return artist == null && album == null && genre == null ? null : new TrackInfo(artist, album, genre);
        } finally {
            retriever.release();
        }
    }

    // release() stops playback in any state, also while the player is still preparing, where stop() may not be called
    void stopCurrentItem() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    // Prepares a player for the loaded track; it starts once prepared if playRequested is set by then
    void startPlayback() {
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer player) {
                if (Audio496465.this.playRequested) {
                    player.start();
                }
            }
        });
        try {
            this.mediaPlayer.setDataSource(this.loadedTrack.url);
            this.mediaPlayer.prepareAsync();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    // The non-empty values, one a line
    private static String join(final String... values) {
        final StringBuilder text = new StringBuilder();
        for (final String value : values) {
            if (value != null && value.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(value);
            }
        }
        return text.toString();
    }

    void updateMediaState() {
        this.mediaState.setText(join(this.currentTitle, this.currentArtist, this.currentAlbum, this.currentGenre,
            this.currentSubtitle, this.currentDescription));
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.now_playing)
                    .setMessage(join(this.currentTitle, this.currentArtist))
                    .setPositiveButton(R.string.stop, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            Audio496465.this.stopCurrentItem();
                        }
                    })
                    .create();
        } else if (id == 3) {
            final ProgressDialog loading = new ProgressDialog(this);
            loading.setMessage(this.getString(R.string.loading));
            loading.setIndeterminate(true);
            return loading;
        }
        return super.onCreateDialog(id);
    }

    // Dialog 2 is kept between shows, so it is given the current track each time
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(join(this.currentTitle, this.currentArtist));
        }
    }
}
