/*
 * Serves one analytic query service, named by the serviceName URL token, in three ways: the
 * "query" operation, the "queryInfo" operation, or a page describing the service itself. Each path
 * builds a new AnalyticQueryServiceClient for that name, picks a JSP view and runs a template
 * object with callbacks. The template calls doResource or doOperation to get the JSON, then
 * requestAttributes to hand objects to the view. The two operation paths differ only in operation
 * string, view, error messages and attribute key.
 */
package com.esri.client.app.adserver;

import org.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.client.AGSResponse;
import com.esri.client.adserver.AnalyticQueryServiceClient;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

/**
 *  Handles the request for an adserver service.
 */
public class AnalyticQueryServiceHandler implements RHandler {
  
  /**
   * The type name is looked up once, when the class loads, through the shared type manager, and is
   * only used in parentheses in the service page title.
   */
  private static final String ANALYTIC_DATA_SERVICE_NAME = TypeManager.getTypeManager().getServiceTypeByCLSID("esriFakeProgID.AnalyticQueryServer");

  public AnalyticQueryServiceHandler() {
  }
  
  /**
   * Any other operation, and a request with no operation, falls through to the service description
   * page.
   */
  public void service(RRequest rreq) throws IOException, ServletException {
    final String serviceName = rreq.getNamedToken("serviceName");
    if (rreq.isOperation("query")) {
      query(rreq, serviceName); 
    } else if (rreq.isOperation("queryInfo")) {
      queryInfo(rreq, serviceName); 
    } else {
      analyticQueryService(rreq, serviceName);
    }
  }

  private void analyticQueryService(RRequest rreq, final String serviceName) throws IOException, ServletException {
    // The title is the service name followed by the type name in parentheses, so "Sales" becomes
    // "Sales (" + type name + ")".
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/adserver/adservice.jsp"), serviceName + " (" + ANALYTIC_DATA_SERVICE_NAME + ")");
    final AnalyticQueryServiceClient adServiceClient = new AnalyticQueryServiceClient(serviceName);

    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    // Both conditions must hold: with security disabled, or for HTML, no ETag is given to the
    // config here.
    if (rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML) {
      // For non-HTML formats tell the client that the ETag can be relied upon
      cfg.etag(adServiceClient.getServiceETag());
    }
    // The anonymous subclass captures adServiceClient and rreq, so both must stay effectively
    // final.
    new StaticResourceTemplate(cfg) {
      @Override
      protected Map<String,Object> requestAttributes(JSONObject response) {
        // The view reads the client under "adServiceClient" and the JSON the template passes in
        // under "serviceInfo".
        return RUtil.toMap(new Object[] {
          "adServiceClient", adServiceClient,
          "serviceInfo", response
        });
      }
      @Override
      protected JSONObject doResource() {
        JSONObject adServiceResource = adServiceClient.ADServiceResource();
        // The adminClientInfo entry is kept only when the request carries an "admin" named token.
        if (rreq.getNamedToken("admin") == null) {
          // Remove adminClientInfo from response
          adServiceResource.remove("adminClientInfo");
        }
        return adServiceResource;
      }
    }.execute();  
  }

  private void query(RRequest rreq, final String serviceName) throws IOException, ServletException {
    final AnalyticQueryServiceClient adServiceClient = new AnalyticQueryServiceClient(serviceName);
    RView view = RView.newInstance(ClientAppUtil.clientFilePath("/adserver/query.jsp"), "Query : (" + serviceName + ")");

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform query operation");
    cfg.executionErrorMessage("Error performing query operation");
    new OperationTemplate(cfg) {
      // The parsed params and an input built from this request go to the client under the
      // operation name "query". The service name is passed to both the constructor and the call.
      protected AGSResponse doOperation(JSONObject params) {
        return adServiceClient.handleRequest(serviceName, "query", params, ClientAppUtil.createAGSInput(rreq));
      }
      // The operation result is converted to response JSON and exposed to query.jsp as
      // "queryResponse".
      protected Map<String,Object> requestAttributes(AGSResponse response) {
        return RUtil.toMap(new Object[] {
          "adServiceClient", adServiceClient,
          "queryResponse", response.toResponseJson()
        });
      }
    }.execute();
  }

  private void queryInfo(RRequest rreq, final String serviceName) throws IOException, ServletException {
    final AnalyticQueryServiceClient adServiceClient = new AnalyticQueryServiceClient(serviceName);
    RView view = RView.newInstance(ClientAppUtil.clientFilePath("/adserver/queryInfo.jsp"), "Query Info : (" + serviceName + ")");
    
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform queryInfo operation");
    cfg.executionErrorMessage("Error performing queryInfo operation");
    new OperationTemplate(cfg) {
      protected AGSResponse doOperation(JSONObject params) {
        // Same flow as query, but the client is called with the operation name "queryInfo".
        return adServiceClient.handleRequest(serviceName, "queryInfo", params, ClientAppUtil.createAGSInput(rreq));
      }
      protected Map<String,Object> requestAttributes(AGSResponse response) {
        // The converted result is exposed as "queryInfoResponse", which is the key queryInfo.jsp
        // reads instead of "queryResponse".
        return RUtil.toMap(new Object[] {
          "adServiceClient", adServiceClient,
          "queryInfoResponse", response.toResponseJson()
        });
      }
    }.execute();
    
  }

}
