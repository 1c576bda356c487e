package com.esri.client.app.tileserver3d;

import com.esri.client.ServiceClient;
import com.esri.client.app.templates.ServiceRequests;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * Serves a 3D tiles service: its resource ("/"), or a resource path below it (such as its
 * tileset), which is JSON unless f=html asks for the page.
 */
public class TileServer3DHandler implements RHandler {
  private final String resource;

  public TileServer3DHandler(String resource) {
    this.resource = resource;
  }

  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    boolean root = "/".equals(resource);
    if (!root && rreq.param("f") == null) {
      rreq.setFormat(RFormat.JSON);
    }
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/tileserver3d/tileserver3d.jsp"),
        serviceName + " (3DTilesServer)" + (root ? "" : " : " + resource));
    ServiceRequests.resource(rreq, new ServiceClient(serviceName, "3DTilesServer"), root ? "" : resource, view,
        root ? "serviceInfo" : "resource");
  }
}
