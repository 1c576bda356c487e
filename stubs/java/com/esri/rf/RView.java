// Stand-in for the REST framework's view: the JSP that renders an HTML page, its title and links.
package com.esri.rf;

import java.util.ArrayList;
import java.util.List;

public class RView {
  private final String path;
  private final String title;
  private final boolean defaultJsonUrl;
  private final List<RLink> links = new ArrayList<RLink>();

  private RView(String path, String title, boolean defaultJsonUrl) {
    this.path = path;
    this.title = title;
    this.defaultJsonUrl = defaultJsonUrl;
  }

  public static RView newInstance(String path, String title) {
    return new RView(path, title, false);
  }

  /** A view whose page links to the same URL as pretty JSON. */
  public static RView newInstanceWithDefaultJsonUrl(String path, String title) {
    return new RView(path, title, true);
  }

  public void addLink(RLink link) {
    links.add(link);
  }

  public String getPath() {
    return path;
  }

  public String getTitle() {
    return title;
  }

  public boolean hasDefaultJsonUrl() {
    return defaultJsonUrl;
  }

  public List<RLink> getLinks() {
    return links;
  }
}
