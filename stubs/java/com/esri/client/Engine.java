// Stand-in for the GIS server's service engines: answers a service request. With no operation it
// returns the stored resource at the path; with an operation, a JSON answer computed from the
// request (the operation, the resource path and the parameters received).
package com.esri.client;

import com.esri.client.ags.AGSInput;

import org.json.JSONArray;
import org.json.JSONObject;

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
    return AGSResponse.json(answer);
  }

  public static JSONObject error(int code, String message) {
    JSONObject error = new JSONObject();
    error.put("code", code);
    error.put("message", message);
    error.put("details", new JSONArray());
    return new JSONObject().put("error", error);
  }
}
