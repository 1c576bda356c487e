// Stand-in for the REST framework's static helpers: strings, URLs, ETags, maps and the logger.
package com.esri.rf.util;

import com.esri.rf.RRequest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.json.JSONArray;

import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class RUtil {
  private static final Logger LOGGER = Logger.getLogger("com.esri.rf");

  public static Logger logger() {
    return LOGGER;
  }

  public static boolean isEmptyString(String s) {
    return s == null || s.isEmpty();
  }

  public static String nonEmptyString(String s, String defaultValue) {
    return isEmptyString(s) ? defaultValue : s;
  }

  public static boolean bool(boolean value, boolean defaultValue) {
    return value;
  }

  /** A mutable map of alternating keys and values. */
  public static Map<String, Object> toMap(Object... keyValues) {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    for (int i = 0; i + 1 < keyValues.length; i += 2) {
      map.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
    }
    return map;
  }

  public static String joinStrings(List<String> strings, String separator) {
    return strings == null ? "" : String.join(separator, strings);
  }

  public static JSONArray csvToJsonArray(String csv) {
    JSONArray array = new JSONArray();
    if (!isEmptyString(csv)) {
      for (String value : csv.split(",")) {
        array.put(value.trim());
      }
    }
    return array;
  }

  public static boolean isValidJobId(String jobId) {
    return jobId != null && jobId.matches("[A-Za-z0-9_\\-]+");
  }

  public static String encodeUrl(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
  }

  public static String encodeHtml(String s) {
    if (s == null) {
      return "";
    }
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }

  /** scheme://host:port of the request. */
  public static String absoluteBaseUrl(RRequest rreq) {
    HttpServletRequest req = rreq.getRequest();
    return req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort();
  }

  public static String absoluteBaseUrl(RRequest rreq, boolean publicUrl) {
    return absoluteBaseUrl(rreq);
  }

  /** The REST root below the web context, e.g. /arcgis/rest. */
  public static String baseUrl(RRequest rreq) {
    return rreq.getRequest().getContextPath() + "/rest";
  }

  /** Whether the request is for the services root (no folder). */
  public static boolean isBaseURL(RRequest rreq) {
    return isEmptyString(rreq.getNamedToken("folderName"));
  }

  public static String getTokenFromRequest(RRequest rreq) {
    return rreq.param("token");
  }

  public static String getParamIgnoreCase(String name, HttpServletRequest req) {
    for (Enumeration<String> names = req.getParameterNames(); names.hasMoreElements();) {
      String candidate = names.nextElement();
      if (candidate.equalsIgnoreCase(name)) {
        return req.getParameter(candidate);
      }
    }
    return null;
  }

  public static String getHeaderIgnoreCase(String name, HttpServletRequest req) {
    return req.getHeader(name);
  }

  public static String getCSPValue() {
    return "default-src 'none'; style-src 'unsafe-inline'; img-src 'self' data:";
  }

  /** Lets the calling origin read the answer. */
  public static void processOriginHeader(HttpServletRequest req, HttpServletResponse resp) {
    String origin = req.getHeader("Origin");
    if (!isEmptyString(origin)) {
      resp.setHeader("Access-Control-Allow-Origin", origin);
    }
  }

  public static String guessContentTypeFromName(String name) {
    String n = name.toLowerCase();
    if (n.endsWith(".gz")) {
      n = n.substring(0, n.length() - 3);
    }
    if (n.endsWith(".json")) {
      return "application/json";
    }
    String type = URLConnection.guessContentTypeFromName(n);
    return type != null ? type : "application/octet-stream";
  }

  public static String getQuotedETag(String etag) {
    if (etag == null) {
      return null;
    }
    return etag.startsWith("\"") ? etag : "\"" + etag + "\"";
  }

  public static String getUnQuotedETag(String etag) {
    if (etag == null) {
      return null;
    }
    return etag.replaceAll("^\"|\"$", "");
  }

  public static void sleepWithoutException(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
