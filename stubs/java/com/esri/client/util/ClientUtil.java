// Stand-in for the client library's static helpers: service names, MIME types and a small cache.
package com.esri.client.util;

import org.json.JSONArray;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class ClientUtil {
  private static final Map<String, Object> CACHE = new ConcurrentHashMap<String, Object>();

  public static boolean isEmptyString(String s) {
    return s == null || s.isEmpty();
  }

  public static boolean isEmptyJSONArray(JSONArray array) {
    return array == null || array.length() == 0;
  }

  /** "name" for the root folder, else "folder/name". */
  public static String getFullyQualifiedServiceName(String folder, String service) {
    return isEmptyString(folder) ? service : folder + "/" + service;
  }

  /** [folder, name]; the folder is "" for a service of the root folder. */
  public static String[] splitServiceName(String qualifiedName) {
    int slash = qualifiedName.lastIndexOf('/');
    return slash < 0 ? new String[] {"", qualifiedName} : new String[] {qualifiedName.substring(0, slash), qualifiedName.substring(slash + 1)};
  }

  /** The service's own name, without its folder. */
  public static String getTrueServiceName(String qualifiedName) {
    return splitServiceName(qualifiedName)[1];
  }

  /** The MIME type of an image format name such as png32 or jpgpng. */
  public static String getImageMimeType(String format) {
    String f = format == null ? "" : format.toLowerCase();
    if (f.startsWith("png") || f.equals("jpgpng")) {
      return "image/png";
    }
    if (f.startsWith("jp")) {
      return "image/jpeg";
    }
    if (f.equals("gif") || f.equals("bmp")) {
      return "image/" + f;
    }
    if (f.startsWith("tif")) {
      return "image/tiff";
    }
    return "application/octet-stream";
  }

  /** The value cached under the key, loaded and kept on first use; null when loading fails. */
  public static Object passThruCache(String key, Callable<?> loader) {
    Object value = CACHE.get(key);
    if (value == null) {
      try {
        value = loader.call();
      } catch (Exception e) {
        return null;
      }
      if (value != null) {
        CACHE.put(key, value);
      }
    }
    return value;
  }
}
