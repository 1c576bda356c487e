package com.esri.client.app.imageserver.wmts;

import com.esri.client.ServiceClient;
import com.esri.client.app.mapserver.wmts.MapWMTSHandler;
import com.esri.client.imageserver.ImageServiceClient;

/** The OGC WMTS interface of a cached image service: as a map service's, over the image service's cache. */
public class ImageWMTSHandler extends MapWMTSHandler {

  @Override
  protected ServiceClient client(String serviceName) {
    return new ImageServiceClient(serviceName);
  }
}
