// Stand-in for the client library's service answer: the body the engine returned and its
// response properties (Content-Type and other headers).
package com.esri.client;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AGSResponse {
  private final byte[] body;
  private final JSONObject properties;

  private AGSResponse(byte[] body, JSONObject properties) {
    this.body = body;
    this.properties = properties;
  }

  public static AGSResponse newInstance(byte[] body, String responseProperties) {
    JSONObject props = responseProperties == null || responseProperties.isEmpty() ? new JSONObject() : new JSONObject(responseProperties);
    return new AGSResponse(body, props);
  }

  public static AGSResponse json(JSONObject json) {
    return newInstance(json.toString().getBytes(StandardCharsets.UTF_8), "{\"Content-Type\":\"application/json\"}");
  }

  public byte[] getResponse() {
    return body;
  }

  public JSONObject getResponseProperties() {
    return properties;
  }

  public String getContentType() {
    return properties.optString("Content-Type", null);
  }

  /** The body as a JSON object, or null when it is not one. */
  public JSONObject toResponseJson() {
    String text = text();
    return text.startsWith("{") ? new JSONObject(text) : null;
  }

  public JSONArray toResponseJSONArray() {
    String text = text();
    return text.startsWith("[") ? new JSONArray(text) : null;
  }

  private String text() {
    return body == null ? "" : new String(body, StandardCharsets.UTF_8).trim();
  }

  public boolean isErrorResponse() {
    JSONObject json = isStreamResponse() ? null : toResponseJson();
    return json != null && json.has("error");
  }

  /** Whether the body is a stream of length-delimited frames rather than one document. */
  public boolean isStreamResponse() {
    return properties.optBoolean("stream");
  }

  public InputStream getInputStream() {
    return new ByteArrayInputStream(body == null ? new byte[0] : body);
  }
}
