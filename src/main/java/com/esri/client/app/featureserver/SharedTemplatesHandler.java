/*
 * Serves the shared templates of a feature service, but only for a FeatureServer service type.
 * After the access checks, it either serves the resource or runs the named operation on
 * "sharedTemplates". Only the edit operations are POST only and checked against read-only mode.
 */
package com.esri.client.app.featureserver;

import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.featureserver.FeatureServiceClient;
import com.esri.rf.HttpException;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * Serves the shared templates of a feature service: the resource and its query, templates, add,
 * update and delete operations. The edits are POST only and refused when the server is read-only.
 */
public class SharedTemplatesHandler implements RHandler {

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    // Any other service type gets a 404 before the access checks run; the type comparison ignores
    // case.
    rreq.throwNotFoundHE(!"FeatureServer".equalsIgnoreCase(rreq.getNamedToken("serviceType")));
    FeatureServiceResource.verifyAccess(rreq);
    String serviceName = rreq.getNamedToken("serviceName");
    FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
    String operation = null;
    // Each name is checked in turn, so if several match, the last one listed wins.
    for (String op : new String[] {"query", "templates", "add", "update", "delete"}) {
      operation = rreq.isOperation(op) ? op : operation;
    }
    if (operation == null) {
      FeatureServiceResource.serve(rreq, fsclient, "/featureserver/sharedTemplates.jsp", "Shared Templates (" + serviceName + ")",
          "sharedTemplates", "sharedTemplates", null);
      return;
    }
    // matches tests the whole string, so only exactly query or templates count as reads; add,
    // update and delete are edits.
    boolean edit = !operation.matches("query|templates");
    if (edit && !ClientAppUtil.isEditingAllowedForServer()) {
      throw new HttpException(403, "Server is in Read-only mode with service editing disabled");
    }
    // edit doubles as postOnly, so only the three edit operations are restricted to POST.
    FeatureServiceResource.operation(rreq, fsclient, "/featureserver/sharedTemplatesOperation.jsp",
        "Shared Templates " + operation + " (" + serviceName + ")", "sharedTemplates", operation, edit);
  }
}
