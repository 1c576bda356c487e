// Stand-in for a data item of the GIS server's data store: one entry of the site's "dataItems".
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.client.Site;

import org.json.JSONObject;

import java.io.File;

public class DataItem {
  private final JSONObject json;

  public DataItem(JSONObject json) {
    this.json = json;
  }

  public DataItemType getType() {
    return DataItemType.valueOf(json.optString("type"));
  }

  /** The item's info, a relative folder path resolved against the site folder. */
  public JSONObject getInfo() {
    JSONObject info = new JSONObject(json.optJSONObject("info", new JSONObject()).toString());
    if (info.has("path") && !new File(info.getString("path")).isAbsolute()) {
      info.put("path", new File(Site.dir(), info.getString("path")).getPath());
    }
    return info;
  }

  public String getProvider() {
    return json.optString("provider");
  }
}
