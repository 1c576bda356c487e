// Stand-in for the client library's feature service client: a FeatureServer of the site folder.
// Resources and properties come from its file (flags "sds", "customData", "arcObjects11"). Edits,
// replicas, jobs (async=true) and attachment edits are answered from the request, replicas and
// jobs kept in memory; all layers, symbol images, attachments and HTML popups are computed as a
// map service's are; layer metadata and assets are the service's files (DiscoveryAdminUtil).
package com.esri.client.featureserver;

import com.esri.client.AGSResponse;
import com.esri.client.Engine;
import com.esri.client.ServiceClient;
import com.esri.client.ags.AGSInput;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.discovery.app.util.DiscoveryAdminUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Answers feature service requests from the service's file, and answers edits, attachment edits,
 * replicas and asynchronous jobs from the request itself. Edits touch no stored features: adds get
 * new ids from a counter shared by all services (the first is 1001), updates report the object ids
 * sent and deletes the ids given. Replicas, jobs and aggregated resources live in one static map
 * keyed by service name, kind and id, so they last only while the process runs and are shared by
 * every client of the same service.
 */
public class FeatureServiceClient extends ServiceClient {
  private static final Map<String, JSONObject> STORE = new ConcurrentHashMap<String, JSONObject>();
  private static final AtomicLong OBJECT_IDS = new AtomicLong(1000);

  public FeatureServiceClient(String serviceName) {
    super(serviceName, "FeatureServer");
  }

  public JSONObject featureServiceResource() {
    return resource();
  }

  public JSONObject getNonCachedFeatureServerJSON(AGSResponse response) {
    return response.toResponseJson();
  }

  public boolean isSDSService() {
    return properties().optBoolean("sds");
  }

  public boolean isCustomdataService() {
    return properties().optBoolean("customData");
  }

  public boolean isArcObjects11Service() {
    return properties().optBoolean("arcObjects11");
  }

  public JSONObject getLayer(long layerId) {
    return getResource("layers/" + layerId);
  }

  public JSONObject getLayer(long layerId, boolean refresh) {
    return getLayer(layerId);
  }

  public String getLayerName(long layerId) {
    JSONObject layer = getLayer(layerId);
    return layer == null ? null : layer.optString("name", null);
  }

  /** Whether the layer has the capability (any case), at its top level or in its advancedQueryCapabilities. */
  public boolean layerSupportsAdvancedCapabilities(long layerId, String capability) {
    JSONObject layer = getLayer(layerId);
    JSONObject[] places = layer == null ? new JSONObject[0]
        : new JSONObject[] {layer, layer.optJSONObject("advancedQueryCapabilities", new JSONObject())};
    for (JSONObject place : places) {
      for (String key : place.keySet()) {
        if (key.equalsIgnoreCase(capability) && place.optBoolean(key)) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean hasMultiPatchGeometryLayer(long layerId) {
    JSONObject layer = getLayer(layerId);
    return layer != null && "esriGeometryMultiPatch".equals(layer.optString("geometryType"));
  }

  public JSONObject getAdvancedSymbolsLayers(long layerId) {
    return STORE.get(key("aggregated", "advancedSymbolsLayers_" + layerId));
  }

  public void cacheToAggregatedResource(String name, JSONObject value) {
    if (value == null) {
      STORE.remove(key("aggregated", name));
    } else {
      STORE.put(key("aggregated", name), value);
    }
  }

  @Override
  public AGSResponse handleRequest(String resourcePath, String operation, JSONObject params, AGSInput input) {
    String path = resourcePath == null ? "" : resourcePath.replaceAll("^/+|/+$", "");
    String op = operation == null ? "" : operation;
    JSONObject p = params == null ? new JSONObject() : params;
    try {
      String[] ids = (path + "/").split("/");
      if (op.isEmpty() && path.matches("layers/\\d+/images/[^/]+")) {
        return MapServiceClient.symbolImage(getResource("layers/" + ids[1]), ids[3]);
      }
      if (op.isEmpty() && path.matches("layers/\\d+/\\d+/attachments/\\d+")) {
        return MapServiceClient.attachment(getResource(path.substring(0, path.lastIndexOf('/'))), Long.parseLong(ids[4]));
      }
      if (op.isEmpty() && path.matches("layers/\\d+/assets/[^/]+")) {
        return DiscoveryAdminUtil.fileResponse(serviceName, serviceType, path);
      }
      if (op.equals("metadata") && path.matches("layers/\\d+")) {
        return DiscoveryAdminUtil.fileResponse(serviceName, serviceType, path + "/metadata.xml");
      }
      JSONObject answer = answer(path, op, p, ids, input);
      AGSResponse response = answer != null ? AGSResponse.json(answer) : super.handleRequest(path, op, p, input);
      JSONObject json = response.toResponseJson();
      if (p.optBoolean("async") && op.matches("createReplica|synchronizeReplica|extractChanges|append") && json != null
          && !json.has("error")) {
        return AGSResponse.json(job(op, json, input));
      }
      if (op.equals("query")) {
        response.getResponseProperties().put("Last-Modified",
            DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC)));
      }
      return response;
    } catch (JSONException | NumberFormatException | IOException e) {
      return AGSResponse.json(Engine.error(400, "Unable to complete " + (op.isEmpty() ? path : op) + ": " + e.getMessage()));
    }
  }

  /** The answer the feature engine computes for the request, or null for the generic engine's. */
  private JSONObject answer(String path, String op, JSONObject p, String[] ids, AGSInput input) throws IOException {
    switch (op) {
      case "":
        return path.equals("layers") ? allLayers() : path.matches("layers/\\d+/\\d+/htmlPopup") ? htmlPopup(ids[1], ids[2])
            : path.matches("replicas(/.+)?|jobs/.+") ? stored(ids[0], path.substring(ids[0].length()).replaceFirst("^/", "")) : null;
      case "applyEdits":
        return path.isEmpty() ? new JSONObject().put("layerEditResults", layerEdits(p.opt("edits")))
            : editResults(layer(ids[1]), p, "adds", "updates", "deletes");
      case "addFeatures":
        return editResults(layer(ids[1]), new JSONObject().put("adds", p.opt("features")), "adds");
      case "updateFeatures":
        return editResults(layer(ids[1]), new JSONObject().put("updates", p.opt("features")), "updates");
      case "deleteFeatures":
        return editResults(layer(ids[1]), new JSONObject().put("deletes", p.opt("objectIds")), "deletes");
      case "createReplica":
        return createReplica(p, input);
      case "unregisterReplica":
        return STORE.remove(key("replicas", p.optString("replicaID"))) == null ? Engine.error(404, "Replica not found")
            : new JSONObject().put("success", true);
      case "synchronizeReplica":
        return synchronizeReplica(p);
      case "updateLayerMetadata":
        if (!p.optString("metadata").trim().startsWith("<")) {
          return Engine.error(400, "'metadata' must be the layer's metadata document (XML)");
        }
        DiscoveryAdminUtil.writeFile(serviceName, serviceType, path + "/metadata.xml", p.getString("metadata").getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("success", true);
      case "addAttachment":
        return p.has("attachment") || p.has("uploadId") ? new JSONObject().put("addAttachmentResult", result(OBJECT_IDS.incrementAndGet()))
            : Engine.error(400, "'attachment' is required");
      case "updateAttachment":
        return new JSONObject().put("updateAttachmentResult", result(Long.parseLong(p.optString("attachmentId"))));
      case "deleteAttachments":
        JSONArray deleted = new JSONArray();
        for (Object id : array(p.opt("attachmentIds"))) {
          deleted.put(result(Long.parseLong(id.toString())));
        }
        return new JSONObject().put("deleteAttachmentResults", deleted);
      default:
        return null;
    }
  }

  private JSONObject createReplica(JSONObject p, AGSInput input) {
    JSONArray layers = array(p.opt("layers"));
    for (Object id : layers) {
      layer(id.toString());
    }
    String id = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
    long now = System.currentTimeMillis();
    JSONObject replica = new JSONObject().put("replicaName", p.optString("replicaName", id)).put("replicaID", id)
        .put("replicaOwner", input == null ? null : input.getUser()).put("layers", layers)
        .put("syncModel", p.optString("syncModel", "none")).put("creationDate", now).put("lastSyncDate", now).put("replicaServerGen", 1);
    STORE.put(key("replicas", id), replica);
    return new JSONObject(replica.toString());
  }

  private JSONObject synchronizeReplica(JSONObject p) {
    JSONObject replica = STORE.get(key("replicas", p.optString("replicaID")));
    if (replica == null) {
      return Engine.error(404, "Replica not found");
    }
    replica.put("replicaServerGen", replica.optLong("replicaServerGen") + 1).put("lastSyncDate", System.currentTimeMillis());
    return new JSONObject().put("replicaName", replica.opt("replicaName")).put("replicaID", replica.opt("replicaID"))
        .put("replicaServerGen", replica.opt("replicaServerGen")).put("edits", layerEdits(p.opt("edits")));
  }

  /** The replicas of the service, a replica by id or name, or a job; a copy, or a 404 answer. */
  private JSONObject stored(String kind, String id) {
    List<JSONObject> replicas = new ArrayList<JSONObject>();
    for (Map.Entry<String, JSONObject> e : STORE.entrySet()) {
      if (e.getKey().startsWith(key("replicas", ""))) {
        replicas.add(e.getValue());
      }
    }
    replicas.sort((a, b) -> Long.compare(a.optLong("creationDate"), b.optLong("creationDate")));
    if (id.isEmpty()) {
      JSONArray list = new JSONArray();
      for (JSONObject r : replicas) {
        list.put(new JSONObject().put("replicaName", r.opt("replicaName")).put("replicaID", r.opt("replicaID")));
      }
      return new JSONObject().put("replicas", list);
    }
    JSONObject found = STORE.get(key(kind, id));
    for (JSONObject r : kind.equals("replicas") && found == null ? replicas : new ArrayList<JSONObject>()) {
      found = id.equals(r.optString("replicaName")) ? r : found;
    }
    return found == null ? Engine.error(404, kind.substring(0, kind.length() - 1) + " '" + id + "' not found")
        : new JSONObject(found.toString());
  }

  /** Runs an operation as a job: its answer is kept under the job, answered by the job's URL. */
  private JSONObject job(String op, JSONObject result, AGSInput input) {
    String id = "j" + UUID.randomUUID().toString().replace("-", "");
    long now = System.currentTimeMillis();
    // The job is stored as Completed with its result at once, unlike an ArcGIS asynchronous
    // operation, whose status URL can first report the job as still running.
    STORE.put(key("jobs", id), new JSONObject().put("jobId", id).put("operation", op).put("status", "Completed")
        .put("submissionTime", now).put("lastUpdatedTime", now).put("result", result));
    return new JSONObject().put("statusUrl",
        (input == null ? "" : input.getRequestContextUrl()) + "/rest/services/" + serviceName + "/FeatureServer/jobs/" + id);
  }

  /** The results of service-level edits: [{"id", "adds", "updates", "deletes"}...]. */
  private JSONArray layerEdits(Object edits) {
    JSONArray results = new JSONArray();
    for (Object e : array(edits)) {
      JSONObject edit = (JSONObject) e;
      results.put(editResults(layer(edit.opt("id").toString()), edit, "adds", "updates", "deletes").put("id", edit.getLong("id")));
    }
    return results;
  }

  /** addResults, updateResults, deleteResults for the kinds of edits: new ids, the features' ids, the ids. */
  private JSONObject editResults(JSONObject layer, JSONObject edits, String... kinds) {
    JSONObject results = new JSONObject();
    for (String kind : kinds) {
      JSONArray list = new JSONArray();
      for (Object edit : array(edits.opt(kind))) {
        // Nothing is written to the layer here, unlike an ArcGIS feature service, where the edits
        // change the layer's data. Every edit is reported as succeeded with a null globalId.
        list.put(result(kind.equals("adds") ? OBJECT_IDS.incrementAndGet() : kind.equals("deletes") ? Long.parseLong(edit.toString())
            : ((JSONObject) edit).getJSONObject("attributes").getLong(layer.optString("objectIdField", "OBJECTID"))));
      }
      results.put(kind.substring(0, kind.length() - 1) + "Results", list);
    }
    return results;
  }

  private JSONObject layer(String layerId) {
    JSONObject layer = getResource("layers/" + layerId);
    if (layer == null) {
      throw new JSONException("layer " + layerId + " not found");
    }
    return layer;
  }

  private static JSONObject result(long objectId) {
    return new JSONObject().put("objectId", objectId).put("globalId", JSONObject.NULL).put("success", true);
  }

  /** A JSON array, JSON text of one, or comma-separated values. */
  private static JSONArray array(Object value) {
    String s = value == null ? "" : value.toString().trim();
    return value instanceof JSONArray ? (JSONArray) value : s.startsWith("[") ? new JSONArray(s)
        : new JSONArray(s.isEmpty() ? new String[0] : s.split("\\s*,\\s*"));
  }

  private String key(String kind, String id) {
    return serviceName + "|" + kind + "|" + id;
  }
}
