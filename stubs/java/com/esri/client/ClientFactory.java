// Stand-in for the client library's factory: the client properties come from the
// "clientProperties" object of the site's site.json.
package com.esri.client;

import org.json.JSONObject;

import java.util.Properties;

public class ClientFactory {

  public static Properties getClientProperties() {
    Properties properties = new Properties();
    JSONObject json = Site.settings().optJSONObject("clientProperties", new JSONObject());
    for (String key : json.keySet()) {
      properties.setProperty(key, json.optString(key));
    }
    return properties;
  }
}
