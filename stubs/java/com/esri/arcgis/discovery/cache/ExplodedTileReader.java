// Stand-in for the GIS server's reader of an exploded cache (one object a tile) in a bucket.
package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExplodedTileReader extends TileReader {
  private final String bucket;

  public ExplodedTileReader(String bucket) {
    this.bucket = bucket;
  }

  /** The object of the key, which must lie in the reader's bucket; the client's etag is not used. */
  @Override
  public Tile readMapTile(String key, String etag) throws IOException {
    File bucketDir = cacheRandomAccessFileFactory.objectFile(bucket).getAbsoluteFile().toPath().normalize().toFile();
    File file = cacheRandomAccessFileFactory.objectFile(key).getAbsoluteFile().toPath().normalize().toFile();
    if (!file.toPath().startsWith(bucketDir.toPath())) {
      throw new FileNotFoundException(key);
    }
    return new Tile(file);
  }
}
