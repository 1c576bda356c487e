package com.esri.client.app.metadata;

import com.esri.client.Site;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The XSLT stylesheets of the metadata transforms, read from the client property
 * metadata-transform-mappings: entries "format=path" or "format:output=path" separated by ';',
 * each path relative to the site folder. "filter" names the pass every document goes through.
 */
public class MetadataTransformerConfig {
  private final Map<String, File> stylesheets = new HashMap<String, File>();

  public MetadataTransformerConfig(String mappings) {
    if (mappings == null) {
      return;
    }
    for (String entry : mappings.split(";")) {
      String[] keyAndPath = entry.split("=", 2);
      if (keyAndPath.length == 2) {
        stylesheets.put(keyAndPath[0].trim().toLowerCase(), new File(Site.dir(), keyAndPath[1].trim()));
      }
    }
  }

  /** The stylesheet for a format, or for a format rendered as an output; null when none. */
  public File getStylesheet(String format, String output) {
    String key = output == null ? format : format + ":" + output;
    return key == null ? null : stylesheets.get(key.toLowerCase());
  }
}
