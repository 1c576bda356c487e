// Stand-in for the knowledge graph server's stream helpers: length-delimited frames (a varint
// length, then the bytes) and gzip.
package com.esri.kgs.core.util;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public final class CoreUtils {

  private CoreUtils() {
  }

  public static void writeDelimited(byte[] bytes, OutputStream os) throws IOException {
    CodedOutputStream out = CodedOutputStream.newInstance(os);
    out.writeUInt32NoTag(bytes.length);
    out.writeRawBytes(bytes);
    out.flush();
  }

  /** The next frame, or null at the end of the stream. */
  public static byte[] parseDelimitedBytes(InputStream is) throws IOException {
    int first = is.read();
    if (first == -1) {
      return null;
    }
    int length = CodedInputStream.readRawVarint32(first, is);
    byte[] bytes = is.readNBytes(length);
    if (bytes.length < length) {
      throw new EOFException("Truncated frame");
    }
    return bytes;
  }

  public static byte[] compress(byte[] data) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
      gzip.write(data);
    }
    return bytes.toByteArray();
  }
}
