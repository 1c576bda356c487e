package com.esri.client.app.templates;

import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import jakarta.servlet.ServletException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/** What the two templates share: the format check, error answers and the HTML view. */
final class TemplateSupport {

  private TemplateSupport() {
  }

  static void checkFormat(RRequest rreq, RFormat[] formats) {
    for (RFormat format : formats) {
      if (rreq.getFormat() == format) {
        return;
      }
    }
    throw new HttpException(400, "Invalid format");
  }

  /** The HttpException for an {"error":{...}} answer of the service. */
  static HttpException toException(JSONObject response, String defaultMessage) {
    JSONObject error = response.optJSONObject("error", new JSONObject());
    int code = error.optInt("code", 500);
    HttpException e = new HttpException(code >= 400 && code < 600 ? code : 500, error.optString("message", defaultMessage));
    JSONArray details = error.optJSONArray("details");
    for (int i = 0; details != null && i < details.length(); i++) {
      e.getDetails().add(details.optString(i));
    }
    return e;
  }

  /** Sets the attributes and renders the view; without a view the resource is written as JSON. */
  static void forward(RRequest rreq, RView view, Map<String, Object> attributes, JSONObject response)
      throws ServletException, IOException {
    if (view == null) {
      rreq.jsonObjectResponse(response);
      return;
    }
    if (attributes != null) {
      for (Map.Entry<String, Object> e : attributes.entrySet()) {
        rreq.set(e.getKey(), e.getValue());
      }
    }
    rreq.forward(view);
  }
}
