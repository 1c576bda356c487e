// Stand-in for the REST framework's breadcrumb: one step of the path shown on an HTML page.
package com.esri.rf;

public class Breadcrumb {
  private String url;
  private String name;

  public Breadcrumb(String url, String name) {
    this.url = url;
    this.name = name;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
