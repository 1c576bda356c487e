// Stand-in for the client library's connector to the GIS server's scene cache store (a document
// database): a scene service's state, settings, description and records. Here the records of a
// service are the files of the site folder named by its "cacheRecords" property (a scene layer's
// files, its sublayers under sublayers/<id>): a record is the file of its name with any extension,
// JSON documents are answered as JSON and the other records as stored.
package com.esri.client.sceneserver;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemType;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.client.ServiceClient;
import com.esri.client.Site;
import com.esri.client.util.ClientUtil;
import com.esri.rf.HttpException;
import com.esri.rf.util.RUtil;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

public class SceneServerCacheConnector {
  private static final String TYPE = "SceneServer";

  public void validateIfServiceIsStarted(String serviceName) throws AdminException {
    String[] name = ClientUtil.splitServiceName(serviceName);
    Status status = new ServiceManager().getServiceStatus(name[0], name[1], TYPE);
    if (!"STARTED".equals(Status.toJSON(status).optString("realTimeState"))) {
      throw new AdminException("Service " + serviceName + " is not started");
    }
  }

  public JSONObject getSceneServerConfig(String serviceName) {
    return new ServiceClient(serviceName, TYPE).getServiceConfig();
  }

  /** Whether the service's cache is in a cloud or object store data item. */
  public boolean isCloudStore(String serviceName) {
    JSONObject config = getSceneServerConfig(serviceName);
    DataspaceManager items = SiteManager.getInstance().getDataspaceManager();
    String id = config.optString("cacheStoreId");
    String dir = config.optString("cacheDir");
    try {
      DataItem item = !id.isEmpty() ? items.findItemById(id, false) : dir.startsWith("/cloudStores") ? items.findItemByPath(dir) : null;
      return item != null && (item.getType() == DataItemType.CLOUD_STORE || item.getType() == DataItemType.OBJECT_STORE);
    } catch (AdminException e) {
      return false;
    }
  }

  public String getPortalServiceItemId(String serviceName) {
    return new ServiceClient(serviceName, TYPE).getPortalItemId();
  }

  public JSONObject getServiceDescription(String serviceName) {
    return getServiceDescriptionForSublayers(serviceName, null);
  }

  public JSONObject getServiceDescriptionForSublayers(String serviceName, String sublayerId) {
    try {
      return new JSONObject(new String(record(serviceName, sublayerId, "3dSceneLayer", true).asInputStream().readAllBytes(), StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new HttpException("Unable to read the description of " + serviceName, e);
    }
  }

  public SceneServiceCacheResponse getNode(String serviceName, String layer, String subLayer, String node) throws IOException {
    return record(serviceName, subLayer, "nodes/" + node + "/3dNodeIndexDocument", true);
  }

  public SceneServiceCacheResponse getNodeShared(String serviceName, String layer, String subLayer, String node) throws IOException {
    return record(serviceName, subLayer, "nodes/" + node + "/shared/sharedResource", true);
  }

  public SceneServiceCacheResponse getFeature(String serviceName, String layer, String subLayer, String node, String feature) throws IOException {
    return record(serviceName, subLayer, "nodes/" + node + "/features/" + feature, true);
  }

  public SceneServiceCacheResponse getGeometry(String serviceName, String layer, String subLayer, String node, String geometry, boolean isPointCloud) throws IOException {
    return record(serviceName, subLayer, "nodes/" + node + "/geometries/" + geometry, false);
  }

  /** The attribute record; without a sub-index, the record of the attribute or else its first one. */
  public SceneServiceCacheResponse getAttribute(String serviceName, String layer, String subLayer, String node, String attribute, String subIndex,
      boolean isPointCloud) throws IOException {
    String name = "nodes/" + node + "/attributes/" + attribute + (subIndex == null ? "" : "/" + subIndex);
    return subIndex == null && find(serviceName, subLayer, name) == null ? record(serviceName, subLayer, name + "/0", false)
        : record(serviceName, subLayer, name, false);
  }

  public SceneServiceCacheResponse getTexture(String serviceName, String layer, String subLayer, String node, String texture) throws IOException {
    return record(serviceName, subLayer, "nodes/" + node + "/textures/" + texture, false);
  }

  public SceneServiceCacheResponse getNodePage(String serviceName, String layer, String subLayer, String page) throws IOException {
    return record(serviceName, subLayer, "nodepages/" + page, true);
  }

  public SceneServiceCacheResponse getStats(String serviceName, String layer, String subLayer, String attribute) throws IOException {
    return record(serviceName, subLayer, "statistics/" + attribute, true);
  }

  public SceneServiceCacheResponse getStatsPCLSLayer(String serviceName, String layer, String subLayer, String attribute) throws IOException {
    return record(serviceName, subLayer, "statistics/" + attribute, false);
  }

  public SceneServiceCacheResponse getResource(String serviceName, String layer, String subLayer, String resource) throws IOException {
    return record(serviceName, subLayer, resource, false);
  }

  public SceneServiceCacheResponse getVariable(String serviceName, String layer, String subLayer, String key) throws IOException {
    return record(serviceName, subLayer, key, true);
  }

  /** The file of the record: the one of its name, or of its name with an extension; null when none. */
  private File find(String serviceName, String subLayer, String name) {
    File dir = new File(Site.dir(), new ServiceClient(serviceName, TYPE).properties().optString("cacheRecords"));
    File base = new File(subLayer == null ? dir : new File(dir, "sublayers/" + subLayer), name);
    File[] files = name.contains("..") ? null : base.getParentFile().listFiles((d, n) -> n.equals(base.getName()) || n.startsWith(base.getName() + "."));
    if (files == null) {
      return null;
    }
    Arrays.sort(files);
    return Arrays.stream(files).filter(File::isFile).findFirst().orElse(null);
  }

  /** The record, with its type from its name; a gzipped JSON document is inflated when asked. */
  private SceneServiceCacheResponse record(String serviceName, String subLayer, String name, boolean inflateJson) throws IOException {
    File file = find(serviceName, subLayer, name);
    if (file == null) {
      throw new HttpException(404, "Record " + name + " not found");
    }
    String n = file.getName();
    byte[] bytes = Files.readAllBytes(file.toPath());
    if (n.matches(".*\\.json(\\.gz)?")) {
      return new SceneServiceCacheResponse(inflateJson && n.endsWith(".gz") ? new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes() : bytes,
          "application/json");
    }
    return new SceneServiceCacheResponse(bytes, n.endsWith(".gz") ? "application/octet-stream+gzip" : n.endsWith(".ktx2") ? "image/ktx2"
        : RUtil.guessContentTypeFromName(n));
  }
}
