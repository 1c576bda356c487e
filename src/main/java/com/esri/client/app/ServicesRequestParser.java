package com.esri.client.app;

import com.esri.client.Site;
import com.esri.rf.RHandler;

import org.json.JSONArray;

/**
 * The request parser of the services directory: the first token must be "services"; the site's
 * custom server object types are served as custom server objects.
 */
public class ServicesRequestParser extends ClientRequestParser {

  public ServicesRequestParser() {
    JSONArray types = Site.settings().optJSONArray("customServerObjectTypes");
    for (int i = 0; types != null && i < types.length(); i++) {
      customServerObjectTokens.add(types.getString(i));
    }
  }

  @Override
  protected RHandler parse() {
    rreq.throwInvalidUrlHE(tokens.isEmpty() || !"services".equals(tokens.get(0)));
    nextToken();
    return services();
  }
}
