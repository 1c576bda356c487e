/*
 * Serves a dynamic layer. When the request names one of the listed operations, it runs that
 * operation on the dynamicLayer path and stops. Otherwise it builds the layer resource through
 * StaticResourceTemplate. That resource is the drawn map layer's info with every key of the
 * request's layer object written over it, or just the layer object's keys when
 * MapUtil.dynamicLayerPath gives no path.
 */
package com.esri.client.app.mapserver;

import com.esri.client.ServiceClient;
import com.esri.client.app.templates.ServiceRequests;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * A dynamic layer of a map or feature service, described by the request's "layer" parameter: its
 * resource (that of the map layer it draws, with the parameter's settings over it) and its
 * operations query, generateRenderer and queryAttachments.
 */
public class DynamicLayerHandler implements RHandler {
  private static final String[] OPERATIONS = {"query", "generateRenderer", "queryAttachments"};

  public void service(final RRequest rreq) throws IOException, ServletException {
    final ServiceClient client = MapUtil.client(rreq);
    // Checked in array order, and the first match returns, so the resource branch below runs only
    // when none matched.
    for (String operation : OPERATIONS) {
      if (rreq.isOperation(operation)) {
        ServiceRequests.operation(rreq, client, MapUtil.path(rreq, "dynamicLayer"), operation,
            RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/" + operation + ".jsp"), "Dynamic Layer : " + operation));
        return;
      }
    }
    final String layerPath = MapUtil.dynamicLayerPath(rreq);
    final JSONObject layer = (JSONObject) rreq.get("layer");
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/layer.jsp"), "Dynamic Layer");
    new StaticResourceTemplate(new StaticResourceTemplate.Config(rreq, view)) {
      @Override
      protected JSONObject doResource() {
        // A null path gives an empty object, so the result is made of the layer parameter's keys
        // alone.
        JSONObject info = layerPath == null ? new JSONObject()
            : client.handleRequest(layerPath, "", null, ClientAppUtil.createAGSInput(rreq)).toResponseJson();
        // An error response is returned unchanged, without the overrides. On overlapping keys the
        // layer parameter wins: a drawingInfo given in it replaces the map layer's.
        if (!info.has("error")) {
          layer.keySet().forEach(key -> info.put(key, layer.get(key)));
        }
        return info;
      }

      @Override
      protected Map<String, Object> requestAttributes(JSONObject response) {
        return RUtil.toMap("layerInfo", response);
      }
    }.execute();
  }
}
