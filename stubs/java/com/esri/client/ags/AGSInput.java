// Stand-in for the client library's request input: what a service request carries beside its
// parameters (headers, the output format, the user, the request context URL).
package com.esri.client.ags;

import java.util.HashMap;
import java.util.Map;

public class AGSInput {
  private final Map<String, String> requestHeaders = new HashMap<String, String>();
  private final String format;
  private final String user;
  private String requestContextUrl;

  public AGSInput(String format, String user, String requestContextUrl) {
    this.format = format;
    this.user = user;
    this.requestContextUrl = requestContextUrl;
  }

  public Map<String, String> getRequestHeaders() {
    return requestHeaders;
  }

  public String getFormat() {
    return format;
  }

  public String getUser() {
    return user;
  }

  public String getRequestContextUrl() {
    return requestContextUrl;
  }

  public void updateRequestContextUrl(String requestContextUrl) {
    this.requestContextUrl = requestContextUrl;
  }
}
