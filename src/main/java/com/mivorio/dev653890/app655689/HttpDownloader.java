package com.mivorio.dev653890.app655689;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches an address over HTTP GET into a file, reporting progress to a listener that can cancel.
 */
final class HttpDownloader {
  interface DownloadProgressListener {
    /** Bytes between two progress reports. */
    int getBufferSize();

    void setTotalBytes(long totalBytes);

    /** Returns true when the download is cancelled. */
    boolean publishProgress(long progressBytes);
  }

  private HttpDownloader() {
  }

  /**
   * A failed request, an answer other than 200 or a refused content type throws IOException. A
   * cancelled or failed download leaves no file behind.
   */
  static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
      DownloadProgressListener listener) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
    boolean opened = false;
    boolean complete = false;
    try {
      if (acceptHeader != null) {
        connection.setRequestProperty("Accept", acceptHeader);
      }
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
      }
      String contentType = connection.getContentType();
      if (contentType != null && unacceptableMimeTypes != null) {
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        if (unacceptableMimeTypes.contains(mimeType)) {
          throw new IOException("Refused content type " + mimeType + ": " + fromUri);
        }
      }
      listener.setTotalBytes(connection.getContentLength());
      long done = 0;
      long reported = 0;
      byte[] buffer = new byte[8192];
      opened = true;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
        for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
          out.write(buffer, 0, count);
          done += count;
          if (done - reported >= listener.getBufferSize()) {
            reported = done;
            if (listener.publishProgress(done)) return;
          }
        }
      }
      complete = reported == done || !listener.publishProgress(done);
    } finally {
      connection.disconnect();
      if (opened && !complete) {
        toFile.delete();
      }
    }
  }
}
