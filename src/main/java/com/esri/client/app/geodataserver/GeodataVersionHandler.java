/*
 * Serves one version of a geodata service by reading the resource under versions/<versionName>,
 * titled with the version and service names.
 */
package com.esri.client.app.geodataserver;

import com.esri.client.ServiceClient;
import com.esri.client.app.templates.ServiceRequests;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * Serves a version of a geodata service (versions/&lt;name&gt;).
 */
public class GeodataVersionHandler implements RHandler {

  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    String versionName = rreq.getNamedToken("versionName");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/geodataserver/version.jsp"),
        versionName + " (" + serviceName + ")");
    // The version name from the path is appended unchanged, so "versions/" plus the token is the
    // resource path; the page receives the result as "versionInfo".
    ServiceRequests.resource(rreq, new ServiceClient(serviceName, "GeoDataServer"), "versions/" + versionName, view,
        "versionInfo");
  }
}
