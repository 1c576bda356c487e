package com.esri.client.app.templates;

import com.esri.client.AGSResponse;
import com.esri.client.ServiceClient;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.rf.RFormat;
import com.esri.rf.RLink;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * What the handlers of the service types without a client of their own share: a resource of the
 * service read through its client, an operation forwarded with the request parameters, and a path
 * below a service that names either.
 */
public final class ServiceRequests {

  private ServiceRequests() {
  }

  /**
   * Serves the operation of the request if it is one of operations, on the resource at path, with
   * the view &lt;viewDir&gt;/&lt;operation&gt;.jsp; any other request gets the resource with its view.
   */
  public static void serve(RRequest rreq, ServiceClient client, String path, RView resourceView, String name,
      String viewDir, String... operations) throws ServletException, IOException {
    for (String operation : operations) {
      if (rreq.isOperation(operation)) {
        operation(rreq, client, path, operation,
            RView.newInstance(ClientAppUtil.clientFilePath(viewDir + "/" + operation + ".jsp"),
            resourceView.getTitle() + " : " + operation));
        return;
      }
    }
    resource(rreq, client, path, resourceView, name, operations);
  }

  /**
   * Serves the service's resource at path ("" is the root) as HTML or JSON, under the request
   * attribute name; the page links to the operations given.
   */
  public static void resource(final RRequest rreq, final ServiceClient client, final String path, RView view,
      final String name, String... operations) throws ServletException, IOException {
    String url = rreq.getRequest().getRequestURI().replaceAll("/+$", "");
    for (String operation : operations) {
      view.addLink(new RLink(operation, url + "/" + operation));
    }
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.etag(client.getServiceETag());
    new StaticResourceTemplate(cfg) {
      @Override
      protected JSONObject doResource() {
        return client.handleRequest(path, "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq)).toResponseJson();
      }

      @Override
      protected Map<String, Object> requestAttributes(JSONObject response) {
        return RUtil.toMap(name, response);
      }
    }.execute();
  }

  /** Forwards the operation on the service's resource at path with the request parameters. */
  public static void operation(final RRequest rreq, final ServiceClient client, final String path,
      final String operation,
      RView view, RFormat... formats) throws ServletException, IOException {
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    if (formats.length > 0) {
      cfg.supportedFormats(formats);
    }
    cfg.paramsErrorMessage("Unable to perform " + operation + " operation");
    cfg.executionErrorMessage("Error performing " + operation + " operation");
    new OperationTemplate(cfg) {
      @Override
      protected AGSResponse doOperation(JSONObject params) {
        return client.handleRequest(path, operation, params, ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response) {
        return RUtil.toMap(operation + "Response", response.toResponseJson());
      }
    }.execute();
  }

  /**
   * Serves the path of tokens below basePath (whose URL is baseUrl): a resource the service has,
   * or else an operation, the last token, on the resource above it. Adds a breadcrumb a token.
   */
  public static void resourceOrOperation(RRequest rreq, ServiceClient client, String basePath, String baseUrl,
      List<String> tokens, RView resourceView, RView operationView) throws ServletException, IOException {
    String path = basePath;
    String url = baseUrl;
    for (int i = 0; i < tokens.size(); i++) {
      String parent = path;
      path = (path.isEmpty() ? "" : path + "/") + tokens.get(i);
      url += "/" + tokens.get(i);
      if (i == tokens.size() - 1 && client.getResource(path) == null && client.getResource(parent) != null) {
        rreq.setNamedToken(RRequest.OPERATION_TOKEN, tokens.get(i));
        rreq.addOperationBreadcrumb(url, tokens.get(i));
        operation(rreq, client, parent, tokens.get(i), operationView);
        return;
      }
      rreq.addResourceBreadcrumb(url, tokens.get(i));
    }
    resource(rreq, client, path, resourceView, "resource");
  }
}
