// Stand-in for the GIS server's service engines: answers a service request. With no operation it
// returns the stored resource at the path; with an operation, a JSON answer computed from the
// request (the operation, the resource path and the parameters received), as JSON, as GeoJSON or
// as a KMZ file, by the format asked for.
package com.esri.client;

import com.esri.client.ags.AGSInput;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Engine {

  private Engine() {
  }

  public static AGSResponse handle(ServiceClient client, String resourcePath, String operation, JSONObject params, AGSInput input) {
    String path = resourcePath == null ? "" : resourcePath.replaceAll("^/+|/+$", "");
    if (operation == null || operation.isEmpty()) {
      JSONObject resource = client.getResource(path);
      return AGSResponse.json(resource != null ? resource : error(404, "Resource not found: " + path));
    }
    JSONObject answer = new JSONObject();
    answer.put("operation", operation);
    answer.put("resourcePath", path);
    answer.put("params", params == null ? new JSONObject() : params);
    return format(operation, answer, input);
  }

  /** The answer as the format asked for: JSON, GeoJSON or a KMZ file. */
  public static AGSResponse format(String operation, Object answer, AGSInput input) {
    String format = input == null ? "" : String.valueOf(input.getFormat()).toLowerCase();
    if (format.equals("kmz")) {
      return kmz(operation, answer);
    }
    if (format.endsWith("geojson")) {
      JSONObject collection = new JSONObject().put("type", "FeatureCollection").put("features", new JSONArray()).put("properties", answer);
      String text = format.startsWith("p") ? collection.toString(2) : collection.toString();
      return AGSResponse.newInstance(text.getBytes(StandardCharsets.UTF_8), "{\"Content-Type\":\"application/geo+json\"}");
    }
    return AGSResponse.newInstance(answer.toString().getBytes(StandardCharsets.UTF_8), "{\"Content-Type\":\"application/json\"}");
  }

  /** The answer as a KMZ file: a KML document describing it, zipped as doc.kml. */
  private static AGSResponse kmz(String operation, Object answer) {
    String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>"
        + operation + "</name><description><![CDATA[" + answer.toString().replace("]]>", "]]]]><![CDATA[>")
        + "]]></description></Document></kml>";
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("doc.kml"));
      zip.write(kml.getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return AGSResponse.newInstance(bytes.toByteArray(), "{\"Content-Type\":\"application/vnd.google-earth.kmz\"}");
  }

  public static JSONObject error(int code, String message) {
    JSONObject error = new JSONObject();
    error.put("code", code);
    error.put("message", message);
    error.put("details", new JSONArray());
    return new JSONObject().put("error", error);
  }
}
