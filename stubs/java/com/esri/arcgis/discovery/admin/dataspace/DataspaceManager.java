// Stand-in for the GIS server's data store manager: the data items listed in the site's
// site.json under "dataItems", each with an id, a path, a type, a provider and its info.
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.client.Site;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataspaceManager {

  public DataItem findItemById(String id, boolean decrypt) throws AdminException {
    DataItem item = find("id", id);
    if (item == null) {
      throw new AdminException("Data item '" + id + "' not found");
    }
    return item;
  }

  public DataItem findItemByPath(String path) {
    return find("path", path);
  }

  private DataItem find(String key, String value) {
    JSONArray items = Site.settings().optJSONArray("dataItems");
    for (int i = 0; items != null && i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      if (item.optString(key).equals(value)) {
        return new DataItem(item);
      }
    }
    return null;
  }
}
