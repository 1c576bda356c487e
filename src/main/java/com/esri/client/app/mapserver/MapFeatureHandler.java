package com.esri.client.app.mapserver;

import com.esri.client.ServiceClient;
import com.esri.client.app.templates.ServiceRequests;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import jakarta.servlet.ServletException;

import java.io.IOException;

/** A feature of a map service layer: its attributes and geometry, as HTML or JSON. */
public class MapFeatureHandler implements RHandler {

  public void service(RRequest rreq) throws IOException, ServletException {
    ServiceClient client = MapUtil.client(rreq);
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/feature.jsp"),
        "Feature (ID: " + rreq.getNamedToken("featureId") + ")");
    ServiceRequests.resource(rreq, client, featurePath(rreq, client), view, "feature");
  }

  /** The path of the request's feature, below its layer (whose breadcrumb gets the layer's name). */
  protected String featurePath(RRequest rreq, ServiceClient client) {
    String layerPath = MapUtil.layerPath(rreq);
    MapUtil.layerName(rreq, client, layerPath);
    return layerPath + "/" + rreq.getNamedToken("featureId");
  }
}
