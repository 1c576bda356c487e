// Stand-in for the GIS server's service type registry: type names by their programmatic ids, from
// the "serviceTypes" object of the site's site.json.
package com.esri.arcgis.discovery.servicelib.type;

import com.esri.client.Site;

import org.json.JSONObject;

public class TypeManager {
  private static final TypeManager INSTANCE = new TypeManager();

  public static TypeManager getTypeManager() {
    return INSTANCE;
  }

  public String getServiceTypeByCLSID(String progId) {
    return Site.settings().optJSONObject("serviceTypes", new JSONObject()).optString(progId, null);
  }
}
