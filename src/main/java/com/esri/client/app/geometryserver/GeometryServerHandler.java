/*
 * Serves a geometry service's pages. The service name from the URL titles the HTML view and names
 * a GeometryServer client, and ServiceRequests.serve gets both, the resource key serviceInfo and
 * the list of operation names.
 */
package com.esri.client.app.geometryserver;

import com.esri.client.ServiceClient;
import com.esri.client.app.templates.ServiceRequests;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * Serves a geometry service: its resource, and its 22 operations forwarded to the service with the
 * request parameters.
 */
public class GeometryServerHandler implements RHandler {
  /**
   * The names handed to serve as this service's operations; an operation added to the service also
   * needs its name added here.
   */
  private static final String[] OPERATIONS = {"project", "simplify", "areasAndLengths", "autoComplete", "buffer",
      "convexHull", "cut", "densify", "difference", "distance", "generalize", "intersect", "labelPoints", "lengths",
      "offset", "relation", "reshape", "trimExtend", "union", "toGeoCoordinateString", "fromGeoCoordinateString",
      "findTransformations"};

  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/geometryserver/geometryserver.jsp"),
        serviceName + " (GeometryServer)");
    // The empty path addresses the service root rather than a resource below it.
    ServiceRequests.serve(rreq, new ServiceClient(serviceName, "GeometryServer"), "", view, "serviceInfo",
        "/geometryserver", OPERATIONS);
  }
}
