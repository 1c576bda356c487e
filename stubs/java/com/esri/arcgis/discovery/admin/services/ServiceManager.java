// Stand-in for the GIS server's service manager: a service's status is the "status" property of
// its file in the site folder (STARTED when it names none). A FeatureServer that is not hosted
// ("sds") is a capability of its MapServer, not a service of its own.
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.client.Site;
import com.esri.client.util.ClientUtil;

import org.json.JSONObject;

import java.io.File;

public class ServiceManager {

  public Status getServiceStatus(String folder, String serviceName, String serviceType) throws AdminException {
    File file = Site.serviceFile(ClientUtil.getFullyQualifiedServiceName(folder, serviceName), serviceType);
    if (file == null || "FeatureServer".equalsIgnoreCase(serviceType)
        && !Site.read(file).optJSONObject("properties", new JSONObject()).optBoolean("sds")) {
      throw new AdminException("Service '" + serviceName + "." + serviceType + "' not found");
    }
    JSONObject properties = Site.read(file).optJSONObject("properties", new JSONObject());
    String state = properties.optString("status", "STARTED");
    return new Status(state, state);
  }
}
