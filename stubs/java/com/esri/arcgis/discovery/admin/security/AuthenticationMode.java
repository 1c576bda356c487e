// Stand-in for the GIS server's authentication modes.
package com.esri.arcgis.discovery.admin.security;

public enum AuthenticationMode {
  ARCGIS_TOKEN, ARCGIS_PORTAL_TOKEN
}
