/*
 * Serves one layer of a globe service. It builds a view titled with the layer id and service name,
 * and passes the layer id to MapUtil.layerName as the layer path. It then fetches the layer
 * resource through a GlobeServer client and hands it on under layerInfo.
 */
package com.esri.client.app.globeserver;

import com.esri.client.ServiceClient;
import com.esri.client.app.mapserver.MapUtil;
import com.esri.client.app.templates.ServiceRequests;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * Serves a layer of a globe service.
 */
public class GlobeLayerHandler implements RHandler {

  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    String layerId = rreq.getNamedToken("layerId");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/globeserver/globelayer.jsp"),
        "Layer " + layerId + " (" + serviceName + ")");
    ServiceClient client = new ServiceClient(serviceName, "GlobeServer");
    // Runs before the resource is fetched, with the raw layer id as the path.
    MapUtil.layerName(rreq, client, layerId);
    ServiceRequests.resource(rreq, client, layerId, view, "layerInfo");
  }
}
