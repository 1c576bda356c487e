// Stand-in for the client library's relational catalog service client: a service of the site
// folder whose type name the site's serviceTypes give. Its entities are the stored "entities"
// resource; entities/<id>[/fields|/relatedEntities] are read from it.
package com.esri.client.relationalcatalogserver;

import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.client.AGSResponse;
import com.esri.client.Engine;
import com.esri.client.ServiceClient;
import com.esri.client.ags.AGSInput;

import org.json.JSONObject;

import java.util.List;

public class RelationalCatalogServiceClient extends ServiceClient {
  private final List<String> tokens;

  public RelationalCatalogServiceClient(String serviceName, List<String> tokens) {
    super(serviceName, TypeManager.getTypeManager().getServiceTypeByCLSID("esriFakeProgID.RelationalCatalogServer"));
    this.tokens = tokens;
  }

  /** The service description, or the stored resource at the path tokens outside entities; null when none. */
  public JSONObject resource(String format) {
    return tokens.contains("entities") ? resource() : getResource(String.join("/", tokens));
  }

  public JSONObject serviceConfig() {
    return getServiceConfig();
  }

  public JSONObject itemInfo() {
    return getItemInfo();
  }

  @Override
  public AGSResponse handleRequest(String path, String action, JSONObject params, AGSInput input) {
    if (!"entities".equals(action)) {
      return super.handleRequest(path, action, params, input);
    }
    if (path.equals("entities")) {
      return super.handleRequest(path, "", params, input);
    }
    String[] p = path.split("/");
    JSONObject entity = null;
    for (Object e : getResource("entities").getJSONArray("entities")) {
      entity = p[1].equals(((JSONObject) e).optString("id")) ? (JSONObject) e : entity;
    }
    boolean part = p.length == 3 && p[2].matches("fields|relatedEntities");
    if (!p[0].equals("entities") || entity == null || p.length > 2 && !part) {
      return AGSResponse.json(Engine.error(404, "Resource not found: " + path));
    }
    return AGSResponse.json(part ? new JSONObject().put(p[2], entity.optJSONArray(p[2])) : entity);
  }
}
