// Stand-in for the GIS server's site manager: its services, data items and object store setting
// come from the site folder.
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.client.Site;

public class SiteManager {
  private static final SiteManager INSTANCE = new SiteManager();

  public static SiteManager getInstance() {
    return INSTANCE;
  }

  public ServiceManager getServiceManager() {
    return new ServiceManager();
  }

  public DataspaceManager getDataspaceManager() {
    return new DataspaceManager();
  }

  public boolean isCloudNativeObjectStoreUsed() {
    return Site.settings().optBoolean("cloudNativeObjectStore");
  }
}
