// Stand-in for the client library's service client: the base of every client, one service of the
// site folder. Resources and properties come from the service's file; requests go to the engine.
package com.esri.client;

import com.esri.client.ags.AGSInput;
import com.esri.rf.HttpException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

public class ServiceClient {
  protected final String serviceName;
  protected final String serviceType;
  protected final File file;
  protected final JSONObject service;

  /** A client of the service; 404 when the site has no such service. */
  public ServiceClient(String serviceName, String serviceType) {
    this.serviceName = serviceName;
    this.serviceType = serviceType;
    this.file = Site.serviceFile(serviceName, serviceType);
    this.service = file == null ? null : Site.read(file);
    if (service == null) {
      throw new HttpException(404, "Service " + serviceName + "/" + serviceType + " not found");
    }
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getServiceType() {
    return serviceType;
  }

  /** A copy of the service's root resource. */
  public JSONObject resource() {
    return new JSONObject(service.optJSONObject("resource", new JSONObject()).toString());
  }

  /** A copy of a stored resource of the service by path ("" is the root); null when there is none. */
  public JSONObject getResource(String path) {
    String p = path == null ? "" : path.replaceAll("^/+|/+$", "");
    if (p.isEmpty()) {
      return resource();
    }
    JSONObject r = service.optJSONObject("resources", new JSONObject()).optJSONObject(p);
    return r == null ? null : new JSONObject(r.toString());
  }

  public JSONObject properties() {
    return service.optJSONObject("properties", new JSONObject());
  }

  public String getServiceETag() {
    return Long.toHexString(file.lastModified()) + Integer.toHexString(service.toString().hashCode());
  }

  public Integer getServiceMaxAge() {
    return properties().has("maxAge") ? properties().optInt("maxAge") : null;
  }

  public boolean isCachingDisabled() {
    return properties().optBoolean("cachingDisabled");
  }

  public JSONArray getSupportedExtensionNames() {
    return properties().optJSONArray("extensions");
  }

  public boolean supportsExtension(String name) {
    JSONArray extensions = getSupportedExtensionNames();
    for (int i = 0; extensions != null && i < extensions.length(); i++) {
      if (name.equalsIgnoreCase(extensions.optString(i))) {
        return true;
      }
    }
    return false;
  }

  public String getPortalItemId() {
    return properties().optString("portalItemId", null);
  }

  public JSONObject getItemInfo() {
    return getResource("info/iteminfo");
  }

  public JSONObject getServiceConfig() {
    return properties().optJSONObject("serviceConfig", new JSONObject());
  }

  public AGSResponse handleRequest(String resourcePath, String operation, JSONObject params, AGSInput input) {
    return Engine.handle(this, resourcePath, operation, params, input);
  }
}
