// Stand-in for the GIS server's access to the objects of a cloud store: whatever the provider, the
// store is a folder of the site, the "endpoint" of the connection string (a JSON object), holding
// one folder a bucket.
package com.esri.arcgis.discovery.cache;

import com.esri.client.Site;

import org.json.JSONObject;

import java.io.File;

public class CacheRandomAccessFileFactory {
  private final File root;

  public CacheRandomAccessFileFactory(CacheRandomAccessFile.CacheRandomAccessFileType type, String connectionString) {
    this.root = new File(Site.dir(), new JSONObject(connectionString).getString("endpoint"));
  }

  /** The file of the object of this key (its bucket first). */
  File objectFile(String key) {
    return new File(root, key);
  }
}
