package com.esri.client.app;

import org.apache.catalina.startup.Tomcat;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/** Starts the server once (on a free port, over the sample site) and sends it HTTP requests. */
public abstract class ServerTest {
  private static Tomcat tomcat;
  protected static final HttpClient HTTP = HttpClient.newHttpClient();

  protected static synchronized String base() throws Exception {
    if (tomcat == null) {
      tomcat = RestServlet.start(0);
    }
    return "http://localhost:" + tomcat.getConnector().getLocalPort() + "/arcgis/rest/services";
  }

  /** GET of a path below /arcgis/rest/services (with its query string). */
  protected static HttpResponse<String> get(String path) throws Exception {
    return HTTP.send(HttpRequest.newBuilder(URI.create(base() + path)).build(), HttpResponse.BodyHandlers.ofString());
  }

  protected static HttpResponse<byte[]> getBytes(String path) throws Exception {
    return HTTP.send(HttpRequest.newBuilder(URI.create(base() + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  /** Form POST of alternating names and values to a path below /arcgis/rest/services. */
  protected static HttpResponse<String> post(String path, String... namesAndValues) throws Exception {
    StringBuilder form = new StringBuilder();
    for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
      form.append(form.length() == 0 ? "" : "&").append(namesAndValues[i]).append('=')
          .append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
    }
    HttpRequest request = HttpRequest.newBuilder(URI.create(base() + path))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
    return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
  }
}
