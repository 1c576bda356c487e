package com.esri.client.app.mapserver;

import com.esri.client.ServiceClient;
import com.esri.rf.RRequest;

/** A feature of a dynamic layer: the feature of the map layer it draws, as HTML or JSON. */
public class DynamicLayerFeatureHandler extends MapFeatureHandler {

  @Override
  protected String featurePath(RRequest rreq, ServiceClient client) {
    return MapUtil.dynamicFeaturePath(rreq);
  }
}
