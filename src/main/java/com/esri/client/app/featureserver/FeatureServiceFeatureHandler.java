/*
 * After the access checks, resolves the layer and builds the feature's path. It then either serves
 * the feature or runs one of three attachment operations on it. Attachment operations go through
 * FeatureServiceResource.operation with a view named after the operation, and a read-only server
 * refuses them with 403 before any edit is sent.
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
 * Serves a feature of a feature layer (&lt;layerId&gt;/&lt;featureId&gt;) and its addAttachment,
 * updateAttachment and deleteAttachments operations, which are POST only and refused when the
 * server is read-only.
 */
public class FeatureServiceFeatureHandler implements RHandler {

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    FeatureServiceResource.verifyAccess(rreq);
    FeatureServiceClient fsclient = new FeatureServiceClient(rreq.getNamedToken("serviceName"));
    String layerName = FeatureServiceResource.layerName(rreq, fsclient);
    String featureId = rreq.getNamedToken("featureId");
    String path = "layers/" + rreq.getNamedToken("layerId") + "/" + featureId;
    String operation = null;
    // Each name is checked in turn, so if several match, the last one listed wins; when none
    // matches, operation stays null.
    for (String op : new String[] {"addAttachment", "updateAttachment", "deleteAttachments"}) {
      operation = rreq.isOperation(op) ? op : operation;
    }
    // Without an attachment operation, the feature itself is served, with no editing check.
    if (operation == null) {
      FeatureServiceResource.serve(rreq, fsclient, "/featureserver/feature.jsp", "Feature (ID: " + featureId + ") of " + layerName,
          path, "feature", null);
      return;
    }
    // Checked before the operation runs, so a read-only server refuses even well-formed attachment
    // edits with 403.
    if (!ClientAppUtil.isEditingAllowedForServer()) {
      throw new HttpException(403, "Server is in Read-only mode with service editing disabled");
    }
    // The view is named after the operation, as in /featureserver/addAttachment.jsp, and all three
    // operations are POST only.
    FeatureServiceResource.operation(rreq, fsclient, "/featureserver/" + operation + ".jsp",
        operation + ": Feature (ID: " + featureId + ") of " + layerName, path, operation, true);
  }
}
