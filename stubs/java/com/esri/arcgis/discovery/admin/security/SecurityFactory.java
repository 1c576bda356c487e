// Stand-in for the GIS server's security store: the "security" object of the site's site.json.
package com.esri.arcgis.discovery.admin.security;

import com.esri.client.Site;

import org.json.JSONObject;

public class SecurityFactory {

  public static SecurityConfig getSecurityConfig() {
    return new SecurityConfig(Site.settings().optJSONObject("security", new JSONObject()));
  }

  public static class SecurityConfig {
    private final JSONObject json;

    SecurityConfig(JSONObject json) {
      this.json = json;
    }

    public AuthenticationMode getAuthMode() {
      return AuthenticationMode.valueOf(json.optString("authMode", "ARCGIS_TOKEN"));
    }
  }
}
