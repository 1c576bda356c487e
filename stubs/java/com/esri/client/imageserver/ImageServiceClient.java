// Stand-in for the client library's image service client: an ImageServer of the site folder.
package com.esri.client.imageserver;

import com.esri.client.ServiceClient;

import org.json.JSONObject;

public class ImageServiceClient extends ServiceClient {

  public ImageServiceClient(String serviceName) {
    super(serviceName, "ImageServer");
  }

  public JSONObject imageServiceResource() {
    return resource();
  }
}
