package com.esri.client.app.mapserver;

import com.esri.client.app.templates.ServiceRequests;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.rf.HttpException;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * A layer or table of a map service, or of a job's result map: its resource as HTML or JSON, and
 * its operations query, queryRelatedRecords, generateRenderer, queryAttachments, queryAnalytic and
 * getEstimates.
 */
public class MapLayerHandler implements RHandler {
  private static final String[] OPERATIONS = {"query", "queryRelatedRecords", "generateRenderer", "queryAttachments",
      "queryAnalytic", "getEstimates"};
  private final MapServiceClient client;

  /** A layer of a job's result map; its id is read from the request. */
  public MapLayerHandler(String serviceName) {
    this.client = new MapServiceClient(serviceName);
  }

  /** A layer of the service; 404 when the service has no such layer. */
  public MapLayerHandler(String serviceName, String layerId) {
    this(serviceName);
    if (client.getLayer(Long.parseLong(layerId)) == null) {
      throw new HttpException(404, "Layer not found");
    }
  }

  public void service(RRequest rreq) throws IOException, ServletException {
    String path = MapUtil.layerPath(rreq);
    String title = MapUtil.layerName(rreq, client, path) + " (ID: " + rreq.getNamedToken("layerId") + ")";
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/layer.jsp"), title);
    ServiceRequests.serve(rreq, client, path, view, "layerInfo", "/mapserver", OPERATIONS);
  }
}
