package com.esri.client.app.geoenrichment;

import com.esri.client.Site;

/**
 * Tells whether classic geoenrichment is installed (the site setting classicGeoEnrichmentInstalled):
 * then geoenrichment services are served as the BAServer extension of a map service.
 */
public class GeoEnrichmentVersionProvider {

  public static boolean isClassicGeoEnrichmentInstalled() {
    return Site.settings().optBoolean("classicGeoEnrichmentInstalled");
  }
}
