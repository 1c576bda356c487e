// Stand-in for the GIS server's log levels.
package com.esri.arcgis.discovery.logging;

public enum Level {
  DEBUG, INFO, WARNING
}
