// Stand-in for the client library's analytic query service client: a service of the site folder
// whose type name the site's serviceTypes give.
package com.esri.client.adserver;

import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.client.AGSResponse;
import com.esri.client.ServiceClient;
import com.esri.client.ags.AGSInput;

import org.json.JSONObject;

public class AnalyticQueryServiceClient extends ServiceClient {

  public AnalyticQueryServiceClient(String serviceName) {
    super(serviceName, TypeManager.getTypeManager().getServiceTypeByCLSID("esriFakeProgID.AnalyticQueryServer"));
  }

  public JSONObject ADServiceResource() {
    return resource();
  }

  /** Its callers name the service, not a resource path: the operation runs on the service root. */
  @Override
  public AGSResponse handleRequest(String serviceName, String operation, JSONObject params, AGSInput input) {
    return super.handleRequest("", operation, params, input);
  }
}
