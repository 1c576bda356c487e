// Stand-in for the knowledge graph server's general helpers.
package com.esri.kgs.util;

public final class Utils {

  private Utils() {
  }

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.isEmpty();
  }
}
