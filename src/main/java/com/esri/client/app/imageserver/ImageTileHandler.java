package com.esri.client.app.imageserver;

import com.esri.client.ServiceClient;
import com.esri.client.app.mapserver.MapTileHandler;
import com.esri.client.imageserver.ImageServiceClient;

/** The tiles and tile map of a cached image service: as a map service's, from the image service's cache. */
public class ImageTileHandler extends MapTileHandler {

  public ImageTileHandler(int level, long row, long column) {
    super(level, row, column);
  }

  public ImageTileHandler(int level, long row, long column, short width, short height) {
    super(level, row, column, width, height);
  }

  @Override
  protected ServiceClient client(String serviceName) {
    return new ImageServiceClient(serviceName);
  }
}
