// Stand-in for the REST framework's output formats; each constant knows its f= name.
package com.esri.rf;

public enum RFormat {
  HTML("html"), JSON("json"), PBF("pbf"), GEOJSON("geojson"), PGEOJSON("pgeojson"), KMZ("kmz"),
  IMAGE("image"), JSAPI("jsapi"), LAYER("lyr"), HELP("help"), SITEMAP("sitemap"), GEOSITEMAP("geositemap");

  private final String name;

  RFormat(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }

  /** The format for an f= value ("pjson" is JSON written indented), or null when unknown. */
  public static RFormat fromName(String f) {
    if ("pjson".equalsIgnoreCase(f)) {
      return JSON;
    }
    for (RFormat format : values()) {
      if (format.name.equalsIgnoreCase(f)) {
        return format;
      }
    }
    return null;
  }
}
