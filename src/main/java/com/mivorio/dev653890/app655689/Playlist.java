package com.mivorio.dev653890.app655689;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, in list order, with a play order for shuffling and the current track.
 * Made by a PlaylistBuilder, saved and loaded by a PlaylistFile.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum PlaylistSource {AUTOMATIC}

    /** MANUAL: the user skips, always moving on. AUTOMATIC: a track ended, the repeat mode decides. */
    public enum TrackAdvance {MANUAL, AUTOMATIC}

    public String id;
    public String title;
    /** Assets are opened as folder + "/" + uri; null or "" means the assets' top. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    // Attributes the playlist managers copy from their template to the builder
    public boolean embedAlbumArtwork;
    public int embedAlbumArtworkMaxDimensionPixels;
    public boolean embedID3Pictures;
    public boolean embedThumbnails;
    public int backgroundColour;
    public int listBackgroundColour;
    public int listColour;
    public int titleStyle;
    public String path;
    public String url;
    public String extra;
    public String description;
    public String link;
    public String artwork;
    public String author;
    public String imageUrl;
    public String copyright;
    public String artist;
    public String album;
    public String genre;

    private final List<AudioItem> items;
    /** Play order while shuffled: order[k] is the list index played k-th. */
    private final int[] order;
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** True when a track of the arrays is of a type that expands at runtime (M3U). */
    public static boolean isExpandable(Context context, int typesArr, int filesArr) {
        for (String type : context.getResources().getStringArray(typesArr)) {
            if (AudioItem.Type.valueOf(type.trim()) == AudioItem.Type.M3U) {
                return true;
            }
        }
        return false;
    }

    /** Called before a screen hands its playlist to the service; the play order needs no syncing. */
    public static void syncShuffle() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /** Null when the index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUriAt(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index that is not valid leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return (currentIndex != -1) && (index == currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (by id), whatever its tracks; false for null. */
    public boolean isSameAs(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** This very object. */
    public boolean isEqualTo(Playlist other) {
        return other == this;
    }

    public boolean hasSameOrder(Playlist other) {
        return (other != null) && Arrays.equals(order, other.order);
    }

    /** Puts the play order in a new random sequence. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int index : order) {
            indexes.add(index);
        }
        Collections.shuffle(indexes);
        for (int k = 0; k < order.length; k++) {
            order[k] = indexes.get(k);
        }
    }

    /**
     * Moves to the next track in play order. MANUAL wraps round at the end; AUTOMATIC replays the
     * track in ONE_TRACK, wraps in ALL_TRACKS and leaves no current track after the last in OFF.
     */
    public void next(TrackAdvance advance) {
        if (items.isEmpty()) {
            return;
        }
        if ((advance == TrackAdvance.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && (currentIndex != -1)) {
            return;
        }
        int position = playPosition() + 1;
        if ((position >= items.size()) && (advance == TrackAdvance.AUTOMATIC) && (repeatMode == RepeatMode.OFF)) {
            currentIndex = -1;
            return;
        }
        currentIndex = indexAt(position % items.size());
    }

    /** Moves to the previous track in play order, wrapping round at the start. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = (currentIndex == -1) ? 0 : playPosition() - 1;
        currentIndex = indexAt((position + items.size()) % items.size());
    }

    /** Position of the current track in play order, -1 when there is none. */
    private int playPosition() {
        if (currentIndex == -1) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        for (int k = 0; k < order.length; k++) {
            if (order[k] == currentIndex) {
                return k;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    /**
     * Makes a playlist: from a screen's four arrays (a Context and their resource ids), or from an
     * id and title and the four arrays themselves (the playlist managers). Tracks of type M3U are
     * read from their address here, so addTracks may block; cancel() stops it from another thread.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String folder;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public boolean embedAlbumArtwork;
        public int embedAlbumArtworkMaxDimensionPixels;
        public boolean embedID3Pictures;
        public boolean embedThumbnails;
        public int backgroundColour;
        public int listBackgroundColour;
        public int listColour;
        public int titleStyle;
        public String path;
        public String url;
        public String extra;
        public String description;
        public String link;
        public String artwork;
        public String author;
        public String imageUrl;
        public String copyright;
        public String artist;
        public String album;
        public String genre;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;
        private volatile HttpURLConnection connection;

        /** The screen's Context; its arrays are read in addTracks. */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesArr, int titlesArr, int descriptionsArr, int typesArr) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArr), resources.getStringArray(titlesArr),
                    resources.getStringArray(descriptionsArr), resources.getStringArray(typesArr));
        }

        /** One track per file; an M3U file becomes the tracks its address lists. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistFile.LoadState.PENDING) {
                state = PlaylistFile.LoadState.RUNNING;
            }
            for (int i = 0; (i < files.length) && (state == PlaylistFile.LoadState.RUNNING); i++) {
                AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i].trim());
                String trackTitle = (i < titles.length) ? titles[i] : null;
                String trackDescription = (i < descriptions.length) ? descriptions[i] : null;
                if (type == AudioItem.Type.M3U) {
                    try {
                        addListedTracks(files[i], trackTitle, trackDescription);
                    } catch (IOException e) {
                        // A cancel closes the connection, which also ends up here
                        if (state != PlaylistFile.LoadState.CANCELLED) {
                            e.printStackTrace();
                            state = PlaylistFile.LoadState.FAILED;
                        }
                    }
                } else {
                    items.add(new AudioItem(files[i], trackTitle, trackDescription, type));
                }
            }
            return this;
        }

        /** Each line of the .m3u that is not blank or a comment is a track; #EXTINF gives its title. */
        private void addListedTracks(String address, String entryTitle, String entryDescription) throws IOException {
            URL base = new URL(address);
            connection = (HttpURLConnection) base.openConnection();
            try {
                if (state == PlaylistFile.LoadState.CANCELLED) {
                    return;
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String trackTitle = entryTitle;
                String line;
                while (((line = reader.readLine()) != null) && (state == PlaylistFile.LoadState.RUNNING)) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:") && (line.indexOf(',') != -1)) {
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        items.add(new AudioItem(new URL(base, line).toString(), trackTitle, entryDescription, AudioItem.Type.REMOTE));
                        trackTitle = entryTitle;
                    }
                }
            } finally {
                connection.disconnect();
                connection = null;
            }
        }

        /** Null when cancelled or when an M3U address could not be read. */
        public Playlist build() {
            if ((state == PlaylistFile.LoadState.CANCELLED) || (state == PlaylistFile.LoadState.FAILED)) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.embedAlbumArtwork = embedAlbumArtwork;
            playlist.embedAlbumArtworkMaxDimensionPixels = embedAlbumArtworkMaxDimensionPixels;
            playlist.embedID3Pictures = embedID3Pictures;
            playlist.embedThumbnails = embedThumbnails;
            playlist.backgroundColour = backgroundColour;
            playlist.listBackgroundColour = listBackgroundColour;
            playlist.listColour = listColour;
            playlist.titleStyle = titleStyle;
            playlist.path = path;
            playlist.url = url;
            playlist.extra = extra;
            playlist.description = description;
            playlist.link = link;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.copyright = copyright;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = PlaylistFile.LoadState.DONE;
            return playlist;
        }

        /** Called from another thread: stops addTracks, also while it waits on an address. */
        public void cancel() {
            state = PlaylistFile.LoadState.CANCELLED;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoadState.RUNNING;
        }
    }

    /**
     * A playlist saved as JSON in the app's files folder under a bare file name, with the time it
     * was saved, its modes and its tracks. loadState may be set to CANCELLED from another thread.
     */
    public static class PlaylistFile {
        public enum LoadState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        public volatile LoadState loadState = LoadState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestampMillis;
        private Playlist playlist;

        /** To load a file. */
        public PlaylistFile() {
        }

        /** To save the playlist. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** FileNotFoundException when there is no such file; IOException when it cannot be read. */
        public void load(Context context, String fileName) throws IOException {
            if (loadState != LoadState.PENDING) {
                return;
            }
            loadState = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                int count;
                while (((count = in.read(buffer)) != -1) && (loadState == LoadState.RUNNING)) {
                    bytes.write(buffer, 0, count);
                }
            } catch (IOException e) {
                fail();
                throw e;
            }
            if (loadState != LoadState.RUNNING) {
                return;
            }
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                JSONArray tracks = json.getJSONArray("tracks");
                PlaylistBuilder builder = new PlaylistBuilder(text(json, "id"), text(json, "title"));
                builder.folder = text(json, "folder");
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"),
                            text(track, "description"), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = text(track, "artist");
                    item.album = text(track, "album");
                    item.year = text(track, "year");
                    builder.items.add(item);
                }
                timestampMillis = json.getLong("savedTimeMillis");
                playlist = builder.build();
            } catch (JSONException | IllegalArgumentException e) {
                fail();
                throw new IOException("Not a playlist file: " + fileName, e);
            }
            if (loadState == LoadState.RUNNING) {
                loadState = LoadState.DONE;
            }
        }

        /** The playlist a load read. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            loadState = LoadState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                timestampMillis = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("savedTimeMillis", timestampMillis)
                        .put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                fail();
                throw new IOException(e);
            } catch (IOException e) {
                fail();
                throw e;
            }
            if (loadState == LoadState.RUNNING) {
                loadState = LoadState.DONE;
            }
        }

        private void fail() {
            if (loadState != LoadState.CANCELLED) {
                loadState = LoadState.FAILED;
            }
        }

        /** A missing value is null (put() leaves out a null). */
        private static String text(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }

        public boolean isPending() {
            return loadState == LoadState.PENDING;
        }

        public boolean isRunning() {
            return loadState == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        /** Ended without a playlist. */
        public boolean hasFailed() {
            return loadState == LoadState.FAILED;
        }
    }
}
