package com.esri.client.app.mapserver;

import com.esri.client.ServiceClient;
import com.esri.rf.RRequest;

/** An attachment of a dynamic layer's feature: that of the feature of the map layer it draws. */
public class DynamicLayerAttachmentHandler extends MapAttachmentHandler {

  @Override
  protected String featurePath(RRequest rreq, ServiceClient client) {
    return MapUtil.dynamicFeaturePath(rreq);
  }
}
