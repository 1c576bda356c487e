package com.esri.client.app.featureserver;

import com.esri.rf.RHandler;
import com.esri.rf.RRequest;

import jakarta.servlet.ServletException;

import java.io.IOException;

/** Serves a 3D asset of a feature layer by its hash (&lt;layerId&gt;/assets/&lt;assetHash&gt;). */
public class FeatureLayerAssetHandler implements RHandler {

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    FeatureServiceResource.verifyAccess(rreq);
    FeatureServiceAttachmentHandler.writeFile(rreq, "layers/" + rreq.getNamedToken("layerId") + "/assets/" + rreq.getNamedToken("assetHash"),
        "Asset not found");
  }
}
