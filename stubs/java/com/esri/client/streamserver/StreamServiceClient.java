// Stand-in for the client library's stream service client: a StreamServer of the site folder.
package com.esri.client.streamserver;

import com.esri.client.ServiceClient;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class StreamServiceClient extends ServiceClient {

  /** The serviceName is folder-qualified; the folder is also given on its own. */
  public StreamServiceClient(String folderName, String serviceName, String serviceType, HttpServletRequest req, HttpServletResponse resp) {
    super(serviceName, serviceType);
  }

  public JSONObject streamServiceResource() {
    return resource();
  }
}
