/*
 * Downloads a URL to a local file on the IntentService worker thread and reports each stage as
 * broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. onHandleIntent reads the
 * request extras and passes them to downloadFile. downloadFile resolves the target file, holds a
 * Wi-Fi lock and streams the body through HttpUtils, using a ProgressListener as the callback.
 * Cancellation comes in through onStartCommand or onDestroy, which run off the worker thread. They
 * set the service flag and the current listener's flag, and the listener hands its flag back to
 * HttpUtils from every onProgress call. Because those threads share fromUri and both flags, the
 * fields are volatile.
 */
package com.mivorio.dev710560.app762733;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    private volatile String fromUri;
    private volatile boolean cancelled;
    ProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(String fromUrl, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean redownload) {
        // onHandleIntent already rejects missing extras, so this guard matters only for other
        // callers; null means nothing was saved.
        if (fromUrl == null || toPath == null) return null;

        File file = new File(toPath);
        // When the target is a directory, the name is guessed from the URL (a URL ending in
        // /song.mp3 gives song.mp3). This exception is not an IOException, so the catch below does
        // not turn it into an ERROR broadcast.
        if (file.isDirectory()) {
            String localName = URLUtil.guessFileName(fromUrl, null, null);
            if (localName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, localName);
        }

        // Download only if file doesn't exist or "redownload" is true.
        if (redownload || !file.exists()) {
            // When redownload is false and the file exists, no request is made and the existing
            // file is returned, then reported as DOWNLOADED.
            WifiManager.WifiLock wifiLock = null;
            try {
                WifiManager wifiMgr = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

                if (wifiLock != null) {
                    // The lock is not reference-counted, so the single release in finally frees it
                    // however it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If acquiring the lock is unsupported, the error is logged and the
                        // download goes ahead without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException uoe) {
                        uoe.printStackTrace();
                    }
                }

                // Broadcast downloading
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.mivorio.dev710560.app762733.FileDownloader.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", fromUrl);
                downloadingIntent.putExtra("com.mivorio.dev710560.app762733.extra.TO_PATH", file.getAbsolutePath());
                sendBroadcast(downloadingIntent);

                // The listener is stored in a field so cancel paths can flag it, and it is created
                // per download, so bytesDone starts at zero.
                listener = new ProgressListener(fromUrl);

                HttpUtils.DownloadCallback callback = listener;
                // Timeouts of 30 s and 60 s are passed to HttpUtils.
                HttpURLConnection conn = HttpUtils.openConnection(fromUrl, acceptHeader, null, 30000, 60000);
                if (conn != null) {
                    if (unacceptableMimeTypes != null) {
                        if (HttpUtils.hasUnacceptableContentType(conn, unacceptableMimeTypes)) {
                            conn.disconnect();
                            // FileNotFoundException is an IOException, so this lands in the catch
                            // below, which broadcasts ERROR with this message and returns null.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                    }
                    HttpUtils.download(conn, file, callback);
                }
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUrl, e.getMessage());
                return null;
            } finally {
                // The lock is released on success and failure alike.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return file;
    }

    private void broadcastCancelled(String fromUrl) {
        Intent iresult = new Intent();
        iresult.setAction("com.mivorio.dev710560.app762733.FileDownloader.broadcast.CANCELLED");
        iresult.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", fromUrl);
        iresult.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(iresult);
    }

    private void broadcastError(String fromUrl, String message) {
        Intent iresult = new Intent();
        iresult.setAction("com.mivorio.dev710560.app762733.FileDownloader.broadcast.ERROR");
        iresult.addCategory(Intent.CATEGORY_DEFAULT);
        iresult.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", fromUrl);
        iresult.putExtra("com.mivorio.dev710560.app762733.extra.ERROR_MESSAGE", message);
        sendBroadcast(iresult);
    }

    @Override
    public void onDestroy() {
        // Flags the running download so the worker thread reports CANCELLED instead of DOWNLOADED.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has already acted on CANCEL intents, but the base class still queues them
        // here. They return so they never start a download.
        if ("com.mivorio.dev710560.app762733.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.FROM_URI");
        String toUri = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev710560.app762733.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the OVERWRITE extra, an existing file is downloaded again.
        boolean redownload = intent.getBooleanExtra("com.mivorio.dev710560.app762733.extra.OVERWRITE", true);

        if (fromUri == null || toUri == null) {
            // Noooo we got ourselves here an intent without params. I'm outta here!
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File toFile = downloadFile(fromUri, toUri, acceptHeader, unacceptableMimeTypes, redownload);
        // The cancel flag is checked first, so a stopped download reports CANCELLED even when a
        // file was returned. A null file without cancellation has already broadcast ERROR inside
        // downloadFile.
        if (cancelled) {
            broadcastCancelled(fromUri);
        } else if (toFile != null) {
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", false);

            // Broadcast download completion and send results
            Intent iresult = new Intent();
            iresult.setAction("com.mivorio.dev710560.app762733.FileDownloader.broadcast.DOWNLOADED");
            iresult.addCategory(Intent.CATEGORY_DEFAULT);
            iresult.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", fromUri);
            iresult.putExtra("com.mivorio.dev710560.app762733.extra.TO_PATH", toFile.getAbsolutePath());
            iresult.putExtra("com.mivorio.dev710560.app762733.extra.AUTOPLAY", autoplay);
            sendBroadcast(iresult);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intercept the cancel start and prevent re-downloading the file
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev710560.app762733.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.FROM_URI");
                // A CANCEL with no URI stops whatever is running. A non-empty URI stops only a
                // matching download: cancelling A while A runs stops it, cancelling B leaves A
                // going, and an empty URI is ignored.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri))) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    broadcastCancelled(fromUri);
                    stopSelf();
                }
            }
        }
        // The intent is still passed to the base class, which queues it for onHandleIntent, where
        // CANCEL returns at once.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Counts written bytes and turns each progress call into a PROGRESS broadcast.
     */
    private final class ProgressListener implements HttpUtils.DownloadCallback {
        private long bytesDone;
        private String fromUri;

        volatile boolean cancelled;

        ProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long totalBytes) {
            if (!cancelled) {
                Intent iprogress = new Intent();
                iprogress.setAction("com.mivorio.dev710560.app762733.FileDownloader.broadcast.PROGRESS");
                iprogress.addCategory(Intent.CATEGORY_DEFAULT);
                iprogress.putExtra("com.mivorio.dev710560.app762733.extra.FROM_URI", fromUri);
                iprogress.putExtra("com.mivorio.dev710560.app762733.extra.PROGRESS_BYTES", bytesDone);
                iprogress.putExtra("com.mivorio.dev710560.app762733.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.sendBroadcast(iprogress);
            }
            // Returns the cancel flag to HttpUtils on every call, whether or not a broadcast was
            // sent.
            return cancelled;
        }

        @Override
        public final void onBytesWritten(long newBytes) {
            // Running total sent as PROGRESS_BYTES: writes of 4096 and 2048 bytes report 6144.
            bytesDone += newBytes;
        }
    }
}
