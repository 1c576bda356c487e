// Stand-in for the GIS server's string helpers.
package com.esri.arcgis.discovery.util;

public class StringUtil {
  public static final int LOWER = 1;
  public static final int UPPER = 2;

  /** The string trimmed and in the case asked for; null stays null. */
  public static String normalize(String s, int mode) {
    if (s == null) {
      return null;
    }
    return mode == LOWER ? s.trim().toLowerCase() : s.trim().toUpperCase();
  }

  public static boolean isEmpty(String s) {
    return s == null || s.trim().isEmpty();
  }

  /** "export_format" and "export format" become "exportFormat". */
  public static String camelize(String s) {
    StringBuilder sb = new StringBuilder();
    boolean upper = false;
    for (char c : s.toCharArray()) {
      if (c == '_' || c == ' ' || c == '-') {
        upper = sb.length() > 0;
      } else {
        sb.append(upper ? Character.toUpperCase(c) : sb.length() == 0 ? Character.toLowerCase(c) : c);
        upper = false;
      }
    }
    return sb.toString();
  }
}
