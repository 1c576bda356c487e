// Stand-in for the GIS server's logger factory: a logger of the given name that writes to the
// server log (server.log) of the log folder.
package com.esri.arcgis.discovery.logging;

import java.io.File;

public class LoggerFactory {

  public static Logger getLogger(String name, String logHomeDir, String etcDir, String statsDir) {
    return new Logger(name, new File(logHomeDir, "server.log"));
  }
}
