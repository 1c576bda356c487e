package com.esri.client.app.exts;

import com.esri.client.ServiceClient;
import com.esri.client.app.templates.ServiceRequests;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves a server object extension of a service: exts/&lt;name&gt;/..., and the service types served
 * as an extension of a map service. The path below the extension is one of its resources, or an
 * operation on the resource above it. An extension the service does not have is not found.
 */
public class ExtensionHandler implements RHandler {
  private final String serviceName;
  private final String serviceType;
  private final String extensionName;
  private final List<String> tokens;

  public ExtensionHandler(String serviceName, String serviceType, String extensionName, List<String> tokens) {
    this.serviceName = serviceName;
    this.serviceType = serviceType;
    this.extensionName = extensionName;
    this.tokens = new ArrayList<String>(tokens);
  }

  public void service(RRequest rreq) throws IOException, ServletException {
    ServiceClient client = new ServiceClient(serviceName, serviceType);
    rreq.throwNotFoundHE(!client.supportsExtension(extensionName));
    String title = extensionName + " (" + serviceName + ")";
    // Below exts/<name> the URLs continue the extension's; a type served as an extension has its own.
    String url = serviceType.equalsIgnoreCase(rreq.getNamedToken("serviceType"))
        ? ClientUrlUtil.extension(rreq, extensionName) : ClientUrlUtil.service(rreq);
    ServiceRequests.resourceOrOperation(rreq, client, "exts/" + extensionName, url, tokens,
        RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/exts/extension.jsp"), title),
        RView.newInstance(ClientAppUtil.clientFilePath("/exts/operation.jsp"), title));
  }
}
