// Stand-in for another product's handler of workspace services (WorkspaceServer): answers the
// service's stored resource at the path below the service as JSON.
package com.esri.insights;

import com.esri.client.ServiceClient;
import com.esri.client.app.insights.InsightsHandler;
import com.esri.rf.RRequest;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

public class RequestHandler implements InsightsHandler {
  private final List<String> tokens;

  public RequestHandler(List<String> tokens) {
    this.tokens = tokens;
  }

  @Override
  public void service(RRequest rreq) throws IOException {
    ServiceClient client = new ServiceClient(rreq.getNamedToken("serviceName"), rreq.getNamedToken("serviceType"));
    JSONObject resource = client.getResource(String.join("/", tokens));
    rreq.throwNotFoundHE(resource == null);
    rreq.jsonObjectResponse(resource);
  }
}
