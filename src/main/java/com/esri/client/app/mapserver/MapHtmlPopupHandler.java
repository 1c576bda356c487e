package com.esri.client.app.mapserver;

import com.esri.client.ServiceClient;
import com.esri.client.app.templates.ServiceRequests;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import jakarta.servlet.ServletException;

import java.io.IOException;

/** The HTML popup of a map service feature: the popup itself as an HTML page, or JSON. */
public class MapHtmlPopupHandler extends MapFeatureHandler {

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    ServiceClient client = MapUtil.client(rreq);
    RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/htmlPopup.jsp"), "HTML Popup");
    ServiceRequests.resource(rreq, client, featurePath(rreq, client) + "/htmlPopup", view, "htmlPopup");
  }
}
