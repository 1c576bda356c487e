// Stand-in for the GIS server's web security manager: the user of a request is the one that the
// site.json "security.tokens" give for the request's token; admin and superuser come from its roles.
package com.esri.arcgis.discovery.security.manager;

import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.client.Site;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebSecurityManager {
  private final HttpServletRequest request;
  private JSONObject user;

  public WebSecurityManager(HttpServletRequest request, HttpServletResponse response) {
    this.request = request;
  }

  /** Finds the user of the "token" parameter (or of the named ones); fails when the site knows none. */
  public void authenticate(String[] tokenParamNames) throws Exception {
    String token = request.getParameter("token");
    for (String name : tokenParamNames) {
      token = token != null ? token : request.getParameter(name);
    }
    JSONObject tokens = Site.settings().optJSONObject("security", new JSONObject()).optJSONObject("tokens", new JSONObject());
    user = token == null ? null : tokens.optJSONObject(token);
    if (user == null) {
      throw new Exception("Authentication failed");
    }
  }

  /** Fails unless a user is authenticated and the site has the service. */
  public void authorize(Resource resource, String operation) throws Exception {
    if (user == null || Site.serviceFile(resource.serviceName, resource.serviceType) == null) {
      throw new Exception("Not authorized");
    }
  }

  public boolean isUserAdmin() {
    return hasRole("admin");
  }

  public boolean isSuperUser() {
    return hasRole("superuser");
  }

  private boolean hasRole(String role) {
    return user != null && user.optJSONArray("roles", new JSONArray()).toList().contains(role);
  }
}
