// Stand-in for a tile or object read from a cache store: the stream of a file of the store's
// folder, with the metadata a store keeps for it: length, time, and the type and encoding, here
// read from the file's first bytes (gzip; JSON, or an image type, or binary).
package com.esri.arcgis.discovery.cache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

public class Tile extends FilterInputStream {
  private final String contentType;
  private final String contentEncoding;
  private final long contentLength;
  private final long lastModified;

  public Tile(File file) throws IOException {
    super(new FileInputStream(file));
    contentLength = file.length();
    lastModified = file.lastModified();
    try (InputStream head = new BufferedInputStream(new FileInputStream(file))) {
      head.mark(2);
      boolean gzip = head.read() == 0x1f && head.read() == 0x8b;
      head.reset();
      InputStream body = gzip ? new BufferedInputStream(new GZIPInputStream(head)) : head;
      body.mark(1);
      int first = body.read();
      body.reset();
      contentEncoding = gzip ? "gzip" : null;
      contentType = first == '{' || first == '[' ? "application/json"
          : Objects.requireNonNullElse(URLConnection.guessContentTypeFromStream(body), "application/octet-stream");
    }
  }

  public String getContentType() {
    return contentType;
  }

  public String getContentEncoding() {
    return contentEncoding;
  }

  public String getContentDisposition() {
    return null;
  }

  public long getContentLength() {
    return contentLength;
  }

  public long getLastModifiedDateTime() {
    return lastModified;
  }
}
