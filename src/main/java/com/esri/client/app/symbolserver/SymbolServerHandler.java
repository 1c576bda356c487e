/*
 * Serves a symbol service's root resource, whose page links to generateImage and generateSymbol. A
 * request for either operation is forwarded with its parameters and shown with the matching JSP
 * under /symbolserver, for example generateImage.jsp titled "Name (SymbolServer) : generateImage".
 */
package com.esri.client.app.symbolserver;

import com.esri.client.ServiceClient;
import com.esri.client.app.templates.ServiceRequests;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * Serves a symbol service: its resource, and generateImage and generateSymbol forwarded to the
 * service with the request parameters.
 */
public class SymbolServerHandler implements RHandler {

  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/symbolserver/symbolserver.jsp"),
        serviceName + " (SymbolServer)");
    ServiceRequests.serve(rreq, new ServiceClient(serviceName, "SymbolServer"), "", view, "serviceInfo",
        "/symbolserver", "generateImage", "generateSymbol");
  }
}
