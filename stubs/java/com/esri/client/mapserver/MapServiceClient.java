// Stand-in for the client library's map service client: a MapServer of the site folder.
package com.esri.client.mapserver;

import com.esri.client.ServiceClient;

import org.json.JSONObject;

public class MapServiceClient extends ServiceClient {

  public MapServiceClient(String serviceName) {
    super(serviceName, "MapServer");
  }

  public JSONObject mapServiceResource() {
    return resource();
  }

  /** The stored layer resource (layers/&lt;id&gt;), or null. */
  public JSONObject getLayer(long layerId) {
    return getResource("layers/" + layerId);
  }

  public String getLayerName(long layerId) {
    JSONObject layer = getLayer(layerId);
    return layer == null ? null : layer.optString("name", null);
  }
}
