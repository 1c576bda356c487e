package com.esri.client.app.custom;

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
 * Serves a service of one of the site's custom server object types: the path below the service is
 * one of its resources, or an operation on the resource above it.
 */
public class CustomServerObjectHandler implements RHandler {
  private final String serviceName;
  private final String serviceType;
  private final List<String> tokens;

  public CustomServerObjectHandler(String qualifiedServiceName, String serviceType, List<String> tokens) {
    this.serviceName = qualifiedServiceName;
    this.serviceType = serviceType;
    this.tokens = new ArrayList<String>(tokens);
  }

  public void service(RRequest rreq) throws IOException, ServletException {
    ServiceClient client = new ServiceClient(serviceName, serviceType);
    String title = serviceName + " (" + serviceType + ")";
    ServiceRequests.resourceOrOperation(rreq, client, "", ClientUrlUtil.service(rreq), tokens,
        RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/custom/custom.jsp"), title),
        RView.newInstance(ClientAppUtil.clientFilePath("/custom/operation.jsp"), title));
  }
}
