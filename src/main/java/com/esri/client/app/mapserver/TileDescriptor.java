package com.esri.client.app.mapserver;

import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Where a tile's bytes are and how to answer them: a file (its path, or an open bundle file with
 * the tile's start and length) or a stream, with the content type, encoding, disposition and the
 * last-modified time that gives the tile's ETag.
 */
public class TileDescriptor {
  private String tilePath;
  private RandomAccessFile tileBundle;
  private long tileStart;
  private long recordLength;
  private long tileLastModified;
  private String contentType;
  private String contentEncoding;
  private String contentDisposition;
  private InputStream inputStream;

  public String getTilePath() {
    return tilePath;
  }

  public TileDescriptor setTilePath(String tilePath) {
    this.tilePath = tilePath;
    return this;
  }

  public RandomAccessFile getTileBundle() {
    return tileBundle;
  }

  public TileDescriptor setTileStart(long tileStart) {
    this.tileStart = tileStart;
    return this;
  }

  public long getRecordLength() {
    return recordLength;
  }

  public TileDescriptor setRecordLength(long recordLength) {
    this.recordLength = recordLength;
    return this;
  }

  public long getTileLastModified() {
    return tileLastModified;
  }

  public TileDescriptor setTileLastModified(long tileLastModified) {
    this.tileLastModified = tileLastModified;
    return this;
  }

  public String getContentType() {
    return contentType;
  }

  public TileDescriptor setContentType(String contentType) {
    this.contentType = contentType;
    return this;
  }

  public String getContentEncoding() {
    return contentEncoding;
  }

  public TileDescriptor setContentEncoding(String contentEncoding) {
    this.contentEncoding = contentEncoding;
    return this;
  }

  public String getContentDisposition() {
    return contentDisposition;
  }

  public TileDescriptor setContentDisposition(String contentDisposition) {
    this.contentDisposition = contentDisposition;
    return this;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public TileDescriptor setInputStream(InputStream inputStream) {
    this.inputStream = inputStream;
    return this;
  }
}
