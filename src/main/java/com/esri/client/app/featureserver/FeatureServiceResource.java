package com.esri.client.app.featureserver;

import com.esri.client.AGSResponse;
import com.esri.client.app.ClientRequestParser;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.featureserver.FeatureServiceClient;
import com.esri.rf.Breadcrumb;
import com.esri.rf.HttpException;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * What the feature service handlers share: a resource of the service served as HTML or JSON, an
 * operation forwarded with the request's parameters, and the layer of a request.
 */
final class FeatureServiceResource {

  private FeatureServiceResource() {
  }

  /** The role and application checks of the service, run before any dispatch; 403 for a disallowed application. */
  static void verifyAccess(RRequest rreq) {
    ClientAppUtil.verifyAndAddOwnerRole(rreq);
    if (!ClientAppUtil.isAppIdAllowedForService(rreq)) {
      throw new HttpException(403, "The service request is not allowed from this application");
    }
  }

  /** Serves the resource at the path, with the view and under the attribute given. */
  static void serve(final RRequest rreq, final FeatureServiceClient fsclient, String jsp, String title, final String path,
      final String attribute, String etag) throws ServletException, IOException {
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath(jsp), title);
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view).executionErrorMessage("Error getting " + attribute);
    if (etag != null) {
      cfg.etag(etag);
    }
    new StaticResourceTemplate(cfg) {
      @Override
      protected JSONObject doResource() {
        return fsclient.handleRequest(path, "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq)).toResponseJson();
      }

      @Override
      protected Map<String, Object> requestAttributes(JSONObject response) {
        return RUtil.toMap("featureServiceClient", fsclient, attribute, response);
      }
    }.execute();
  }

  /** Runs the operation on the resource at the path with the request's parameters; "response" holds its answer. */
  static void operation(final RRequest rreq, final FeatureServiceClient fsclient, String jsp, String title, final String path,
      final String op, boolean postOnly) throws ServletException, IOException {
    RView view = RView.newInstance(ClientAppUtil.clientFilePath(jsp), title);
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view).postOnly(postOnly);
    cfg.paramsErrorMessage("Unable to perform " + op + " operation");
    cfg.executionErrorMessage("Error performing " + op + " operation");
    new OperationTemplate(cfg) {
      @Override
      protected AGSResponse doOperation(JSONObject params) {
        return fsclient.handleRequest(path, op, params, ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response) {
        return RUtil.toMap("featureServiceClient", fsclient, "response", response.toResponseJson());
      }
    }.execute();
  }

  /** The name of the request's layer, given to its breadcrumb; 404 when the service has no such layer. */
  static String layerName(RRequest rreq, FeatureServiceClient fsclient) {
    JSONObject layer = fsclient.getLayer(Long.parseLong(rreq.getNamedToken("layerId")));
    rreq.throwNotFoundHE(layer == null);
    String name = layer.optString("name", rreq.getNamedToken("layerId"));
    ((Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB)).setName(name);
    return name;
  }
}
