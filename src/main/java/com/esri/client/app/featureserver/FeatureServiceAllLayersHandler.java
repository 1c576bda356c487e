/*
 * Answers the layers resource of a feature service after the access checks, exposing the full list
 * of layers and tables to the page as "allLayers".
 */
package com.esri.client.app.featureserver;

import com.esri.client.featureserver.FeatureServiceClient;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;

import jakarta.servlet.ServletException;

import java.io.IOException;

/** Serves every layer and table of a feature service with its full resource (layers). */
public class FeatureServiceAllLayersHandler implements RHandler {

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    FeatureServiceResource.verifyAccess(rreq);
    String serviceName = rreq.getNamedToken("serviceName");
    FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
    // Passes the service's ETag so the response can be validated against it; the per-feature
    // handlers pass null instead.
    FeatureServiceResource.serve(rreq, fsclient, "/featureserver/allLayers.jsp", "All Layers and Tables (" + serviceName + ")",
        "layers", "allLayers", fsclient.getServiceETag());
  }
}
