/*
 * Describes one playable track and how to reach it, and carries it between components as a
 * Parcelable. The source type decides how a track is handled: assets are read from the package,
 * FILE items may be cached, and anything that is not an asset counts as remote. Track identity
 * rests on uri and title only; artist, album and year are mutable extras that play no part in it.
 */
package com.ixlerel.dev484806.app739344;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    /** The track types written in the screens' *_track_types arrays: asset, file, stream, playlist. */
    public enum TrackType {
        /** A file bundled under assets/(playlist folder)/. */
        ASSET,
        /** An http(s) audio file, which can be downloaded. */
        FILE,
        /** A live stream. */
        STREAM,
        /** A .pls or .m3u link, which the playlist manager replaces by the streams it lists. */
        PLAYLIST;

        public boolean isLive() {
            return this == STREAM;
        }

        static TrackType parse(String type) {
            // Trimmed and upper-cased in Locale.US, so " stream " parses to STREAM whatever the
            // device locale; an unknown word makes valueOf throw IllegalArgumentException.
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType source;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A placeholder for "no item"; it is the same track as no real item. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.FILE);
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; a null and an item never do.
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isSameTrack(AudioItem other) {
        // TextUtils.equals treats two nulls as equal. The same URL under two titles counts as two
        // tracks.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** True for a remote file, which can be downloaded and cached. */
    public boolean isCacheable() {
        return source == TrackType.FILE;
    }

    /** True if the uri is a URL that can be shared. */
    public boolean isRemote() {
        // STREAM and PLAYLIST count as remote as well as FILE.
        return source != TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The source is written by name, so it must not be null. createFromParcel reads the fields
        // back in this same order.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
