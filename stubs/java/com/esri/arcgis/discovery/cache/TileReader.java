// Stand-in for the GIS server's tile cache reader: reads a tile or object of a cache store.
package com.esri.arcgis.discovery.cache;

import java.io.IOException;

public abstract class TileReader {
  protected CacheRandomAccessFileFactory cacheRandomAccessFileFactory;

  public void setCacheRandomAccessFileFactory(CacheRandomAccessFileFactory factory) {
    this.cacheRandomAccessFileFactory = factory;
  }

  /** The tile of this key; etag is the one the client holds. */
  public abstract Tile readMapTile(String key, String etag) throws IOException;
}
