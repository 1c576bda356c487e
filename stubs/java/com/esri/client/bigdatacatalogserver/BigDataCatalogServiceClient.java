// Stand-in for the client library's big data catalog service client: a BigDataCatalogServer of
// the site folder. Its datasets are the stored resources "datasets/<path>".
package com.esri.client.bigdatacatalogserver;

import com.esri.client.ServiceClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.TreeSet;

public class BigDataCatalogServiceClient extends ServiceClient {
  private final String path;

  /** A client of the dataset at the path tokens (the service root when there are none). */
  public BigDataCatalogServiceClient(String serviceName, List<String> tokens) {
    super(serviceName, "BigDataCatalogServer");
    this.path = String.join("/", tokens);
  }

  /** The dataset at the path (the service root for no path); null when there is none. */
  @Override
  public JSONObject resource() {
    return path.isEmpty() ? super.resource() : getResource("datasets/" + path);
  }

  /** The manifest of the datasets at and below the path, each with its path. */
  public JSONObject manifest() {
    JSONArray datasets = new JSONArray();
    JSONObject resources = service.optJSONObject("resources", new JSONObject());
    for (String key : new TreeSet<String>(resources.keySet())) {
      String p = key.startsWith("datasets/") ? key.substring(9) : null;
      if (p != null && (path.isEmpty() || p.equals(path) || p.startsWith(path + "/"))) {
        datasets.put(new JSONObject(resources.getJSONObject(key).toString()).put("path", p));
      }
    }
    return new JSONObject().put("datasets", datasets);
  }

  public JSONObject serviceConfig() {
    return getServiceConfig();
  }

  public JSONObject itemInfo() {
    return getItemInfo();
  }
}
