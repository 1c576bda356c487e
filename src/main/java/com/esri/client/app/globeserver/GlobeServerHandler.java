/*
 * Serves the root resource of a globe service. The service name from the URL titles the view and
 * names a GlobeServer client, and ServiceRequests.resource reads the resource at the empty path
 * and hands it on under serviceInfo.
 */
package com.esri.client.app.globeserver;

import com.esri.client.ServiceClient;
import com.esri.client.app.templates.ServiceRequests;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * Serves the resource of a globe service.
 */
public class GlobeServerHandler implements RHandler {

  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/globeserver/globeserver.jsp"),
        serviceName + " (GlobeServer)");
    ServiceRequests.resource(rreq, new ServiceClient(serviceName, "GlobeServer"), "", view, "serviceInfo");
  }
}
