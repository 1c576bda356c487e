package com.esri.client.app.geocodeserver;

import com.esri.client.ServiceClient;
import com.esri.client.app.templates.ServiceRequests;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * Serves a geocode service: its resource, and findAddressCandidates, reverseGeocode, geocodeAddresses,
 * find and suggest forwarded to the service with the request parameters.
 */
public class GeocodeServerHandler implements RHandler {
  private static final String[] OPERATIONS = {"findAddressCandidates", "reverseGeocode", "geocodeAddresses", "find",
      "suggest"};

  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/geocodeserver/geocodeserver.jsp"),
        serviceName + " (GeocodeServer)");
    ServiceRequests.serve(rreq, new ServiceClient(serviceName, "GeocodeServer"), "", view, "serviceInfo",
        "/geocodeserver", OPERATIONS);
  }
}
