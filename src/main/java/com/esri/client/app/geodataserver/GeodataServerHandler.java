/*
 * Serves a geodata service through ServiceRequests.serve: its root resource as "serviceInfo", and
 * unregisterReplica as its one operation.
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
 * Serves a geodata service: its resource, and unregisterReplica forwarded to the service.
 */
public class GeodataServerHandler implements RHandler {

  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/geodataserver/geodataserver.jsp"),
        serviceName + " (GeoDataServer)");
    // The empty path is the service root; operation views are looked up under /geodataserver.
    ServiceRequests.serve(rreq, new ServiceClient(serviceName, "GeoDataServer"), "", view, "serviceInfo",
        "/geodataserver", "unregisterReplica");
  }
}
