// Stand-in for the GIS server's admin error.
package com.esri.arcgis.discovery.admin;

public class AdminException extends Exception {
  public AdminException(String message) {
    super(message);
  }
}
