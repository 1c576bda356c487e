/*
 * Lists the attachment infos of one feature after the access checks. It resolves the layer first
 * so that the title and breadcrumb carry the layer's name.
 */
package com.esri.client.app.featureserver;

import com.esri.client.featureserver.FeatureServiceClient;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;

import jakarta.servlet.ServletException;

import java.io.IOException;

/** Serves the attachment infos of a feature (&lt;layerId&gt;/&lt;featureId&gt;/attachments). */
public class FeatureServiceAttachmentsHandler implements RHandler {

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    FeatureServiceResource.verifyAccess(rreq);
    FeatureServiceClient fsclient = new FeatureServiceClient(rreq.getNamedToken("serviceName"));
    // Also gives a 404 when the layer id matches no layer, before any attachment request is made.
    String layerName = FeatureServiceResource.layerName(rreq, fsclient);
    String featureId = rreq.getNamedToken("featureId");
    // Served without an ETag; the page receives the JSON as "attachmentInfos".
    FeatureServiceResource.serve(rreq, fsclient, "/featureserver/attachments.jsp",
        "Attachments of feature " + featureId + " of " + layerName, "layers/" + rreq.getNamedToken("layerId") + "/" + featureId + "/attachments",
        "attachmentInfos", null);
  }
}
