// Stand-in for the GIS server's install folders: its configuration is the site folder; its logs
// and statistics go under the run folder (target/run).
package com.esri.arcgis.discovery.util;

import com.esri.client.Site;

import java.io.File;

public class PathFinder {

  public static String getDefaultLogHomeDir() {
    return new File(Site.runDir(), "logs").getPath();
  }

  public static String getEtcDir(boolean create) {
    return Site.dir().getPath();
  }

  public static String getDefaultStatsDir() {
    return new File(Site.runDir(), "statistics").getPath();
  }
}
