// Stand-in for the client library's vector tile service client: a VectorTileServer of the site
// folder.
package com.esri.client.VectorTileServer;

import com.esri.client.ServiceClient;

import org.json.JSONObject;

public class VectorTileServiceClient extends ServiceClient {

  public VectorTileServiceClient(String serviceName) {
    super(serviceName, "VectorTileServer");
  }

  public JSONObject vectorTileServiceResource() {
    return resource();
  }
}
