// Stand-in for the GIS server's file helpers.
package com.esri.arcgis.discovery.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {

  /** The stream's text (UTF-8); the stream is closed. */
  public static String convertStreamToString(InputStream in) throws IOException {
    try (InputStream stream = in) {
      return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  public static InputStream readFileAsStream(String path) throws IOException {
    return new FileInputStream(path);
  }
}
