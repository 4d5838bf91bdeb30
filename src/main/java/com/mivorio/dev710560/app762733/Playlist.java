package com.mivorio.dev710560.app762733;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with a cursor and the repeat and shuffle modes. One instance may be
 * shared by the screen, its playlist manager and AudioService.
 */
public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/**
	 * MANUAL: the Next button; END_OF_TRACK: AudioService when a track has played to its end.
	 */
	public enum AdvanceReason {
		MANUAL, END_OF_TRACK
	}

	public enum PlaylistCreateMode {
		AUTOMATIC
	}

	private static final boolean LOGGING_ENABLED = false;

	private static final Random random = new Random();

	public String id;
	public String title;
	public String author;
	public String description;
	public String image;
	public String info;
	public String audioFolder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistCreateMode createMode = PlaylistCreateMode.AUTOMATIC;
	public String ownerClassName;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();

	/**
	 * The order SHUFFLE plays in: a permutation of the item indexes, kept apart from the items so
	 * that rows and indexes do not move. Null until shuffled.
	 */
	private int[] playOrder;

	private int currentIndex = -1;

	private Playlist() {
	}

	/**
	 * True when the arrays name a feed, which only the playlist manager may fetch.
	 */
	public static boolean isExpandable(Context c, int trackTypesResId, int trackFilesResId) {
		final Resources res = c.getResources();
		final String[] types = res.getStringArray(trackTypesResId);
		final String[] files = res.getStringArray(trackFilesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.StreamType.parse(types[i]) == AudioItem.StreamType.FEED && !TextUtils.isEmpty(files[i])) {
				return true;
			}
		}
		return false;
	}

	public static boolean isLoggingEnabled() {
		return LOGGING_ENABLED;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public AudioItem getCurrentItem() {
		return getItem(getCurrentIndex());
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public boolean isCurrentIndex(int index) {
		return index == getCurrentIndex() && isValidIndex(index);
	}

	public String getMediaUri(int index) {
		final AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (url != null && url.equals(items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A new random play order. The current item goes first in it, so it stays current and every
	 * other item follows once.
	 */
	public void shuffle() {
		final int n = items.size();
		playOrder = new int[n];
		for (int i = 0; i < n; i++) {
			playOrder[i] = i;
		}
		for (int i = n - 1; i > 0; i--) {
			swap(playOrder, i, random.nextInt(i + 1));
		}
		if (isValidIndex(currentIndex)) {
			for (int i = 0; i < n; i++) {
				if (playOrder[i] == currentIndex) {
					swap(playOrder, 0, i);
					break;
				}
			}
		}
	}

	/**
	 * Moves to the next track of the play order. At the end it wraps when repeating all tracks or
	 * when asked by hand, else it stays. ONE_TRACK stays on the track unless asked by hand.
	 */
	public void advance(AdvanceReason reason) {
		final int n = items.size();
		if (n == 0) {
			return;
		}
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
			return;
		}
		int position = orderPosition(currentIndex) + 1;
		if (position >= n) {
			if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL) {
				return;
			}
			position = 0;
		}
		currentIndex = itemAtPosition(position);
	}

	/**
	 * Moves to the previous track of the play order, wrapping at the start.
	 */
	public void moveToPrevious() {
		final int n = items.size();
		if (n == 0) {
			return;
		}
		int position = orderPosition(currentIndex) - 1;
		if (position < 0) {
			position = n - 1;
		}
		currentIndex = itemAtPosition(position);
	}

	/**
	 * This very object (not an equal copy).
	 */
	public boolean isSameInstance(Object other) {
		return this == other;
	}

	/**
	 * The same logical playlist: the same id, or without ids the same track urls in order. A
	 * reloaded list matches the older object it replaces.
	 */
	public boolean isSamePlaylist(Playlist other) {
		if (other == null) {
			return false;
		}
		if (id != null || other.id != null) {
			return id != null && id.equals(other.id);
		}
		if (size() != other.size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!TextUtils.equals(getMediaUri(i), other.getMediaUri(i))) {
				return false;
			}
		}
		return true;
	}

	private boolean isShuffled() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return false;
		}
		if (playOrder == null) {
			shuffle();
		}
		return true;
	}

	/**
	 * Position of an item index in the play order; -1 for none.
	 */
	private int orderPosition(int index) {
		if (!isValidIndex(index)) {
			return -1;
		}
		if (isShuffled()) {
			for (int i = 0; i < playOrder.length; i++) {
				if (playOrder[i] == index) {
					return i;
				}
			}
		}
		return index;
	}

	private int itemAtPosition(int position) {
		return isShuffled() ? playOrder[position] : position;
	}

	private static void swap(int[] a, int i, int j) {
		final int t = a[i];
		a[i] = a[j];
		a[j] = t;
	}

	/**
	 * Builds a playlist: on the screen from its resource arrays, in the playlist manager by
	 * expanding the feed entries of the arrays (on its worker thread). Cancellable.
	 */
	public static class PlaylistExpander {

		public String storageKey;
		public String ownerClassName;
		public PlaylistCreateMode createMode = PlaylistCreateMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String author;
		public String description;
		public String image;
		public String info;

		private String id;
		private String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private boolean hasFeeds;
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;

		/**
		 * The screen's form; withResources is given the Context it reads from.
		 */
		public PlaylistExpander(Context context) {
		}

		/**
		 * The manager's form, keeping the id and title of the playlist it expands.
		 */
		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander withResources(Context c, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			final Resources res = c.getResources();
			return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/**
		 * Adds one item per entry; a feed entry adds one item per episode of the feed. A feed
		 * that can't be fetched or read is skipped.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = PlaylistLoader.LoadState.RUNNING;
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				final AudioItem.StreamType type = AudioItem.StreamType.parse(i < types.length ? types[i] : null);
				if (type == AudioItem.StreamType.FEED) {
					hasFeeds = true;
					try {
						readFeed(files[i]);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					}
				} else {
					items.add(new AudioItem(i < titles.length ? titles[i] : null,
							i < descriptions.length ? descriptions[i] : null, files[i], type));
				}
			}
			state = PlaylistLoader.LoadState.DONE;
			return this;
		}

		/**
		 * Null when cancelled, or when feeds were to be expanded and gave no item.
		 */
		public Playlist build() {
			if (isCancelled() || (hasFeeds && items.isEmpty())) {
				return null;
			}
			final Playlist p = new Playlist();
			p.id = id != null ? id : storageKey;
			p.title = title;
			p.author = author;
			p.description = description;
			p.image = image;
			p.info = info;
			p.createMode = createMode;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.ownerClassName = ownerClassName;
			p.items.addAll(items);
			p.currentIndex = items.isEmpty() ? -1 : 0;
			return p;
		}

		/**
		 * May be called from the main thread; aborts a feed being fetched.
		 */
		public void cancel() {
			cancelled = true;
			final HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoadState.RUNNING;
		}

		private void readFeed(String address) throws IOException, XmlPullParserException {
			final HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
			connection = c;
			try {
				c.setConnectTimeout(15000);
				c.setReadTimeout(15000);
				c.setInstanceFollowRedirects(true);
				final InputStream in = c.getInputStream();
				try {
					final XmlPullParser parser = Xml.newPullParser();
					// Prefixed names such as itunes:author are matched as written.
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					parser.setInput(in, null);
					readFeed(parser);
				} finally {
					in.close();
				}
			} finally {
				connection = null;
				c.disconnect();
			}
		}

		/**
		 * RSS 2.0: the channel's header fills the header fields still empty, each item with an
		 * enclosure becomes a remote file.
		 */
		private void readFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
			String channelChild = null;
			AudioItem entry = null;
			int event;
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT && !isCancelled()) {
				final String name = parser.getName();
				if (event == XmlPullParser.START_TAG && parser.getDepth() == 3) {
					channelChild = name;
					if ("item".equals(name)) {
						entry = new AudioItem(null, null, null, AudioItem.StreamType.FILE);
					} else if ("itunes:image".equals(name)) {
						if (image == null) image = parser.getAttributeValue(null, "href");
					} else if ("title".equals(name)) {
						final String text = parser.nextText();
						if (title == null) title = text;
					} else if ("itunes:author".equals(name)) {
						final String text = parser.nextText();
						if (author == null) author = text;
					} else if ("description".equals(name)) {
						final String text = parser.nextText();
						if (description == null) description = text;
					} else if ("link".equals(name)) {
						final String text = parser.nextText();
						if (info == null) info = text;
					}
				} else if (event == XmlPullParser.START_TAG && parser.getDepth() == 4) {
					if ("item".equals(channelChild)) {
						if ("title".equals(name)) {
							entry.title = parser.nextText();
						} else if ("description".equals(name)) {
							entry.description = parser.nextText();
						} else if ("enclosure".equals(name)) {
							entry.url = parser.getAttributeValue(null, "url");
						}
					} else if ("image".equals(channelChild) && "url".equals(name)) {
						final String text = parser.nextText();
						if (image == null) image = text;
					}
				} else if (event == XmlPullParser.END_TAG && parser.getDepth() == 3) {
					if ("item".equals(name) && entry != null && !TextUtils.isEmpty(entry.url)) {
						items.add(entry);
					}
					channelChild = null;
					entry = null;
				}
			}
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files. One instance per load or
	 * save; a load may be cancelled from the main thread through loadState.
	 */
	public static class PlaylistLoader {

		public enum LoadState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		public volatile LoadState loadState = LoadState.PENDING;

		/**
		 * When the file was saved.
		 */
		public long timestampMillis;

		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist p) {
			playlist = p;
		}

		/**
		 * Reads the file and its save time. A missing file throws FileNotFoundException; a file
		 * that is no playlist leaves the loader FAILED.
		 */
		public void readHeader(Context c, String filename) throws IOException {
			if (loadState == LoadState.CANCELLED) {
				return;
			}
			loadState = LoadState.RUNNING;
			final String text;
			final InputStream in = c.openFileInput(filename);
			try {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					bytes.write(buffer, 0, n);
				}
				text = bytes.toString("UTF-8");
			} finally {
				in.close();
			}
			if (loadState == LoadState.CANCELLED) {
				return;
			}
			try {
				json = new JSONObject(text);
				timestampMillis = json.has("timestamp") ? json.getLong("timestamp")
						: c.getFileStreamPath(filename).lastModified();
			} catch (JSONException e) {
				loadState = LoadState.FAILED;
			}
		}

		public Playlist readPlaylist(Context c) throws IOException {
			try {
				final Playlist p = new Playlist();
				p.id = getString(json, "id");
				p.title = getString(json, "title");
				p.author = getString(json, "author");
				p.description = getString(json, "description");
				p.image = getString(json, "image");
				p.info = getString(json, "info");
				p.audioFolder = getString(json, "audioFolder");
				p.ownerClassName = getString(json, "ownerClassName");
				if (!json.isNull("createMode")) p.createMode = PlaylistCreateMode.valueOf(json.getString("createMode"));
				if (!json.isNull("shuffleMode")) p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				if (!json.isNull("repeatMode")) p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				final JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					final JSONObject o = items.getJSONObject(i);
					final AudioItem item = new AudioItem(getString(o, "title"), getString(o, "description"),
							getString(o, "url"), AudioItem.StreamType.valueOf(o.getString("streamType")));
					item.artist = getString(o, "artist");
					item.album = getString(o, "album");
					item.year = getString(o, "year");
					p.items.add(item);
				}
				final int index = json.optInt("currentIndex", -1);
				p.currentIndex = p.isValidIndex(index) ? index : (p.items.isEmpty() ? -1 : 0);
				loadState = LoadState.DONE;
				return p;
			} catch (JSONException e) {
				loadState = LoadState.FAILED;
				throw new IOException(e);
			} catch (IllegalArgumentException e) {
				loadState = LoadState.FAILED;
				throw new IOException(e);
			}
		}

		public void saveFile(Context c, String filename) throws IOException {
			loadState = LoadState.RUNNING;
			final JSONObject o = new JSONObject();
			try {
				o.put("timestamp", System.currentTimeMillis());
				o.put("id", playlist.id);
				o.put("title", playlist.title);
				o.put("author", playlist.author);
				o.put("description", playlist.description);
				o.put("image", playlist.image);
				o.put("info", playlist.info);
				o.put("audioFolder", playlist.audioFolder);
				o.put("ownerClassName", playlist.ownerClassName);
				o.put("createMode", nameOf(playlist.createMode));
				o.put("shuffleMode", nameOf(playlist.shuffleMode));
				o.put("repeatMode", nameOf(playlist.repeatMode));
				o.put("currentIndex", playlist.currentIndex);
				final JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					final JSONObject i = new JSONObject();
					i.put("title", item.title);
					i.put("description", item.description);
					i.put("url", item.url);
					i.put("artist", item.artist);
					i.put("album", item.album);
					i.put("year", item.year);
					i.put("streamType", item.streamType.name());
					items.put(i);
				}
				o.put("items", items);
			} catch (JSONException e) {
				loadState = LoadState.FAILED;
				throw new IOException(e);
			}
			final OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(o.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			loadState = LoadState.DONE;
		}

		public boolean isCancelled() {
			return loadState == LoadState.CANCELLED;
		}

		public boolean isFailed() {
			return loadState == LoadState.FAILED;
		}

		public boolean isRunning() {
			return loadState == LoadState.RUNNING;
		}

		public boolean isPending() {
			return loadState == LoadState.PENDING;
		}

		private static String getString(JSONObject o, String key) {
			return o.isNull(key) ? null : o.optString(key);
		}

		private static String nameOf(Enum<?> e) {
			return e != null ? e.name() : null;
		}
	}
}
