/*
 * Dispatches each request on the map service by its operation. With no operation it serves the
 * service resource, or a KMZ of the whole map. Export runs through an OperationTemplate whose
 * hooks check parameters, call the service and pick the reply. generateKml in KMZ format becomes a
 * map image of the chosen layers, and every other operation goes to ServiceRequests.operation.
 * Paths come from MapUtil.path, so below jobs/<id> the same code reaches the job's result map.
 */
package com.esri.client.app.mapserver;

import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.ServiceRequests;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.client.util.ClientUtil;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RLink;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * A map service: its resource as HTML, JSON or KMZ, and its operations export, identify, find,
 * generateKml, cacheInfo, queryDomains, queryLegends and queryDataElements. Below jobs/&lt;id&gt;
 * it is the job's result map; a geoprocessing result drawn as a map comes here as an export of
 * that map, showing the result's layer (the gpResultLayerId attribute).
 */
public class MapServerHandler implements RHandler {
  /**
   * Each name here that falls through to ServiceRequests.operation also names its view,
   * /mapserver/<name>.jsp.
   */
  private static final String[] OPERATIONS = {"export", "identify", "find", "generateKml", "cacheInfo", "queryDomains",
      "queryLegends", "queryDataElements"};

  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    MapServiceClient client = new MapServiceClient(serviceName);
    String operation = null;
    // No break: when more than one name matches, the last one in the array wins, and no match
    // leaves operation null.
    for (String name : OPERATIONS) {
      operation = rreq.isOperation(name) ? name : operation;
    }
    // Null means the service itself was requested, not an operation.
    if (operation == null) {
      mapserver(rreq, serviceName, client);
    } else if (operation.equals("export")) {
      export(rreq, serviceName, client);
    } else if (operation.equals("generateKml") && rreq.getFormat() == RFormat.KMZ) {
      String layers = rreq.param("layers");
      // A missing or empty layers parameter gives null, so no layer filter is passed; layers=0,2
      // gives "show:0,2". docName defaults to the service's true name.
      MapImageKMZHandler.mapImage(rreq, rreq.param("docName", ClientUtil.getTrueServiceName(serviceName)),
          RUtil.isEmptyString(layers) ? null : "show:" + layers);
    } else {
      ServiceRequests.operation(rreq, client, MapUtil.path(rreq, ""), operation,
          RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/" + operation + ".jsp"), operation + " (" + serviceName + ")"));
    }
  }

  private void mapserver(RRequest rreq, String serviceName, MapServiceClient client) throws IOException, ServletException {
    // The resource in KMZ format is the whole map image, with no layer filter.
    if (rreq.getFormat() == RFormat.KMZ) {
      MapImageKMZHandler.mapImage(rreq, ClientUtil.getTrueServiceName(serviceName), null);
      return;
    }
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/mapserver.jsp"), serviceName + " (MapServer)");
    view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq) + "?wsdl"));
    // The SOAP link is always added; WMS is added only with that extension, and WMTS only when the
    // resource has tileInfo.
    if (client.supportsExtension("WMSServer")) {
      view.addLink(new RLink("WMS", ClientUrlUtil.soapService(rreq) + "/WMSServer?request=GetCapabilities&service=WMS"));
    }
    if (client.resource().has("tileInfo")) {
      view.addLink(new RLink("WMTS", ClientUrlUtil.service(rreq) + "/WMTS/1.0.0/WMTSCapabilities.xml"));
    }
    view.addLink(new RLink("Legend", ClientUrlUtil.legend(rreq)));
    view.addLink(new RLink("All Layers and Tables", ClientUrlUtil.allLayers(rreq)));
    // Only four of the eight operations are passed to the resource view.
    ServiceRequests.resource(rreq, client, MapUtil.path(rreq, ""), view, "serviceInfo",
        "export", "identify", "find", "generateKml");
  }

  private void export(final RRequest rreq, String serviceName, final MapServiceClient client) throws IOException, ServletException {
    // Set as a request attribute, not read from the parameters.
    final Object resultLayerId = rreq.get("gpResultLayerId");
    Object resultName = rreq.get("gpParamName");
    // For example, gpParamName Output on service Elev gives "Export Map: Output (Elev)".
    RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/export.jsp"),
        "Export Map" + (resultName == null ? "" : ": " + resultName) + " (" + serviceName + ")");
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.IMAGE, RFormat.KMZ);
    cfg.paramsErrorMessage("Unable to export map");
    cfg.executionErrorMessage("Error exporting map");
    // The image content type follows the format parameter, png when it is absent.
    cfg.imageContentType(ClientUtil.getImageMimeType(rreq.param("format", "png")));
    cfg.kmzFileName("export.kmz");

    new OperationTemplate(cfg) {
      @Override
      protected void paramsCheck(JSONObject params) {
        // Records the error on the request instead of throwing.
        if (!params.has("bbox")) {
          rreq.addErrorMessage("bbox must be specified");
        }
        // An explicit layers parameter wins; otherwise result layer 3 gives "show:3".
        if (resultLayerId != null && !params.has("layers")) {
          params.put("layers", "show:" + resultLayerId);
        }
        // KML drapes the image over geographic coordinates.
        if (rreq.getFormat() == RFormat.KMZ) {
          // Overrides any imageSR the request gave.
          params.put("imageSR", 4326);
        }
      }

      @Override
      protected AGSResponse doOperation(JSONObject params) {
        // Below a job, the empty path becomes "jobs/<id>".
        return client.handleRequest(MapUtil.path(rreq, ""), "export", params, ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response) {
        // The response JSON reaches the view as exportResponse.
        return RUtil.toMap("exportResponse", response.toResponseJson());
      }

      @Override
      protected void handleResponse(AGSResponse response) throws ServletException, IOException {
        // A KMZ export that succeeded is wrapped from the image href and extent; a failed one
        // falls to the template's own handling.
        if (rreq.getFormat() == RFormat.KMZ && !response.isErrorResponse()) {
          JSONObject map = response.toResponseJson();
          MapImageKMZHandler.writeKmz(rreq, "export", MapImageKMZHandler.overlay("export", map.getString("href"),
              MapImageKMZHandler.box(rreq, map.getJSONObject("extent"))), "export.kmz");
        } else {
          // Cache headers are set only on this branch, before the template writes.
          ClientAppUtil.setCacheControlHeaders(client, rreq);
          super.handleResponse(response);
        }
      }
    }.execute();
  }
}
