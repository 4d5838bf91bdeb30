/*
 * Runs a background service that keeps an in-memory audio cache map and answers the AudioCache
 * interface by passing each call to that map. It hands the long-running work to other services by
 * intent: FileDownloader fetches files, and AudioCacheSaver and AudioCacheLoader write and read
 * the map. Three inner receivers pick up those services' result broadcasts, update the map, and
 * send matching AudioCache broadcasts to the rest of the app. The fields loadedFile, savingFile,
 * loadingFile and pendingFile are shared with the receivers. They let switchCache save the current
 * cache file first and load the next one only after that save ends. onCreate installs the map
 * listener and registers the receivers, and onDestroy undoes both after starting a final save.
 */
package com.mivorio.dev710560.app762733;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev710560.app762733.CacheItem.CacheItemState;
import com.mivorio.dev710560.app762733.FileDeleteTask.FileDeleteListener;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {

  /**
   * Name of the cache file whose contents are now in cache. It is empty until a LOADED broadcast
   * for loadingFile is accepted, and switchCache uses it to decide between loading directly and
   * saving first.
   */
  private String loadedFile = "";
  /**
   * Name handed to the running saver. saveCache skips a repeat request for the same name, and the
   * saver receiver acts only on broadcasts carrying this name. It is reset to "" when the save
   * finishes, is cancelled or fails.
   */
  private String savingFile;
  /**
   * Name handed to the running loader, with the same rules as savingFile: it blocks repeat loads
   * of that name and filters loader broadcasts. It is reset to "" on LOADED, CANCELLED or ERROR.
   */
  private String loadingFile;
  /**
   * File that switchCache wants loaded once the save of loadedFile ends; "" means no switch is
   * waiting.
   */
  private String pendingFile = "";
  private boolean saving;
  private boolean loading;

  /**
   * Starts as a fresh map, is replaced by the deserialized map on each accepted LOADED broadcast,
   * and is set to null in onDestroy. That null is why the delegating methods below check it and
   * return neutral defaults.
   */
  private AudioCache cache = new AudioCacheMap();
  /**
   * Outside listener. Each item change reaches it after the STATUS_CHANGE broadcast has been sent.
   */
  private AudioCache.Listener listener;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;

  /**
   * Like the other delegating getters, returns an empty value rather than failing once onDestroy
   * has cleared the cache.
   */
  @Override
  public final CacheItem getItem(String key) {
    return cache != null ? cache.getItem(key) : CacheItem.empty();
  }

  @Override
  public final String getCurrentKey() {
    return cache != null ? cache.getCurrentKey() : "";
  }

  @Override
  public final void setListener(AudioCache.Listener listener) {
    this.listener = listener;
  }

  /**
   * The put methods silently drop writes while cache is null.
   */
  @Override
  public final void putInt(String key, int value) {
    if (cache != null) {
      cache.putInt(key, value);
    }
  }

  @Override
  public final void putIntWithType(String key, int value, CacheItemState type) {
    if (cache != null) {
      cache.putIntWithType(key, value, type);
    }
  }

  @Override
  public final void putItem(String key, CacheItemState type) {
    if (cache != null) {
      cache.putItem(key, type);
    }
  }

  @Override
  public final void putString(String key, String value) {
    if (cache != null) {
      cache.putString(key, value);
    }
  }

  @Override
  public final void putBoolean(String key, boolean value) {
    if (cache != null) {
      cache.putBoolean(key, value);
    }
  }

  private final Handler handler = new Handler();

  /**
   * Returns true when it either reports an existing file or starts a download. It returns false
   * for a null or empty URI, for a null cache, and when the cache preference is off and the cached
   * file cannot be reused.
   */
  public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay) {
    if (cache != null && fromUri != null && fromUri.length() > 0) {
      if (!overwrite && cache.isDownloaded(fromUri)) {
        final String toPath = cache.getStringValue(fromUri);
        File file = new File(toPath);
        // If the stored path no longer exists on disk, control falls through to a new download,
        // just as if overwrite were set.
        if (file.exists()) {
          // This cache hit starts no service: the item becomes READY and callers get
          // ALREADY_IN_CACHE with the stored path and the autoplay flag.
          cache.putItem(fromUri, CacheItemState.READY);
          Intent intent = new Intent();
          intent.setAction("com.mivorio.dev710560.app762733.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", fromUri);
          intent.putExtra("com.mivorio.dev710560.app762733.extra.TO_PATH", toPath);
          intent.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", autoplay);
          sendBroadcast(intent);
          return true;
        }
      }
      if (CachePreferences.isCacheEnabled()) {
        cache.putItem(fromUri, CacheItemState.QUEUED);
        // The current key is used as a directory path and created on demand. The mkdirs result is
        // not checked, so a directory that already exists causes no problem.
        File dir = new File(cache.getCurrentKey());
        dir.mkdirs();
        // The alias is stored as the item's string value, then read back through getStringValue to
        // become the TO_PATH of the download.
        String alias = cache.getKeyAlias(fromUri);
        cache.putString(fromUri, alias);
        Intent download = new Intent(AudioCacheService.this, FileDownloader.class);
        download.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", fromUri);
        download.putExtra("com.mivorio.dev710560.app762733.extra.TO_PATH", cache.getStringValue(fromUri));
        download.putExtra("com.mivorio.dev710560.app762733.extra.ACCEPT_HEADER", "audio/*");
        download.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", autoplay);
        // The downloader always gets OVERWRITE false. The overwrite argument only decides whether
        // the cache-hit shortcut above is tried.
        download.putExtra("com.mivorio.dev710560.app762733.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        download.putStringArrayListExtra("com.mivorio.dev710560.app762733.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(download);
        return true;
      }
    }
    return false;

  }

  /**
   * Generic error broadcast with an empty FILE extra, used when no specific message is available.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev710560.app762733.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev710560.app762733.extra.FILE", "");
    sendBroadcast(intent);
  }

  /**
   * Sends the enum name of the status, for example "DOWNLOADING", as a string extra. The listener
   * installed on the cache calls this, so item changes reported by the map go out as STATUS_CHANGE
   * broadcasts.
   */
  final void broadcastStatus(String fileName, CacheItemState status) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev710560.app762733.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev710560.app762733.extra.STATUS", status.name());
    intent.putExtra("com.mivorio.dev710560.app762733.extra.FILE", fileName);
    sendBroadcast(intent);
  }

  @Override
  public final boolean hasItem(String fromUri) {
    return cache != null ? cache.hasItem(fromUri) : false;
  }

  @Override
  public final boolean isDownloaded(String fromUri) {
    return cache != null ? cache.isDownloaded(fromUri) : false;
  }

  @Override
  public final CacheItemState getItemType(String fromUri) {
    return cache != null ? cache.getItemType(fromUri) : CacheItemState.NONE;
  }

  @Override
  public final String getStringValue(String fromUri) {
    return cache != null ? cache.getStringValue(fromUri) : "";
  }

  @Override
  public final String getFilePath(String fromUri) {
    return cache != null ? cache.getFilePath(fromUri) : "";
  }

  @Override
  public final String getKeyAlias(String fromUri) {
    return cache != null ? cache.getKeyAlias(fromUri) : "";
  }

  /**
   * Serializes by passing the map itself as an extra to AudioCacheSaver, so cache must be an
   * AudioCacheMap for the cast to succeed. A request for the name already being saved is ignored
   * until the saver receiver clears savingFile.
   */
  private void saveCache(String filename) {
    if (filename != null && filename.length() > 0 && cache != null) {
      if (!filename.equals(savingFile)) {
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.mivorio.dev710560.app762733.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.mivorio.dev710560.app762733.extra.FILENAME", filename);
        saving = true;
        savingFile = filename;
        startService(intent);
      }
    }
  }

  /**
   * Uses the same duplicate guard as saveCache, keyed on loadingFile. If the file being loaded is
   * the pending one, pendingFile is cleared so the saver receiver will not start it a second time.
   */
  final void loadCache(String filename) {
    if (filename != null && filename.length() > 0 && cache != null) {
      if (!filename.equals(loadingFile)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev710560.app762733.extra.FILENAME", filename);
        loading = true;
        loadingFile = filename;
        startService(intent);
        if (filename.equals(pendingFile)) {
          pendingFile = "";
        }
      }
    }
  }

  /**
   * filename must be non-null because length() is called on it. Example: with loadedFile "a.dat",
   * switchCache("b.dat") sets pendingFile to "b.dat" and saves "a.dat". When that save reports
   * SAVED, CANCELLED or ERROR, the saver receiver loads "b.dat". Calling it again with "a.dat"
   * instead drops the waiting switch.
   */
  public final void switchCache(String filename) {
    if (filename.length() > 0) {
      if (loadedFile == null || loadedFile.length() == 0) {
        loadCache(filename);
      } else if (!filename.equals(loadedFile)) {
        // save the current cache first; the pending one is loaded once saving finishes
        pendingFile = filename;
        saveCache(loadedFile);
      } else {
        pendingFile = "";
      }
    }
  }

  /**
   * Only an item in DOWNLOADING state gets a CANCEL intent sent to FileDownloader, and QUEUED and
   * every other state are left as they are. The item becomes CANCELLED later, when the
   * downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
   */
  public final void cancelDownload(String fromUri) {
    if (cache != null && fromUri != null && fromUri.length() > 0) {
      CacheItemState itemType = cache.getItemType(fromUri);
      if (itemType != CacheItemState.QUEUED) {
        if (itemType == CacheItemState.DOWNLOADING) {
          Intent intent = new Intent("com.mivorio.dev710560.app762733.FileDownloader.action.CANCEL", null,
              getApplicationContext(), FileDownloader.class);
          intent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", fromUri);
          startService(intent);
        }
      }
    }
  }

  /**
   * Returns true once isDownloaded reports true, even when no path is stored or the background
   * delete later fails. A failure is reported only through the ERROR broadcast.
   */
  public final boolean deleteCachedFile(final String fromUri) {
    if (cache != null && fromUri != null && fromUri.length() > 0
        && CachePreferences.isCacheEnabled()) {
      if (cache.isDownloaded(fromUri)) {
        final String path = cache.getStringValue(fromUri);
        if (path != null && path.length() > 0) {
          File file = new File(path);
          // A file on disk is deleted off the calling thread by FileDeleteTask. The result arrives
          // in onFinished, which updates the item and reports DELETED or ERROR.
          if (file.exists()) {
            new FileDeleteTask(new FileDeleteListener() {
              @Override
              public void onFinished(boolean success) {
                // The task can finish after onDestroy has cleared the cache, so the result is then
                // dropped.
                if (cache == null) return;
                if (success) {
                  // Clears the flag that the DOWNLOADED handler sets to true, and returns the item
                  // to READY so it can be downloaded again.
                  cache.putBoolean(fromUri, false);
                  cache.putItem(fromUri, CacheItemState.READY);
                  Intent intent = new Intent();
                  intent.setAction("com.mivorio.dev710560.app762733.AudioCache.broadcast.DELETED");
                  intent.addCategory(Intent.CATEGORY_DEFAULT);
                  intent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", fromUri);
                  intent.putExtra("com.mivorio.dev710560.app762733.extra.TO_PATH", path);
                  sendBroadcast(intent);
                } else {
                  // The failure message is formatted with the file path, while the FILE extra
                  // carries the source URI.
                  String message = getString(R.string.unable_to_delete_file, path);
                  Intent intent = new Intent();
                  intent.setAction("com.mivorio.dev710560.app762733.AudioCache.broadcast.ERROR");
                  intent.addCategory(Intent.CATEGORY_DEFAULT);
                  intent.putExtra("com.mivorio.dev710560.app762733.extra.ERROR_MESSAGE", message);
                  intent.putExtra("com.mivorio.dev710560.app762733.extra.FILE", fromUri);
                  sendBroadcast(intent);
                }
              }
            }).execute(path);
          } else {
            // The file is already gone, so the entry is reset at once without any broadcast.
            cache.putBoolean(fromUri, false);
            cache.putItem(fromUri, CacheItemState.READY);
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Shared by the loader and saver receivers when a file operation reports cancellation.
   */
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev710560.app762733.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev710560.app762733.extra.FILENAME", filename);
    sendBroadcast(intent);
  }

  /**
   * Turns FileDownloader broadcasts into item state changes and AudioCache broadcasts. A URI for
   * which hasItem is false is ignored in every branch. cache is used here without a null check,
   * and onDestroy unregisters this receiver before clearing it.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev710560.app762733.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          boolean exists = cache.hasItem(fromUri);
          if (exists) {
            String toPath = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.TO_PATH");
            // The item moves from QUEUED to DOWNLOADING, which is the state cancelDownload
            // requires before it will send a cancel.
            cache.putItem(fromUri, CacheItemState.DOWNLOADING);
            Intent msg = new Intent();
            msg.setAction("com.mivorio.dev710560.app762733.AudioCache.broadcast.DOWNLOADING");
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            msg.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", fromUri);
            msg.putExtra("com.mivorio.dev710560.app762733.extra.TO_PATH", toPath);
            sendBroadcast(msg);
          }
        }
      }
      // This test starts a new if rather than continuing the one above, and a DOWNLOADING action
      // matches none of the branches in this chain.
      if ("com.mivorio.dev710560.app762733.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          boolean exists = cache.hasItem(fromUri);
          if (exists) {
            String toPath = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.TO_PATH");
            // Sets the flag that deleteCachedFile later clears, then the state. The autoplay value
            // from the original request is passed through to listeners.
            cache.putBoolean(fromUri, true);
            cache.putItem(fromUri, CacheItemState.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", false);
            Intent msg = new Intent();
            msg.setAction("com.mivorio.dev710560.app762733.AudioCache.broadcast.DOWNLOADED");
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            msg.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", fromUri);
            msg.putExtra("com.mivorio.dev710560.app762733.extra.TO_PATH", toPath);
            msg.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", autoplay);
            sendBroadcast(msg);
          }
        }
      } else if ("com.mivorio.dev710560.app762733.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String sourceFile = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.FROM_URI");
        if (sourceFile != null && sourceFile.length() > 0) {
          boolean exists = cache.hasItem(sourceFile);
          if (exists) {
            cache.putItem(sourceFile, CacheItemState.CANCELLED);
          }
        }
      } else if ("com.mivorio.dev710560.app762733.FileDownloader.broadcast.ERROR".equals(action)) {
        String sourceFile = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.FROM_URI");
        if (sourceFile != null && sourceFile.length() > 0) {
          boolean exists = cache.hasItem(sourceFile);
          if (exists) {
            cache.putItem(sourceFile, CacheItemState.ERROR);
            String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
              Intent msg = new Intent();
              msg.setAction("com.mivorio.dev710560.app762733.AudioCache.broadcast.ERROR");
              msg.addCategory(Intent.CATEGORY_DEFAULT);
              // The downloader's message travels in the FILE extra of this broadcast. If no
              // message is present, the generic broadcastError is used instead.
              msg.putExtra("com.mivorio.dev710560.app762733.extra.FILE", errorMessage);
              sendBroadcast(msg);
            } else {
              broadcastError();
            }
          }
        }
      }
    }
  }

  /**
   * Accepts only broadcasts whose filename equals loadingFile, so results from an earlier or
   * different load request are ignored.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev710560.app762733.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.FILENAME");
        if (filename != null && filename.equals(loadingFile)) {
          loadedFile = filename;
          // Replaces the whole map with the deserialized one.
          cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev710560.app762733.extra.AUDIO_CACHE");
          if (filename.equals(pendingFile)) {
            pendingFile = "";
          }
          // The new map gets the same forwarding listener that onCreate installs, so status
          // broadcasts and the outside listener carry on for the loaded cache.
          cache.setListener(new AudioCache.Listener() {
            @Override
            public void onItemChanged(String key, CacheItemState type) {
              broadcastStatus(key, type);
              if (listener != null) listener.onItemChanged(key, type);
            }
          });
          Intent msg = new Intent();
          msg.setAction("com.mivorio.dev710560.app762733.AudioCache.broadcast.LOADED");
          msg.addCategory(Intent.CATEGORY_DEFAULT);
          msg.putExtra("com.mivorio.dev710560.app762733.extra.FILENAME", filename);
          sendBroadcast(msg);
          // The loading state is cleared only after LOADED is sent, so a loadCache for the same
          // name stays blocked until then.
          loading = false;
          loadingFile = "";
        }
      } else if ("com.mivorio.dev710560.app762733.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.FILENAME");
        if (filename != null && filename.equals(loadingFile)) {
          broadcastCancelled(filename);
          loading = false;
          loadingFile = "";
        }
      } else if ("com.mivorio.dev710560.app762733.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.FILENAME");
        if (filename != null && filename.equals(loadingFile)) {
          broadcastError();
          loading = false;
          loadingFile = "";
        }
      }
    }
  }

  /**
   * All three outcomes clear the saving state and then start any pending load. This means a failed
   * or cancelled save still lets a switchCache request finish.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev710560.app762733.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          Intent msg = new Intent();
          msg.setAction("com.mivorio.dev710560.app762733.AudioCache.broadcast.SAVED");
          msg.addCategory(Intent.CATEGORY_DEFAULT);
          msg.putExtra("com.mivorio.dev710560.app762733.extra.FILENAME", filename);
          sendBroadcast(msg);
          saving = false;
          savingFile = "";
          // savingFile is cleared before loadCache runs. loadCache clears pendingFile itself, and
          // the next line clears it again.
          if (pendingFile != null && pendingFile.length() > 0) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      } else if ("com.mivorio.dev710560.app762733.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastCancelled(filename);
          saving = false;
          savingFile = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      } else if ("com.mivorio.dev710560.app762733.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastError();
          saving = false;
          savingFile = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding hands clients this service as an AudioCache through ServiceBinder.
    return new ServiceBinder<AudioCache>(this);
  }

  /**
   * Context.RECEIVER_NOT_EXPORTED exists from API 33, and with it these receivers get only
   * broadcasts sent from within the app. Older versions use the two-argument overload.
   */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= 33) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  @Override
  public void onCreate() {
    // Keeps a map that already exists unless it is null or the EMPTY sentinel.
    if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
    cache.setListener(new AudioCache.Listener() {
      @Override
      public void onItemChanged(String key, CacheItemState type) {
        broadcastStatus(key, type);
        if (listener != null) listener.onItemChanged(key, type);
      }
    });
    // Each receiver is created and registered only once, and the null checks stop a second
    // registration. Registering the saver and loader receivers also resets their busy state, so
    // old names cannot block new requests.
    if (downloaderReceiver == null) {
      IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev710560.app762733.FileDownloader.broadcast.DOWNLOADED");
      receiverFilter.addAction("com.mivorio.dev710560.app762733.FileDownloader.broadcast.DOWNLOADING");
      receiverFilter.addAction("com.mivorio.dev710560.app762733.FileDownloader.broadcast.CANCELLED");
      receiverFilter.addAction("com.mivorio.dev710560.app762733.FileDownloader.broadcast.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        registerAppReceiver(downloaderReceiver, receiverFilter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev710560.app762733.AudioCacheSaver.broadcast.SAVED");
      receiverFilter.addAction("com.mivorio.dev710560.app762733.AudioCacheSaver.broadcast.CANCELLED");
      receiverFilter.addAction("com.mivorio.dev710560.app762733.AudioCacheSaver.broadcast.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        registerAppReceiver(saverReceiver, receiverFilter);
        saving = false;
        savingFile = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev710560.app762733.AudioCacheLoader.broadcast.LOADED");
      receiverFilter.addAction("com.mivorio.dev710560.app762733.AudioCacheLoader.broadcast.CANCELLED");
      receiverFilter.addAction("com.mivorio.dev710560.app762733.AudioCacheLoader.broadcast.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        registerAppReceiver(loaderReceiver, receiverFilter);
        loading = false;
        loadingFile = "";
      }
    }
  }

  /**
   * Receivers are unregistered first so that late broadcasts cannot touch the cache while it is
   * being torn down. The save must come before cache is set to null: saveCache checks cache and
   * puts the map into its intent, and it skips the save if loadedFile is empty.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saving = false;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      loadingFile = "";
    }
    saveCache(loadedFile);
    if (cache != null) cache.setListener(null);
    cache = null;
  }


  /**
   * Returning true asks the system to call onRebind when clients bind again.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  /**
   * The intent and its action must be non-null, because equals is called on the action. START and
   * SET_ITEM only start the service. SAVE_CACHE and LOAD_CACHE fall back to the default file name
   * when FILENAME is missing or empty. START_NOT_STICKY means the system does not recreate the
   * service after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    final String action = intent.getAction();
    if (action.equals("com.mivorio.dev710560.app762733.AudioCache.action.START")) {
    } else if (action.equals("com.mivorio.dev710560.app762733.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        filename = "com.mivorio.dev710560.app762733_cache.dat";
      }
      saveCache(filename);
    } else if (action.equals("com.mivorio.dev710560.app762733.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        filename = "com.mivorio.dev710560.app762733_cache.dat";
      }
      loadCache(filename);
    } else if (action.equals("com.mivorio.dev710560.app762733.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.mivorio.dev710560.app762733.AudioCache.action.DOWNLOAD")) {
      download(intent.getStringExtra("com.mivorio.dev710560.app762733.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev710560.app762733.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", false));
    } else if (action.equals("com.mivorio.dev710560.app762733.AudioCache.action.DELETE")) {
      deleteCachedFile(intent.getStringExtra("com.mivorio.dev710560.app762733.extra.FROM_URI"));
    }
    return Service.START_NOT_STICKY;
  }
}
