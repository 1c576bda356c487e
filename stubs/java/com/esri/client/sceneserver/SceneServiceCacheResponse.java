// Stand-in for the scene cache connector's answer: one stored record, its bytes, type and ETag.
package com.esri.client.sceneserver;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.InputStream;

public class SceneServiceCacheResponse implements Closeable {
  private final byte[] bytes;
  private final String contentType;
  private final InputStream stream;

  public SceneServiceCacheResponse(byte[] bytes, String contentType) {
    this.bytes = bytes;
    this.contentType = contentType;
    this.stream = new ByteArrayInputStream(bytes);
  }

  /** The record's stream; the same one on every call. */
  public InputStream asInputStream() {
    return stream;
  }

  public long getContentLength() {
    return bytes.length;
  }

  public String getETag() {
    return DigestUtils.md5Hex(bytes);
  }

  public String getContentType() {
    return contentType;
  }

  @Override
  public void close() {
  }
}
