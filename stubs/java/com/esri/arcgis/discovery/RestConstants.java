// Stand-in for the GIS server's REST constants: the HTTP method names.
package com.esri.arcgis.discovery;

public class RestConstants {

  public static class HTTPMethod {
    public static final String GET = "GET";
  }
}
