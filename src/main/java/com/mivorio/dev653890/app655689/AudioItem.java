package com.mivorio.dev653890.app655689;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The screens put it in bundles and intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, written in a screen's track-types array by constant name:
     * LIVE_STREAM (an address that streams without end), ASSET (a file in the APK's assets, under
     * the playlist's folder), REMOTE (a file at an address) and M3U (the address of an .m3u
     * playlist; the playlist builder reads it and adds each track it lists as a REMOTE track).
     */
    public enum Type {
        LIVE_STREAM, ASSET, REMOTE, M3U;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that matches no track. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, Type.ASSET);
    }

    /** Null-safe: false when either is null. */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return (a != null) && a.matches(b);
    }

    /** The same track: same type, address and title. The empty item matches nothing. */
    public boolean matches(AudioItem other) {
        return (other != null) && (uri != null) && uri.equals(other.uri) && (type == other.type)
                && ((title == null) ? (other.title == null) : title.equals(other.title));
    }

    /** A remote file can be downloaded into the cache; a live stream has no end to download. */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /** The uri is an address others can open, so it goes into the share text. */
    public boolean isShareableUrl() {
        return (type == Type.REMOTE) || (type == Type.LIVE_STREAM);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
