// Stand-in for the GIS server's path helpers.
package com.esri.arcgis.discovery.util;

public class PathUtil {

  /** Whether the path has a ".." segment, which could lead out of the folder it is put in. */
  public static boolean containsRelativePath(String path) {
    return path != null && path.replace('\\', '/').matches("(.*/)?\\.\\.(/.*)?");
  }
}
