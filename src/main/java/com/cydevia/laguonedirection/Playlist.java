package com.cydevia.laguonedirection;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks, in play order. Storage loads and saves one; Expander builds one from
 * track data.
 */
final class Playlist {
    final String id;
    final String name;
    String title;
    String subtitle;
    String description;
    String artworkUrl;
    final List<AudioItem> tracks = new ArrayList<>();

    private Playlist(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    // Makes a playlist from what a Storage loaded
    Playlist(final Storage storage, final Context context) {
        this(storage.playlist.id, storage.playlist.name);
        this.title = storage.playlist.title;
        this.subtitle = storage.playlist.subtitle;
        this.description = storage.playlist.description;
        this.artworkUrl = storage.playlist.artworkUrl;
        this.tracks.addAll(storage.playlist.tracks);
    }

    /**
     * Loads a playlist from, or saves one to, an app-private JSON file. state may be set to
     * CANCELLED from another thread; load and save look at it between tracks.
     */
    static final class Storage {
        enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        // When the file was saved, in ms
        long timestamp;
        private Playlist playlist;

        Storage() {
        }

        Storage(final Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        // A missing file throws FileNotFoundException, a malformed one IOException
        void load(final Context context, final String filename) throws IOException {
            if (!this.isCancelled()) {
                this.state = State.RUNNING;
            }
            // The file is one line of JSON; an empty file reads as "null", which is no playlist
            final BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            final String text;
            try {
                text = String.valueOf(reader.readLine());
            } finally {
                reader.close();
            }
            try {
                final JSONObject json = new JSONObject(text);
                final Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null));
                loaded.title = json.optString("title", null);
                loaded.subtitle = json.optString("subtitle", null);
                loaded.description = json.optString("description", null);
                loaded.artworkUrl = json.optString("artworkUrl", null);
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (this.isCancelled()) {
                        return;
                    }
                    final JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.getString("file"), track.optString("title", null),
                        track.optString("description", null), track.optString("trackType", null)));
                }
                this.timestamp = json.getLong("timestamp");
                this.playlist = loaded;
            } catch (final JSONException e) {
                this.state = State.FAILED;
                throw new IOException(e);
            }
            if (!this.isCancelled()) {
                this.state = State.FINISHED;
            }
        }

        // Nothing is written when the save is cancelled before all tracks are written out
        void save(final Context context, final String filename) throws IOException {
            if (!this.isCancelled()) {
                this.state = State.RUNNING;
            }
            this.timestamp = System.currentTimeMillis();
            final JSONObject json = new JSONObject();
            try {
                json.put("id", this.playlist.id);
                json.put("name", this.playlist.name);
                json.put("title", this.playlist.title);
                json.put("subtitle", this.playlist.subtitle);
                json.put("description", this.playlist.description);
                json.put("artworkUrl", this.playlist.artworkUrl);
                json.put("timestamp", this.timestamp);
                final JSONArray tracks = new JSONArray();
                for (final AudioItem item : this.playlist.tracks) {
                    if (this.isCancelled()) {
                        throw new InterruptedIOException("Saving " + filename + " was cancelled");
                    }
                    final JSONObject track = new JSONObject();
                    track.put("file", item.file);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("trackType", item.trackType);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
            } catch (final JSONException e) {
                this.state = State.FAILED;
                throw new IOException(e);
            }
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            this.state = State.FINISHED;
        }
    }

    /**
     * Builds a playlist with a given id and name from arrays of track data. cancel() may be
     * called from another thread; expand stops adding tracks once it is.
     */
    static final class Expander {
        enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        volatile State state = State.PENDING;
        String title;
        String subtitle;
        String description;
        String artworkUrl;
        private final Playlist playlist;

        Expander(final String id, final String name) {
            this.playlist = new Playlist(id, name);
        }

        void cancel() {
            this.state = State.CANCELLED;
        }

        boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        // Adds one track per file, with the title, description and type at the same index
        Expander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            if (!this.isCancelled()) {
                this.state = State.RUNNING;
            }
            for (int i = 0; i < files.length; i++) {
                if (this.isCancelled()) {
                    return this;
                }
                this.playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!this.isCancelled()) {
                this.state = State.FINISHED;
            }
            return this;
        }

        Playlist build() {
            final Playlist built = new Playlist(this.playlist.id, this.playlist.name);
            built.title = this.title;
            built.subtitle = this.subtitle;
            built.description = this.description;
            built.artworkUrl = this.artworkUrl;
            built.tracks.addAll(this.playlist.tracks);
            return built;
        }
    }
}
