// Stand-in for the GIS server's log message type: a message with its code.
package com.esri.arcgis.discovery.logging;

public interface LogCode {
  int getCode();

  String getMessage();
}
