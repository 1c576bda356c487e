package com.esri.client.app.mapserver;

import com.esri.client.app.templates.ServiceRequests;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import jakarta.servlet.ServletException;

import java.io.IOException;

/** The legend of a map service (or of a job's result map), as HTML or JSON. */
public class LegendHandler implements RHandler {

  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/legend.jsp"), "Legend (" + serviceName + ")");
    ServiceRequests.resource(rreq, new MapServiceClient(serviceName), MapUtil.path(rreq, "legend"), view, "legend");
  }
}
