// Stand-in for the GIS server's cache file access: only its storage types, the providers of the
// stores a cache can be in (every one is served from a folder of the site here).
package com.esri.arcgis.discovery.cache;

public class CacheRandomAccessFile {

  public enum CacheRandomAccessFileType {
    FILE, AMAZON, AZURE;

    /** The type of a provider name, ignoring case. */
    public static CacheRandomAccessFileType fromString(String name) {
      for (CacheRandomAccessFileType type : values()) {
        if (type.name().equalsIgnoreCase(name)) {
          return type;
        }
      }
      throw new IllegalArgumentException("Unknown storage type " + name);
    }
  }
}
