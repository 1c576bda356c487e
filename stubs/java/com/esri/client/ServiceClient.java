// Stand-in for the client library's service client: the base of every client, one service of the
// site folder. Resources and properties come from the service's file; requests go to the engine.
package com.esri.client;

import com.esri.client.ags.AGSInput;
import com.esri.rf.HttpException;
import com.esri.rf.util.RUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.TreeSet;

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

  /** The service's serviceConfig, a relative outputDir resolved against the run folder. */
  public JSONObject getServiceConfig() {
    JSONObject config = new JSONObject(properties().optJSONObject("serviceConfig", new JSONObject()).toString());
    if (config.has("outputDir") && !new File(config.getString("outputDir")).isAbsolute()) {
      config.put("outputDir", new File(Site.runDir(), config.getString("outputDir")).getPath());
    }
    return config;
  }

  /** The service's tile cache: the site folder's cacheDirectory of its properties; null when it has none. */
  public File getCacheDirectory() {
    String dir = properties().optString("cacheDirectory", null);
    return dir == null ? null : new File(Site.dir(), dir);
  }

  /** The layers and tables the service lists, each with its full stored resource (layers/&lt;id&gt;). */
  public JSONObject allLayers() {
    JSONObject all = new JSONObject();
    for (String kind : new String[] {"layers", "tables"}) {
      JSONArray list = new JSONArray();
      for (Object entry : resource().optJSONArray(kind, new JSONArray())) {
        JSONObject layer = getResource("layers/" + ((JSONObject) entry).optLong("id"));
        list.put(layer != null ? layer : entry);
      }
      all.put(kind, list);
    }
    return all;
  }

  /**
   * The HTML popup of a stored feature (layers/&lt;id&gt;/&lt;fid&gt;): its attributes as an HTML table;
   * a 404 answer when the feature is not stored or its layer has no HTML popups.
   */
  public JSONObject htmlPopup(String layerId, String featureId) {
    JSONObject layer = getResource("layers/" + layerId);
    JSONObject feature = getResource("layers/" + layerId + "/" + featureId);
    String type = layer == null ? "esriServerHTMLPopupTypeNone" : layer.optString("htmlPopupType", "esriServerHTMLPopupTypeNone");
    if (feature == null || type.equals("esriServerHTMLPopupTypeNone")) {
      return Engine.error(404, "HTML popup not found");
    }
    JSONObject attributes = feature.optJSONObject("feature", new JSONObject()).optJSONObject("attributes", new JSONObject());
    StringBuilder html = new StringBuilder("<table>");
    for (String name : new TreeSet<String>(attributes.keySet())) {
      html.append("<tr><th>").append(RUtil.encodeHtml(name)).append("</th><td>")
          .append(RUtil.encodeHtml(String.valueOf(attributes.get(name)))).append("</td></tr>");
    }
    return new JSONObject().put("htmlPopupType", type).put("content", html.append("</table>").toString());
  }

  public AGSResponse handleRequest(String resourcePath, String operation, JSONObject params, AGSInput input) {
    return Engine.handle(this, resourcePath, operation, params, input);
  }
}
