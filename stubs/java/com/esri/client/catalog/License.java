// Stand-in for the GIS server's licence: answers the most restricted level.
package com.esri.client.catalog;

public class License {

  public static boolean isLicenseBasicLevel() {
    return true;
  }
}
