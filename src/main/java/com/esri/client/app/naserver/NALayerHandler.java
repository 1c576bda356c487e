/*
 * Builds a network analysis layer's view, titled with the layer name and service, for example
 * "Route (Nav)". It passes the view to ServiceRequests.serve with an NAServer client and
 * OPERATIONS, using the layer name itself as the resource path below the service.
 */
package com.esri.client.app.naserver;

import com.esri.client.ServiceClient;
import com.esri.client.app.templates.ServiceRequests;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * Serves a network analysis layer (by its name) and its operations, forwarded to the service with
 * the request parameters.
 */
public class NALayerHandler implements RHandler {
  private static final String[] OPERATIONS = {"solve", "solveClosestFacility", "solveServiceArea", "solveODCostMatrix",
      "retrieveTravelModes", "locate"};

  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    String layerName = rreq.getNamedToken("layerName");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/naserver/nalayer.jsp"),
        layerName + " (" + serviceName + ")");
    // The path is the bare layer name, not a numeric id and with no layers/ prefix.
    ServiceRequests.serve(rreq, new ServiceClient(serviceName, "NAServer"), layerName, view, "layerInfo",
        "/naserver", OPERATIONS);
  }
}
