package com.mivorio.dev653890.app655689;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page: the SHOUTCAST "7.html" line
 * "current,status,peak,max,unique,bitrate,song title" on the stream's host and port.
 * A page that does not hold that line counts as a failure.
 */
public class StreamInfoTask extends MetadataTask<String> {

    public StreamInfoTask(ItemCallback callback) {
        super(callback);
    }

    @Override
    void read(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
        // SHOUTCAST sends the stream itself, not the status page, to clients other than browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try {
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
        String[] fields = Html.fromHtml(page.toString("UTF-8")).toString().trim().split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("not a status line");
        }
        info = new StreamInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields[6].trim();
    }
}
