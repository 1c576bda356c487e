// Stand-in for the GIS server's general helpers.
package com.esri.arcgis.discovery.util;

public final class Utils {

  private Utils() {
  }

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.isEmpty();
  }
}
