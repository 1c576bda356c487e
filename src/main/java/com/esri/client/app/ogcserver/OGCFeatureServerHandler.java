/*
 * Turns the OGC operation-type token into a page pair: a view name and a path below the service.
 * It then serves that page. Every type except items and a single item is read as a static resource
 * through ServiceRequests.resource. Those two run through OperationTemplate instead, so the
 * request parameters are forwarded as a query and GeoJSON is allowed as an output format.
 */
package com.esri.client.app.ogcserver;

import com.esri.client.AGSResponse;
import com.esri.client.ServiceClient;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.ServiceRequests;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * Serves an OGC features service by the OGCFEATURE_OPERATION_TYPE token: the landing page, api,
 * conformance, the collections, a collection, its schema and queryables (resources of the service),
 * and its items or one item (queries forwarded to the service, also as GeoJSON).
 */
public class OGCFeatureServerHandler implements RHandler {

  public void service(final RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    // A missing or empty type token falls back to the landing page.
    String type = RUtil.nonEmptyString(rreq.getNamedToken("OGCFEATURE_OPERATION_TYPE"), "OGCFEATURE_LANDING");
    // This path is built for every type, though only the collection pages use it; layerId 3 gives
    // "collections/3".
    String collection = "collections/" + rreq.getNamedToken("layerId");
    final ServiceClient client = new ServiceClient(serviceName, "OGCFeatureServer");
    // page[0] names both the JSP and the request attribute of a resource; page[1] is the path
    // below the service, where empty means the root.
    String[] page;
    switch (type) {
      case "OGCFEATURE_API": page = new String[] {"api", "api"}; break;
      case "OGCFEATURE_CONFORMANCE": page = new String[] {"conformance", "conformance"}; break;
      case "OGCFEATURE_COLLECTIONS": page = new String[] {"collections", "collections"}; break;
      case "OGCFEATURE_COLLECTIONS_LAYER": page = new String[] {"collection", collection}; break;
      case "OGCFEATURE_COLLECTIONS_LAYER_SCHEMA": page = new String[] {"schema", collection + "/schema"}; break;
      case "OGCFEATURE_COLLECTIONS_LAYER_QUERYABLES": page = new String[] {"queryables", collection + "/queryables"}; break;
      case "OGCFEATURE_COLLECTIONS_LAYER_ITEMS": page = new String[] {"items", collection}; break;
      case "OGCFEATURE_COLLECTIONS_LAYER_ITEM_FEATURE_ID":
        page = new String[] {"item", collection + "/items/" + rreq.getNamedToken("featureId")};
        break;
      default: page = new String[] {"landing", ""};
    }
    // The title gains the path only when there is one, as in "Cities (OGCFeatureServer) :
    // collections/3/schema"; the landing page keeps just the service part.
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/ogcserver/" + page[0] + ".jsp"),
        serviceName + " (OGCFeatureServer)" + (page[1].isEmpty() ? "" : " : " + page[1]));
    // Only the two type names ending in ITEMS or FEATURE_ID are queries; every other case, the
    // landing default included, is served as a resource and returns here.
    if (!type.endsWith("ITEMS") && !type.endsWith("FEATURE_ID")) {
      ServiceRequests.resource(rreq, client, page[1], view, page[0]);
      return;
    }
    // Items are read without parameters too, and the operation is always "items".
    final String path = page[1];
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.GEOJSON);
    // Without this, the template would answer a parameterless HTML request with its form page and
    // a parameterless JSON request with 400.
    cfg.emptyQueryStringAllowed(true);
    cfg.executionErrorMessage("Error performing items operation");
    new OperationTemplate(cfg) {
      @Override
      protected AGSResponse doOperation(JSONObject params) {
        return client.handleRequest(path, "items", params, ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response) {
        return RUtil.toMap("items", response.toResponseJson());
      }
    }.execute();
  }
}
