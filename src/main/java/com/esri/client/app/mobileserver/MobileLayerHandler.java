/*
 * Builds the layer page's view, titled for example "Layer 2 (Roads)" for layer 2 of service Roads.
 * It hands the view to ServiceRequests.serve with a MobileServer client, the layer id as the
 * resource path and the operation names.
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
 * Serves a layer of a mobile service and its operations, forwarded to the service with the request
 * parameters.
 */
public class MobileLayerHandler implements RHandler {
  private static final String[] OPERATIONS = {"exportChanges", "exportAttachments", "importChanges",
      "importAttachments"};

  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    String layerId = rreq.getNamedToken("layerId");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mobileserver/mobilelayer.jsp"),
        "Layer " + layerId + " (" + serviceName + ")");
    // The bare layer id is the path below the service, with no layers/ prefix.
    ServiceRequests.serve(rreq, new ServiceClient(serviceName, "MobileServer"), layerId, view, "layerInfo",
        "/mobileserver", OPERATIONS);
  }
}
