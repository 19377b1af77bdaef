package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable, because the screens hand it on in bundles and intents.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in the track-types resource arrays by the lower-case constant
     * name: "asset", "file", "remote", "stream" or "feed".
     */
    public enum TrackType {
        // a file bundled in the APK's assets
        ASSET,
        // a file on the device
        FILE,
        // a file on a server: streamed or downloaded
        REMOTE,
        // a live stream
        STREAM,
        // a podcast's RSS feed, expanded into its episodes
        FEED;

        boolean isLive() {
            return this == STREAM;
        }

        static TrackType fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, 0, null, null, TrackType.REMOTE);

    final String uri;
    final String title;
    final String description;
    // The release date as given, e.g. an RSS pubDate; DateParser reads it.
    final String date;
    // in seconds
    final int duration;
    final String artist;
    final String album;
    final TrackType type;

    AudioItem(String uri, String title, String description, String date, int duration,
              String artist, String album, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.date = date;
        this.duration = duration;
        this.artist = artist;
        this.album = album;
        this.type = type;
    }

    /**
     * "No current item": it has no uri, so no real row is the same as it.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe form of isSameAs: false when either item is null.
     */
    static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /**
     * The same track: same uri (never a null one), title and kind, also for another instance
     * that was read or expanded again.
     */
    boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri)
                && TextUtils.equals(title, other.title) && type == other.type;
    }

    boolean hasUri() {
        return uri != null && uri.length() > 0;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Where an asset lies: at folder/uri, or at the bare uri when the playlist has no folder.
     */
    String getAssetPath(String folder) {
        return folder == null || folder.isEmpty() ? uri : folder + "/" + uri;
    }

    boolean isLocalFile() {
        return type == TrackType.FILE;
    }

    /**
     * Played over the network, from a server file or a live stream.
     */
    boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    /**
     * A feed entry is no track of its own, so playing it does nothing.
     */
    boolean isRestricted() {
        return type == TrackType.FEED;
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
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readInt(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
