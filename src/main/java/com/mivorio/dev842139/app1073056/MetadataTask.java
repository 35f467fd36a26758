package com.mivorio.dev842139.app1073056;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's SHOUTcast v1 status page (scheme://host:port/7.html of the stream URL) and reads
 * the CSV in its body: currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 * (the song title may hold commas).
 * <p>
 * Callbacks run on the UI thread. On success only {@code onDownloadComplete(result)}. An unusable page first
 * gives {@code onDownloadStatus(text, code)}, then {@code onDownloadComplete(DownloadResult.empty())}:
 * <ul>
 * <li>-1: the page could not be fetched (bad URL, connection or read error, HTTP error status); text = the error;</li>
 * <li>-3: the page was fetched but its body holds no such CSV; text = the page.</li>
 * </ul>
 * Nothing is delivered after cancel.
 */
public class MetadataTask extends TrackInfoTask<String, DownloadResult> {
    static final int FETCH_FAILED = -1;
    static final int NO_CSV = -3;
    private static final int TIMEOUT_MS = 15000;
    /** Six counts, then the song title up to the next tag. */
    private static final Pattern CSV = Pattern.compile("(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),([^<]*)");

    /** Receives the outcome of a MetadataTask on the UI thread. */
    public interface DownloadCallback {
        void onDownloadComplete(DownloadResult result);

        /** An unusable page: code -1 (fetch failed, text = the error) or -3 (no CSV, text = the page). */
        void onDownloadStatus(String text, int code);
    }

    private final DownloadCallback callback;
    // Set in doInBackground, read in onPostExecute (AsyncTask makes the writes visible there).
    private String statusText;
    private int statusCode;

    public MetadataTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        String page;
        try {
            URL stream = new URL(uris[0]);
            URLConnection connection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A SHOUTcast v1 server sends the page only to a browser; other clients get the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                page = read(in);
            }
        } catch (IOException e) {
            return fail(String.valueOf(e), FETCH_FAILED);
        }
        Matcher csv = CSV.matcher(page);
        if (!csv.find()) {
            return fail(page, NO_CSV);
        }
        return new DownloadResult(Integer.parseInt(csv.group(1)), Integer.parseInt(csv.group(2)),
                Integer.parseInt(csv.group(3)), Integer.parseInt(csv.group(4)), Integer.parseInt(csv.group(5)),
                Integer.parseInt(csv.group(6)), Html.fromHtml(csv.group(7)).toString().trim());
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (statusText != null) {
            callback.onDownloadStatus(statusText, statusCode);
        }
        callback.onDownloadComplete(result);
    }

    private DownloadResult fail(String text, int code) {
        statusText = text;
        statusCode = code;
        return DownloadResult.empty();
    }

    private static String read(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        StringBuilder page = new StringBuilder();
        char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) != -1; ) {
            page.append(buffer, 0, n);
        }
        return page.toString();
    }
}
