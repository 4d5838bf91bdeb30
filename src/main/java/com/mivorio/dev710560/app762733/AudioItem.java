package com.mivorio.dev710560.app762733;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a packaged asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	public enum StreamType {
		ASSET, FILE, STREAM, FEED;

		/**
		 * A live stream: not downloadable and not usable as a ringtone.
		 */
		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Reads a track type token of the _track_types arrays (a constant name, any case).
		 */
		public static StreamType parse(String s) {
			if (s != null) {
				for (StreamType t : values()) {
					if (t.name().equalsIgnoreCase(s)) {
						return t;
					}
				}
				if (s.startsWith("http")) {
					return FILE;
				}
			}
			return ASSET;
		}
	}

	public String title;
	public String description;
	public String url;
	public String artist;
	public String album;
	public String year;
	public StreamType streamType = StreamType.FILE;

	public AudioItem(String title, String description, String url, StreamType type) {
		this.title = title;
		this.description = description;
		this.url = url;
		if (type != null) {
			this.streamType = type;
		}
	}

	protected AudioItem(Parcel in) {
		title = in.readString();
		description = in.readString();
		url = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		streamType = StreamType.valueOf(in.readString());
	}

	/**
	 * An item with no fields set; it is the same track as no other item.
	 */
	public static AudioItem empty() {
		return new AudioItem(null, null, null, StreamType.FILE);
	}

	/**
	 * Same track when both urls are equal; titles and descriptions may differ after a reload.
	 */
	public boolean isSameTrack(AudioItem other) {
		return other != null && url != null && url.equals(other.url);
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && a.isSameTrack(b);
	}

	public boolean isAsset() {
		return streamType == StreamType.ASSET;
	}

	public boolean isDownloadable() {
		return streamType == StreamType.FILE && url != null && url.startsWith("http");
	}

	/**
	 * A remote address worth showing and sharing.
	 */
	public boolean isShareableLink() {
		return (streamType == StreamType.FILE || streamType == StreamType.STREAM)
				&& url != null && url.length() > 0;
	}

	/**
	 * The last path segment of the url, without its query.
	 */
	public String stripPathFromUrl() {
		if (url == null) {
			return null;
		}
		String s = url;
		int q = s.indexOf('?');
		if (q >= 0) {
			s = s.substring(0, q);
		}
		return s.substring(s.lastIndexOf('/') + 1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(url);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(streamType.name());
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
