package com.esri.client.app.featureserver;

import com.esri.rf.RHandler;
import com.esri.rf.RRequest;

import jakarta.servlet.ServletException;

import java.io.IOException;

/** Serves an image of a feature layer, such as a picture symbol's (&lt;layerId&gt;/images/&lt;imageKey&gt;). */
public class FeatureLayerImageHandler implements RHandler {

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    FeatureServiceResource.verifyAccess(rreq);
    FeatureServiceAttachmentHandler.writeFile(rreq, "layers/" + rreq.getNamedToken("layerId") + "/images/" + rreq.getNamedToken("imageKey"),
        "Image not found");
  }
}
