// Stand-in for a data item of the GIS server's data store: one entry of the site's "dataItems".
package com.esri.arcgis.discovery.admin.dataspace;

import org.json.JSONObject;

public class DataItem {
  private final JSONObject json;

  public DataItem(JSONObject json) {
    this.json = json;
  }

  public DataItemType getType() {
    return DataItemType.valueOf(json.optString("type"));
  }

  public JSONObject getInfo() {
    return json.optJSONObject("info", new JSONObject());
  }

  public String getProvider() {
    return json.optString("provider");
  }
}
