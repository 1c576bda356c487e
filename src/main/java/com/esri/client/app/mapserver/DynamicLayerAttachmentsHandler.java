package com.esri.client.app.mapserver;

import com.esri.client.ServiceClient;
import com.esri.rf.RRequest;

/** The attachments of a dynamic layer's feature: those of the feature of the map layer it draws. */
public class DynamicLayerAttachmentsHandler extends MapAttachmentsHandler {

  @Override
  protected String featurePath(RRequest rreq, ServiceClient client) {
    return MapUtil.dynamicFeaturePath(rreq);
  }
}
