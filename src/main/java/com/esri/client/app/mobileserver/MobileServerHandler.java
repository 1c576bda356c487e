/*
 * Builds the service page's view, titled "<name> (MobileServer)". It passes the view to
 * ServiceRequests.serve with a MobileServer client, the empty path and the two operation names.
 */
package com.esri.client.app.mobileserver;

import com.esri.client.ServiceClient;
import com.esri.client.app.templates.ServiceRequests;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * Serves a mobile service: its resource, and upload and generateReplica forwarded to the service.
 */
public class MobileServerHandler implements RHandler {

  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mobileserver/mobileserver.jsp"),
        serviceName + " (MobileServer)");
    // The empty path addresses the service root rather than a layer.
    ServiceRequests.serve(rreq, new ServiceClient(serviceName, "MobileServer"), "", view, "serviceInfo",
        "/mobileserver", "upload", "generateReplica");
  }
}
