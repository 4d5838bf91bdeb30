package com.mivorio.dev710560.app762733;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the statistics of a Shoutcast stream from its server's /7.html page.
 */
public final class TrackLoader extends TrackInfoTask<String, TrackInfoResult> {
    /** Body missing, fewer than seven fields, or a number that does not parse. */
    private static final int ERROR_BAD_HTML = -1;
    /** Malformed url, network failure or timeout. */
    private static final int ERROR_NETWORK = -2;
    /** HTTP status other than 200, or an answer that is not text/html. */
    private static final int ERROR_NOT_HTML = -3;

    private static final int TIMEOUT = 10000;
    private static final int MAX_LENGTH = 4096;

    public interface ResultListener {
        void onResult(TrackInfoResult result);

        void onError(String url, int code);
    }

    private ResultListener listener;
    private String url;
    private int code;

    public TrackLoader(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected final TrackInfoResult doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL u = new URL(url);
            // v1 servers send the audio stream instead of the page to agents that are not browsers.
            connection = (HttpURLConnection) new URL(u.getProtocol(), u.getHost(), u.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            String contentType = connection.getContentType();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || contentType == null
                    || !contentType.toLowerCase(Locale.US).startsWith("text/html")) {
                code = ERROR_NOT_HTML;
                return null;
            }
            return parse(read(connection.getInputStream()));
        } catch (IOException e) {
            // Also a malformed url (MalformedURLException) or a timeout.
            code = ERROR_NETWORK;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        try {
            byte[] buffer = new byte[MAX_LENGTH];
            int length = 0;
            int n;
            while (length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) != -1) {
                length += n;
            }
            return new String(buffer, 0, length, "ISO-8859-1");
        } finally {
            in.close();
        }
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    private TrackInfoResult parse(String html) {
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = start < 0 ? -1 : lower.indexOf("</body>", start);
        if (end < 0) {
            code = ERROR_BAD_HTML;
            return null;
        }
        // The song title is the last field and may itself hold commas.
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            code = ERROR_BAD_HTML;
            return null;
        }
        try {
            return new TrackInfoResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            code = ERROR_BAD_HTML;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(TrackInfoResult result) {
        if (isCancelled() || listener == null) {
            return;
        }
        if (result != null) {
            listener.onResult(result);
        } else {
            // The url, not the page, is reported: the screens keep it as lastBadHtml and compare it with item urls.
            listener.onError(url, code);
            listener.onResult(TrackInfoResult.empty());
        }
    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }
}
