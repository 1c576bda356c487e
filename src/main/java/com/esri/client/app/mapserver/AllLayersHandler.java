package com.esri.client.app.mapserver;

import com.esri.client.app.templates.ServiceRequests;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import jakarta.servlet.ServletException;

import java.io.IOException;

/** All the layers and tables of a map service (or of a job's result map), each in full, as HTML or JSON. */
public class AllLayersHandler implements RHandler {

  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/layers.jsp"),
        "All Layers and Tables (" + serviceName + ")");
    ServiceRequests.resource(rreq, new MapServiceClient(serviceName), MapUtil.path(rreq, "layers"), view, "layers");
  }
}
