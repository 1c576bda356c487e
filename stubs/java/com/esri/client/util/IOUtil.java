// Stand-in for the client library's stream helpers.
package com.esri.client.util;

import java.io.IOException;
import java.io.InputStream;

public class IOUtil {

  /** Every byte of the stream, which is closed. */
  public static byte[] readFromStream(InputStream in) throws IOException {
    try (InputStream input = in) {
      return input.readAllBytes();
    }
  }
}
