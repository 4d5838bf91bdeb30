/*
 * Opens HTTP connections with manual redirect handling and streams response bodies to files.
 * openConnection returns a connected HttpURLConnection whose status is below 300, or a 3xx without
 * a Location header. A caller can check that same connection with hasUnacceptableContentType and
 * then pass it to download, which reads it to the end and disconnects it. download reports each
 * chunk to a DownloadCallback that can stop it.
 */
package com.mivorio.dev710560.app762733;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers for FileDownloader.
 */
public final class HttpUtils {
    /**
     * Up to five redirects are followed. A redirect received on the sixth request throws.
     */
    private static final int MAX_REDIRECTS = 5;

    private HttpUtils() {
    }

    public interface DownloadCallback {
        /**
         * Called after each chunk; returning true stops the download.
         */
        boolean onProgress(long totalBytes);

        void onBytesWritten(long newBytes);
    }

    /**
     * Opens and connects an HTTP(S) connection, following redirects by hand so that hops between
     * http and https work. Never returns null; a status of 400 or more throws
     * FileNotFoundException("code message").
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> requestProperties, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL target = new URL(url);
        for (int redirects = 0; ; redirects++) {
            URLConnection c = target.openConnection();
            if (!(c instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP URL: " + target);
            }
            HttpURLConnection conn = (HttpURLConnection) c;
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            // Turned off so that each 3xx response reaches the loop, which resolves Location
            // itself.
            conn.setInstanceFollowRedirects(false);
            if (accept != null) {
                conn.setRequestProperty("Accept", accept);
            }
            if (requestProperties != null) {
                // Extra headers are set after Accept, so a map entry named Accept replaces it.
                for (Map.Entry<String, String> e : requestProperties.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            conn.connect();
            int code = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            // A 3xx without Location is not treated as a redirect and falls through to be returned
            // as it is.
            if (code >= 300 && code < 400 && location != null) {
                conn.disconnect();
                // The limit is checked after disconnecting, so the connection that was refused is
                // already closed.
                if (redirects >= MAX_REDIRECTS) {
                    throw new IOException("Too many redirects: " + url);
                }
                // A relative Location, such as a bare path, is resolved against the current
                // target's scheme and host.
                target = new URL(target, location);
                continue;
            }
            if (code >= 400) {
                // The message is read before disconnecting. The exception text then looks like
                // "404 Not Found".
                String message = conn.getResponseMessage();
                conn.disconnect();
                throw new FileNotFoundException(code + " " + message);
            }
            return conn;
        }
    }

    /**
     * True when the response's content type, without parameters, is one of unacceptable.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection conn, Collection<String> unacceptable) {
        String type = conn.getContentType();
        if (type == null) {
            return false;
        }
        // Parameters are cut off, so "audio/mpeg; charset=x" compares as "audio/mpeg".
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        type = type.trim().toLowerCase(Locale.US);
        for (String u : unacceptable) {
            // The comparison ignores case, so entries in the list match whatever case they are
            // written in.
            if (type.equalsIgnoreCase(u)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the response body into file. A download stopped by the callback or ended by an
     * exception leaves no partial file.
     */
    public static void download(HttpURLConnection conn, File file, DownloadCallback cb) throws IOException {
        // This is -1 when the server sends no length, and that value goes unchanged to every
        // onProgress call.
        long contentLength = conn.getContentLength();
        InputStream in = null;
        OutputStream out = null;
        boolean complete = false;
        try {
            in = conn.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            boolean stopped = false;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                // Receives the chunk size, up to 8192 bytes. Only the callback can sum these
                // chunks, because onProgress sees just the total length.
                cb.onBytesWritten(n);
                if (cb.onProgress(contentLength)) {
                    stopped = true;
                    break;
                }
            }
            // Closing inside try lets a failure while flushing throw, which leaves complete false
            // so the file is deleted.
            out.close();
            // A stop from the callback also leaves complete false.
            complete = !stopped;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // the connection is dropped below
                }
            }
            if (out != null) {
                try {
                    // After a normal close, this second close has no effect on a FileOutputStream.
                    out.close();
                } catch (IOException e) {
                    // the file is deleted below when incomplete
                }
            }
            // The connection is disconnected in every case. The file is kept only when the end of
            // the stream was reached and the close succeeded.
            conn.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
