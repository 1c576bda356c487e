package com.esri.client.app.mapserver;

import com.esri.client.AGSResponse;
import com.esri.client.ServiceClient;
import com.esri.client.app.ClientRequestParser;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.featureserver.FeatureServiceClient;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.rf.Breadcrumb;
import com.esri.rf.HttpException;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

import java.io.IOException;

/**
 * What the map service handlers share: the client of the request's service, resource paths (below
 * jobs/&lt;id&gt; they are paths in the job's result map), the layer of a path or of a dynamic
 * layer, and the bytes of a resource (an image or an attachment).
 */
public final class MapUtil {

  private MapUtil() {
  }

  /** The client of the request's service: its map service, or the feature service of a dynamic layer. */
  public static ServiceClient client(RRequest rreq) {
    String serviceName = rreq.getNamedToken("serviceName");
    return "FeatureServer".equalsIgnoreCase(rreq.getNamedToken("serviceType")) ? new FeatureServiceClient(serviceName) : new MapServiceClient(serviceName);
  }

  /** The resource path below the service; below jobs/&lt;id&gt; the path in the job's result map. */
  public static String path(RRequest rreq, String path) {
    String jobId = rreq.getNamedToken("jobId");
    return jobId == null ? path : "jobs/" + jobId + (path.isEmpty() ? "" : "/" + path);
  }

  /** The path of the request's layer. */
  public static String layerPath(RRequest rreq) {
    return path(rreq, "layers/" + rreq.getNamedToken("layerId"));
  }

  /** The layer's name (its id when it has none); the layer breadcrumb, when there is one, gets it. */
  public static String layerName(RRequest rreq, ServiceClient client, String layerPath) {
    JSONObject layer = client.handleRequest(layerPath, "", null, ClientAppUtil.createAGSInput(rreq)).toResponseJson();
    String name = layer == null ? rreq.getNamedToken("layerId") : layer.optString("name", rreq.getNamedToken("layerId"));
    Breadcrumb crumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
    if (crumb != null) {
      crumb.setName(name);
    }
    return name;
  }

  /**
   * The path of the map layer that the request's dynamic layer (its "layer" parameter) draws, or
   * null for another kind of source; 400 without a valid layer parameter.
   */
  public static String dynamicLayerPath(RRequest rreq) {
    JSONObject layer = (JSONObject) rreq.get("layer");
    if (layer == null) {
      throw new HttpException(400, "'layer' param invalid");
    }
    JSONObject source = layer.getJSONObject("source");
    return "mapLayer".equals(source.optString("type")) ? path(rreq, "layers/" + source.optLong("mapLayerId")) : null;
  }

  /** The path of the request's feature of a dynamic layer: a feature of its map layer. */
  public static String dynamicFeaturePath(RRequest rreq) {
    String layerPath = dynamicLayerPath(rreq);
    rreq.throwNotFoundHE(layerPath == null);
    return layerPath + "/" + rreq.getNamedToken("featureId");
  }

  /** Writes the bytes of the resource at path with their content type, or answers 304 for their ETag. */
  public static void writeBytes(RRequest rreq, ServiceClient client, String path) throws IOException {
    AGSResponse response = client.handleRequest(path, "", null, ClientAppUtil.createAGSInput(rreq));
    if (response.isErrorResponse()) {
      JSONObject error = response.toResponseJson().getJSONObject("error");
      throw new HttpException(error.optInt("code", 500), error.optString("message"));
    }
    if (rreq.etagMatch(DigestUtils.md5Hex(response.getResponse()))) {
      return;
    }
    ClientAppUtil.setCacheControlHeaders(client, rreq);
    rreq.writeByteArrayResponse(response.getResponse(), RUtil.toMap("Content-Type", response.getContentType(),
        "Content-Disposition", response.getResponseProperties().optString("Content-Disposition", null)));
  }
}
