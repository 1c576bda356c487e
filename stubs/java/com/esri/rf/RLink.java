// Stand-in for the REST framework's view link: a named URL shown on an HTML page.
package com.esri.rf;

public class RLink {
  private final String name;
  private final String url;

  public RLink(String name, String url) {
    this.name = name;
    this.url = url;
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }
}
