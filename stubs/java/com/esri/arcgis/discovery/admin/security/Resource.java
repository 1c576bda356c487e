// Stand-in for the GIS server's secured resource: a service, by folder, qualified name and type.
package com.esri.arcgis.discovery.admin.security;

public class Resource {
  public final String folder;
  public final String serviceName;
  public final String serviceType;

  public Resource(String folder, String serviceName, String serviceType) {
    this.folder = folder;
    this.serviceName = serviceName;
    this.serviceType = serviceType;
  }
}
