/*
 * Answers scene-service REST requests from two kinds of source: service and layer JSON
 * descriptions, and scene-layer resource files such as nodes, geometries, textures and attributes.
 * service() resolves the service's storage settings and its description, stores the description in
 * a field, and then dispatches on which named tokens the route filled in. Requests built with a
 * tile resource go to sceneTile(), which maps the path to a stored file or object and streams it.
 * Other requests are answered from the description or handed to SceneTileCouchDBReader. Storage
 * settings, descriptions, point-cloud flags and managed cache layouts are memoised through
 * ClientUtil.passThruCache under per-service keys.
 */
package com.esri.client.app.sceneserver;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemType;
import com.esri.arcgis.discovery.cache.CacheRandomAccessFile;
import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.app.mapserver.TileDescriptor;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.sceneserver.SceneServerCacheConnector;
import com.esri.client.util.ClientUtil;
import com.esri.rf.HttpException;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RequestContext;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.RandomStringUtils;

/**
 * Holds per-call state in two fields, serviceDescription and tileResource, that service() and
 * sceneTile() overwrite. What one call sees can therefore depend on earlier calls made on the same
 * instance.
 */
public class SceneServerHandler implements RHandler {

  protected static final String IMAGE_JPEG = "image/jpeg";
  private static final String IMAGE_PNG = "image/png";
  protected static final String APPLICATION_OCTET_STREAM_CHARSET_BINARY = "application/octet-stream; charset=binary";
  protected static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
  protected static final String APPLICATION_OCTET_STREAM_ZIP = "application/octet-stream+gzip";
  protected static final String APPLICATION_JSON = "application/json;charset=UTF-8";
  private static final String DEFLATE = "deflate";
  protected static final String GZIP = "gzip";
  protected static final String CONTENT_TYPE = "Content-Type";
  protected static final String CONTENT_ENCODING = "Content-Encoding";
  protected static final String CONTENT_DISPOSITION = "Content-Disposition";
  private static final String ACCESS_CONTROL_EXPOSE_HEADERS = "Access-Control-Expose-Headers";
  protected static final String CONTENT_LENGTH = "Content-Length";
  private static final String CACHE_CONTROL = "Cache-Control";
  private static final String MAX_AGE_ONE_DAY = "max-age=86400"; //86400 secs = 24 hrs i.e one day.
  private static final String CLOUD_STORES = "/cloudStores";
  private static final String DATA_STORES = "/dataStores";
  private static final String FILE_SHARES = "/fileShares";
  /**
   * File name of a layer description inside an exploded package or a file-store cache, read at the
   * cache root or under sublayers/<id>/.
   */
  private static final String EXPLODED_SCENESERVICEDESCRIPTIONFILE_GZ = "3dSceneLayer.json.gz";
  /**
   * Object key of the description in a non-exploded cloud or managed cache. It is read as cacheURL
   * + "/" + this value.
   */
  private static final String SCENESERVICEDESCRIPTIONFILE_GZ = "0";
  private static final String SCENESERVICEDESCRIPTIONFILE_JSON = "sceneserver.json";
  /**
   * Default tileResource for non-managed cloud caches when a request names no resource.
   */
  private static final String SCENESERVICEDESCRIPTION_FROM_LAYER_FILE_JSON = "0";
  private static final String IMAGE_KTX2 = "image/ktx2";

  /**
   * Source of service state, configuration, descriptions and portal item ids for every request
   * handled here.
   */
  private SceneServerCacheConnector sceneServerCacheConnector;
  /**
   * Replaced on each service() call and read by the dispatch helpers. It is either a wrapper built
   * by fixServiceDescription or null.
   */
  private JSONObject serviceDescription;
  /**
   * Path of the requested layer resource, relative to the layer. Null or empty means a metadata
   * request. sceneTile() rewrites it in place by stripping a sublayer segment, applying a default
   * or adding a file suffix.
   */
  private String tileResource = null;

  /**
   * Leaves tileResource null, so every request on this instance is answered from JSON descriptions
   * rather than streamed files.
   */
  public SceneServerHandler() {
    sceneServerCacheConnector = AGSConnectorFactory.getConnector().getSceneServerCacheConnector();
  }

  /**
   * Used when the route carries a resource path. A non-empty value sends layer requests that
   * resolve to a layer into sceneTile() instead of returning metadata.
   */
  public SceneServerHandler(String tileResource) {
    this.tileResource = tileResource;
    sceneServerCacheConnector = AGSConnectorFactory.getConnector().getSceneServerCacheConnector();
  }

  /**
   * Takes an injected connector and leaves tileResource null.
   */
  public SceneServerHandler(SceneServerCacheConnector sceneServerCacheConnector) {
    this.sceneServerCacheConnector = sceneServerCacheConnector;
  }

  public void service(RRequest rreq) throws IOException, ServletException {

    String serviceName = rreq.getNamedToken("serviceName");

    try {
      // Any failure here, including one that is not a "not started" error, is reported as HTTP 500
      // before any configuration is read.
      sceneServerCacheConnector.validateIfServiceIsStarted(serviceName);
    } catch (Exception e) {
      throw new HttpException(500, "The Service " + serviceName + " is not available to process request");
    }

    // Both flags only test whether the route filled the token; the token's value is not used.
    boolean allLayers = !RUtil.isEmptyString(rreq.getNamedToken("all_layers"));
    boolean voxelLayer = !RUtil.isEmptyString(rreq.getNamedToken("layer"));

    String layerId = rreq.getNamedToken("layerName");
    String nodeIndex = rreq.getNamedToken("nodes");
    String statsAttribute = rreq.getNamedToken("statistics");
    String nodepageID = rreq.getNamedToken("nodepages");
    String resourceID = rreq.getNamedToken("resources");
    String sublayerId = rreq.getNamedToken("subLayerId");
    boolean isVoxel = !RUtil.isEmptyString(rreq.getNamedToken("voxel"));
    // Checked before getProcessingInformation, so the cloud flag comes from the connector, not
    // from the cached storage settings.
    boolean isCloudStore = sceneServerCacheConnector.isCloudStore(serviceName);
    String serviceType = rreq.getNamedToken("serviceType");
    // Cached per service name and type, so a configuration change is not seen until that cache
    // entry goes.
    HashMap<String, String> processingInformationMap = getProcessingInformation(serviceName, serviceType);

    // Must run before every branch below, because they all read this.serviceDescription.
    this.serviceDescription = getServiceDescription(serviceName, sublayerId, isCloudStore, processingInformationMap);

    // Set before dispatch, ahead of any body being written.
    setCommonHeaders(rreq);

    // Branch order matters. all_layers wins over layer, and a plain service request needs all
    // three of layerName, subLayerId and voxel to be absent, so a voxel token alone goes to the
    // layer branch.
    if (allLayers) {
      alllayers(rreq);
    } else if (voxelLayer) {
      // Voxel layer request: returns the first layer of the service
      voxelLayer(rreq);
    } else if (layerId == null && sublayerId == null && !isVoxel) {
      sceneserver(rreq);
    } else {
      if (!RUtil.isEmptyString(sublayerId))
        // Update layerId to use sublayerId for direct sublayer requests
        layerId = sublayerId;

      // Get layer
      JSONObject layer = getLayer(layerId);

      // Metadata is answered here only without a tile resource. A null layer falls through, so
      // sceneLayer may still serve files or SceneTileCouchDBReader output for an id missing from
      // the description.
      if (RUtil.isEmptyString(this.tileResource) && layer != null) {
        // Layer metadata request
        layer(rreq, layer);
        return;
      }

      // Computed only for layer requests and cached per service and layer id.
      boolean isPCLSLayer = isPLCSLayer(serviceName, layerId, layer);

      sceneLayer(rreq, serviceName, layerId, sublayerId, nodeIndex, nodepageID, statsAttribute, isVoxel, layer, isPCLSLayer, resourceID, isCloudStore, processingInformationMap);
    }
  }

  /**
   * Looks up a layer by id in the stored description. Returns the whole description when it has no
   * layers array or the array is empty, and returns null when no entry matches.
   */
  private JSONObject getLayer(String layerId) {
    JSONArray layers = this.serviceDescription.optJSONArray("layers");

    // serviceDescription is itself a layer description in that case
    if (layers == null || layers.length() == 0)
      return this.serviceDescription;

    JSONObject layer;
    for (int i = 0; i < layers.length(); i++) {
      layer = layers.getJSONObject(i);
      String lId = layer != null ? layer.optString("id") : null;
      // optString renders a numeric id as text, so layerId "0" matches {"id":0}. The match ignores
      // case, and the first match wins when ids repeat.
      if (lId != null && lId.equalsIgnoreCase(layerId))
        return layer;
    }

    return null;
  }

  /**
   * Routes a layer request either to streamed storage or to the JSON readers, using the storage
   * settings and the first non-null resource token.
   */
  private void sceneLayer(RRequest rreq, String serviceName, String layerId, String subLayerId, String nodeIndex, String nodepageID, String statsAttribute, boolean isVoxel, JSONObject layer, boolean isPCLSLayer, String resourceID, boolean isCloudStore,
          HashMap<String, String> processingInformationMap) throws IOException, ServletException {
    // Scene layer
    String dataStoreCacheDir = processingInformationMap.get("dataStoreCacheDir");
    // Streaming needs a folder cache directory or a cloud store plus a tile resource. Otherwise
    // even a resource request is answered from JSON.
    if ((dataStoreCacheDir != null || isCloudStore) && this.tileResource != null) {
      // accessing scenelayer resources and files
      sceneTile(rreq, serviceName, layerId, subLayerId, dataStoreCacheDir, isPCLSLayer, isCloudStore, isVoxel, processingInformationMap);
      return;
    }

    // accessing scenelayer via json resources
    String etagValue = rreq.getIfNoneMatchRequestHeader();
    // Publishes the client's If-None-Match value in the request context, presumably so the reader
    // calls below can compare against it.
    RequestContext.setRequestEtag(etagValue);
    SceneTileCouchDBReader couchDBReader = new SceneTileCouchDBReader(sceneServerCacheConnector);
    // Only the first non-null token is served, in the order nodepages, resources, nodes,
    // statistics, voxel. With none of them set, the layer JSON itself is returned.
    if (nodepageID != null) {
      couchDBReader.nodepages(rreq, serviceName, layerId, subLayerId, nodepageID);
    } else if (resourceID != null) {
      couchDBReader.resources(rreq, serviceName, layerId, subLayerId, resourceID);
    } else if (nodeIndex != null) {
      couchDBReader.nodes(rreq, serviceName, layerId, subLayerId, nodeIndex, isPCLSLayer);
    } else if (statsAttribute != null) {
      couchDBReader.stats(rreq, serviceName, layerId, subLayerId, statsAttribute, isPCLSLayer);
    } else if (isVoxel) {
      // Voxel layer variables request
      couchDBReader.variables(rreq, serviceName, layerId, subLayerId, this.tileResource, isPCLSLayer);
    } else {
      layer(rreq, layer);
    }
  }

  /**
   * Writes nothing when the layer is null.
   */
  private void layer(RRequest rreq, JSONObject layer) throws IOException {

    if (layer != null) {
      // The ETag is the SHA-1 hex of the layer's JSON text, so any change in its content or key
      // order gives a new tag. On a match the body is not written.
      if (rreq.etagMatch(DigestUtils.shaHex(layer.toString())))
        return;
      rreq.jsonObjectResponse(layer);
    }
  }

  /**
   * Wraps the description's layers array in a new object. getJSONArray throws when the description
   * has no "layers" key.
   */
  private void alllayers(RRequest request) throws IOException, ServletException {
    JSONObject layers = new JSONObject();
    layers.put("layers", this.serviceDescription.getJSONArray("layers"));

    if (request.etagMatch(DigestUtils.shaHex(layers.toString())))
      return;
    request.jsonObjectResponse(layers);
  }

  /**
   * Returns the first entry of layers, or the whole description when there are none.
   */
  private void voxelLayer(RRequest request) throws IOException, ServletException {
    JSONArray layersArray = this.serviceDescription.optJSONArray("layers");

    JSONObject layer;
    if (layersArray != null && layersArray.length() > 0)
      layer = layersArray.optJSONObject(0);
    else
      layer = this.serviceDescription;

    if (request.etagMatch(DigestUtils.shaHex(layer.toString())))
      return;

    request.jsonObjectResponse(layer);
  }

  /**
   * The ETag is taken over the full description even when the voxel branch sends a trimmed copy.
   */
  private void sceneserver(RRequest request) throws IOException, ServletException {
    if (request.etagMatch(DigestUtils.shaHex(serviceDescription.toString())))
      return;

    String layerType = serviceDescription.optString("layerType");
    if (layerType != null && layerType.equalsIgnoreCase("Voxel")) {
      // A voxel service returns a simplified resource without layers
      JSONObject jsonObj = new JSONObject(serviceDescription.toString());
      jsonObj.remove("layers");
      request.jsonObjectResponse(jsonObj);
    } else {
      request.jsonObjectResponse(serviceDescription);
    }
  }

  /**
   * Removes "_rev" in place and returns the same object.
   */
  private JSONObject cleanJSONResponse(JSONObject input) {
    if (input.has("_rev"))
      input.remove("_rev");
    return input;
  }

  /**
   * Lets cross-origin scripts read Content-Length and lets clients cache responses for one day.
   */
  private void setCommonHeaders(RRequest rreq) throws IOException {
    Map<String, Object> headers = new HashMap<>();
    headers.put(ACCESS_CONTROL_EXPOSE_HEADERS, CONTENT_LENGTH);
    headers.put(CACHE_CONTROL, MAX_AGE_ONE_DAY);

    rreq.setResponseHeaders(headers);
  }

  /**
   * Resolves the storage location, maps the tile path to a file suffix and content type, then
   * reads and streams the tile. Every exception is logged at FINE and answered as not found.
   */
  private void sceneTile(RRequest rreq, String serviceName, String layerId, String subLayerId, String cacheDir, boolean isPCLSLayer, boolean isCloudStore, boolean isVoxel, HashMap<String, String> processingInformationMap) {
    // Storage is one of three kinds: a local file path (cacheDir), an object store reached by
    // connection string and cacheURL, or a managed cache, which also uses the object-store
    // settings.
    try {
      String physicalCacheDir = cacheDir;

      String objectStore = null;
      String connectionString = null;
      CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType = null;
      String cacheURI = null;
      boolean isExploadedSlpk = false;

      // Boolean.parseBoolean is false for null or any text other than "true", so a missing setting
      // means not managed.
      boolean isManagedCache = Boolean.parseBoolean(processingInformationMap.get("isManagedCache"));

      // These keys are filled by getCloudStoreInfoFromDataItem. For a managed cache without them,
      // cacheURI ends up as the text "null".
      if (isCloudStore || isManagedCache) {
        connectionString = processingInformationMap.get("connectionString");
        objectStore = processingInformationMap.get("objectStore");
        cacheURI = processingInformationMap.get("cacheURL");
        String mediaStorageType = processingInformationMap.get("mediaStorageType");
        cacheRandomAccessFileType = CacheRandomAccessFile.CacheRandomAccessFileType.fromString(mediaStorageType);
        isExploadedSlpk = Boolean.parseBoolean(processingInformationMap.get("isExploadedSlpk"));

        if (isManagedCache) {
          // remove the sublayers/layerId portion from tileResource, as sublayer ids are not
          // present in a managed cache (cacheconfig.json)
          if (!RUtil.isEmptyString(this.tileResource)) {
            // Only the first sublayer segment goes. For example, "sublayers/3/nodes/5" becomes
            // "/nodes/5", leaving the leading slash.
            this.tileResource = this.tileResource.replaceFirst("sublayers/\\d+", "");
            // read subfolders of a managed service from cacheconfig.json
            if (!RUtil.isEmptyString(this.tileResource)) {
              // The map is loaded once per service from cacheconfig.json and cached.
              Map<String, String> cacheConfigMap = getCacheConfigMapFromManagedStore(serviceName, processingInformationMap);

              if (cacheConfigMap != null && cacheConfigMap.size() > 0) {
                // Keyed by the request's layerId. A layer with folder "L1" and cacheURL "svc" is
                // read under "svc/L1".
                String layerFolderPath = cacheConfigMap.get(layerId);
                if (!RUtil.isEmptyString(layerFolderPath))
                  // override cacheURL
                  cacheURI = cacheURI + '/' + layerFolderPath;
              }
            }
          }
        }
      }

      String contentType = null;
      String contentEncoding = null;
      String contentDisposition = null;
      String resource = null;

      // Non-exploded cloud caches skip the keyword table: the object is fetched under its bare
      // path, and type and encoding come from stored metadata. Elsewhere the first matching
      // keyword wins, so "nodes/1/geometries/0" is a geometry, not a node.
      if (isCloudStore && !isExploadedSlpk) {
        if (isManagedCache) {
          // default to the layer resource when no tile resource was given
          if (RUtil.isEmptyString(tileResource)) {
            // Managed caches fall back to the layer id (or "/sublayers/<id>") and mark the
            // response as JSON.
            if (RUtil.isEmptyString(subLayerId))
              tileResource = layerId;
            else
              tileResource = "/sublayers/" + layerId;
            contentType = APPLICATION_JSON;
          }
        } else {
          // default to the layer resource when no tile resource was given
          if (RUtil.isEmptyString(tileResource))
            tileResource = SCENESERVICEDESCRIPTION_FROM_LAYER_FILE_JSON;
        }
      } else if (tileResource.contains("geometries")) {
        // Geometry buffers are stored gzipped except for point-cloud layers, whose ".bin.pccxyz"
        // files are sent unencoded.
        resource = ".bin.gz";
        contentType = APPLICATION_OCTET_STREAM;
        contentEncoding = GZIP;
        if (isPCLSLayer) {
          resource = ".bin.pccxyz";
          contentEncoding = null;
        }
      } else if (tileResource.contains("attributes")) {
        resource = ".bin.gz";
        contentType = APPLICATION_OCTET_STREAM;
        contentEncoding = GZIP;
        if (isPCLSLayer) {
          String attributeIndex = rreq.getNamedToken("attributes");
          // For point clouds, attribute index 2 maps to ".bin.pccint" and 4 to ".bin.pccrgb". Any
          // other index keeps the gzipped ".bin.gz". A missing token throws, which ends as not
          // found.
          if (attributeIndex.equals("2")) {
            resource = ".bin.pccint";
            contentEncoding = null;
          } else if (attributeIndex.equals("4")) {
            resource = ".bin.pccrgb";
            contentEncoding = null;
          }
        }
      } else if (tileResource.contains("features") || tileResource.contains("nodepages") || tileResource.contains("statistics")) {
        // Feature, node-page and statistics documents are stored as gzipped JSON, so the suffix is
        // ".json.gz".
        resource = ".json.gz";
        contentType = APPLICATION_JSON;
        contentEncoding = GZIP;
      } else if (tileResource.contains("shared")) {
        resource = "/sharedResource.json.gz";
        contentType = APPLICATION_JSON;
        contentEncoding = GZIP;
      } else if (tileResource.contains("variables") || tileResource.startsWith("resources")) {
        // Index and statistics documents under variables or resources are served as gzipped JSON.
        // Everything else there is a binary download.
        if (tileResource.contains("index") || tileResource.contains("stats")) {
          resource = ".json.gz";
          contentType = APPLICATION_JSON;
          contentEncoding = GZIP;
        } else {
          // The download name comes from the last path segment. "variables/2/histogram" gives
          // "histogram.bin", "variables/2/0.bin.gz" gives "0.bin", and a path without a slash past
          // position 0 keeps "0.bin".
          int idx = tileResource.lastIndexOf("/");
          String filename = "0.bin";
          if (idx > 0) {
            if (tileResource.contains(".bin.gz")) {
              filename = tileResource.substring(idx + 1).replace(".gz", "");
            } else if (tileResource.contains(".bin")) {
              filename = tileResource.substring(idx + 1);
            } else {
              filename = tileResource.substring(idx + 1) + ".bin";
            }
          }
          // A "resources/..." path already holding ".bin" is used as given with no suffix. Other
          // resources and all variables get ".bin.gz".
          if (tileResource.startsWith("resources")) {
            if (!tileResource.contains(".bin"))
              resource = ".bin.gz";
            else
              resource = "";
          } else {
            resource = ".bin.gz";
          }
          contentType = APPLICATION_OCTET_STREAM;
          contentEncoding = GZIP;
          contentDisposition = "attachment; filename=\"" + filename + "\"";
        }
      } else if (tileResource.contains("textures")) {
        String textureId = rreq.getNamedToken("textures");
        // Texture ids 0, 1 and 2 map to JPEG, KTX2 and PNG. Other ids ending in 1 or 2 are gzipped
        // DDS or KTX binaries, 5 is Basis, and anything else defaults to gzipped DDS. Because the
        // equality checks come first, "1" is KTX2 while "11" is DDS.
        if (textureId.equals("0")) {
          resource = ".jpg";
          contentType = IMAGE_JPEG;
        } else if (textureId.equals("1")) {
          resource = ".ktx2";
          contentType = IMAGE_KTX2;
        } else if (textureId.equals("2")) {
          resource = ".png";
          contentType = IMAGE_PNG;
        } else if (textureId.endsWith("1")) {
          resource = ".bin.dds.gz";
          contentType = APPLICATION_OCTET_STREAM;
          contentEncoding = GZIP;
        } else if (textureId.endsWith("2")) {
          resource = ".bin.ktx.gz";
          contentType = APPLICATION_OCTET_STREAM;
          contentEncoding = GZIP;
        } else if (textureId.equals("5")) {
          resource = ".basis";
          contentType = APPLICATION_OCTET_STREAM;
        } else {
          resource = ".bin.dds.gz";
          contentType = APPLICATION_OCTET_STREAM;
          contentEncoding = GZIP;
        }
      } else if (tileResource.contains("nodes")) {
        // Reached only when no earlier keyword matched, so "nodes/4" becomes
        // "nodes/4/3dNodeIndexDocument.json.gz".
        resource = "/3dNodeIndexDocument.json.gz";
        contentType = APPLICATION_JSON;
        contentEncoding = GZIP;
      } else if (tileResource.contains("resources")) {
        // Reached for paths holding "resources" but not starting with it. The resource token's own
        // extension decides the headers: "gz" means gzipped JSON, "json" means plain JSON, and
        // anything else leaves the type to the descriptor.
        resource = "";
        String resourceId = rreq.getNamedToken("resources");
        if (resourceId.endsWith("gz")) {
          contentType = APPLICATION_JSON;
          contentEncoding = GZIP;
        } else if (resourceId.endsWith("json")) {
          contentType = APPLICATION_JSON;
        }
      } else {
        // Any unmatched path is treated as a layer document.
        resource = "/3dSceneLayer.json.gz";
        contentType = APPLICATION_JSON;
        contentEncoding = GZIP;
      }

      // only file-based resources get a file suffix
      if (!isCloudStore || isExploadedSlpk)
        tileResource = tileResource + resource;

      // At this point a file-based tileResource already carries its suffix; cloud paths stay bare
      // unless the package is exploded.
      TileDescriptor descriptor = null;
      String etagValue = rreq.getIfNoneMatchRequestHeader();
      // reading scenelayer resource files
      if (!isCloudStore) {
        // Resolves the path against the physical cache directory.
        descriptor = SceneTileReader.getTileDescriptor(tileResource, physicalCacheDir);
      } else {
        String path = cacheURI + "/" + tileResource;
        // The client's ETag is passed unquoted so the object reader can compare it with the stored
        // one.
        descriptor = SceneTileCloudReader.getTileDescriptor(path, objectStore, cacheRandomAccessFileType, connectionString, RUtil.getUnQuotedETag(etagValue));
      }

      File tileFile = null;
      InputStream stream = null;
      long contentLength = 0;

      if (!isCloudStore) {
        if (descriptor.getTilePath() != null)
          tileFile = new File(descriptor.getTilePath());
      } else {
        // Stored object metadata overrides the keyword table for non-exploded cloud caches. A
        // "charset=binary" type is reduced to plain octet-stream.
        stream = descriptor.getInputStream();
        if (!isExploadedSlpk) {
          contentType = descriptor.getContentType();
          if (contentType != null && contentType.toLowerCase().contains("charset=binary"))
            contentType = APPLICATION_OCTET_STREAM;
          contentEncoding = descriptor.getContentEncoding();
        }
      }

      String staticEtag = processingInformationMap.get("staticETag");
      // The response ETag is the tile's last-modified value in hex, quoted, so 255 becomes
      // "\"ff\"". Any change to the stored file therefore changes the tag.
      etagValue = RUtil.getQuotedETag(Long.toHexString(descriptor.getTileLastModified()));
      // On a match nothing is written, but the bundle or stream opened by the reader is still
      // released before returning.
      if (rreq.etagMatchTiles(etagValue)) {
        if (!isCloudStore) {
          if (descriptor.getTileBundle() != null) {
            rreq.closeFile(descriptor.getTileBundle());
          }
        } else {
          if (stream != null)
            stream.close();
        }
        return;
      }

      // Content-Length is sent only when the record length is positive.
      contentLength = descriptor.getRecordLength();
      if (contentType == null)
        contentType = descriptor.getContentType();
      // Only voxel requests may take a disposition from the descriptor, and only when the keyword
      // table set none.
      if (isVoxel && contentDisposition == null)
        contentDisposition = descriptor.getContentDisposition();

      Map<String, Object> headers = new HashMap<>();
      headers.put("ETag", etagValue);
      if (contentType != null)
        headers.put(CONTENT_TYPE, contentType);
      if (contentEncoding != null)
        headers.put(CONTENT_ENCODING, contentEncoding);
      if (contentLength > 0)
        headers.put(CONTENT_LENGTH, contentLength);
      if (!RUtil.isEmptyString(contentDisposition))
        headers.put(CONTENT_DISPOSITION, contentDisposition);

      // Origin handling has to happen before the body is written, while headers can still change.
      RUtil.processOriginHeader(rreq.getRequest(), rreq.getResponse());

      if (!isCloudStore)
        rreq.writeFile(tileFile, headers);
      else
        rreq.writeResponse(stream, headers);

      // Bandwidth is recorded with the record length, which is 0 when the descriptor reports none.
      ClientAppUtil.trackBandwidthUsage(rreq, contentLength);
    } catch (Exception e) {
      // Any failure, including a missing token, bad settings or an absent file, is logged at FINE
      // and answered as not found, so errors from storage are not passed to the client.
      RUtil.logger().log(Level.FINE, "Scene Tile resource  for  [" + tileResource + "] is not accessible.", e);
      rreq.throwNotFoundHE(true);
    }
  }

  /**
   * True only when the layer's layerType equals "PointCloud", ignoring case. The first answer
   * computed for a service and layer id is cached and reused even if the description changes
   * later.
   */
  private boolean isPLCSLayer(String serviceName, String layerId, JSONObject layer) {
    Boolean isPCLSLayer = (Boolean) ClientUtil.passThruCache(serviceName + ":PLCS::" + layerId, new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        if (layer != null && layer.has("layerType") && layer.getString("layerType").equalsIgnoreCase("PointCloud"))
          return Boolean.TRUE;
        else
          return Boolean.FALSE;
      }
    });

    return isPCLSLayer;
  }

  /**
   * Loads the description either from the connector (no folder cache and not a cloud store) or
   * from the cache's stored files. Both results pass through fixServiceDescription.
   */
  private JSONObject getServiceDescription(String serviceName, String sublayerId, boolean isCloudStore, HashMap<String, String> processingInformationMap) {
    // The connector path is not memoised here; each call asks the connector again.
    if (!isCloudStore && processingInformationMap.get("dataStoreCacheDir") == null) {
      JSONObject serviceDescription = null;

      if (RUtil.isEmptyString(sublayerId)) {
        serviceDescription = sceneServerCacheConnector.getServiceDescription(serviceName);
      } else {
        serviceDescription = sceneServerCacheConnector.getServiceDescriptionForSublayers(serviceName, sublayerId);
      }

      serviceDescription = fixServiceDescription(serviceName, serviceDescription, processingInformationMap);

      return serviceDescription;
    } else {
      final boolean isExploadedSlpk = Boolean.parseBoolean(processingInformationMap.get("isExploadedSlpk"));
      final boolean isManagedCache = Boolean.parseBoolean(processingInformationMap.get("isManagedCache"));

      String resource = null;
      // For non-exploded cloud or managed caches the key is "/0", except that a non-managed
      // sublayer request uses "/sublayers/<id>". Managed caches always read key "/0".
      if ((isCloudStore || isManagedCache) && !isExploadedSlpk) {
        if (RUtil.isEmptyString(sublayerId)) {
          // Get main scene server description
          if (isManagedCache)
            // for Managed cache, Service key will be always in layer 0
            resource = "/" + SCENESERVICEDESCRIPTIONFILE_GZ;
          else
            resource = "/" + SCENESERVICEDESCRIPTIONFILE_GZ;
        } else {
          if (isManagedCache)
            // for Managed cache, Service key will be always in layer 0
            resource = "/" + SCENESERVICEDESCRIPTIONFILE_GZ;
          else
            resource = "/sublayers/" + sublayerId;
        }
      } else {
        // Exploded packages and folder caches read the 3dSceneLayer.json.gz file at the root or
        // under the sublayer's folder.
        if (RUtil.isEmptyString(sublayerId)) {
          // Get main scene server description
          resource = "/" + EXPLODED_SCENESERVICEDESCRIPTIONFILE_GZ;
        } else {
          resource = "/sublayers/" + sublayerId + "/" + EXPLODED_SCENESERVICEDESCRIPTIONFILE_GZ;
        }
      }

      final String resourceKey = resource;
      // Cached per service and resource key, so each sublayer's description is loaded once.
      JSONObject serviceDescriptionJSON = (JSONObject) ClientUtil.passThruCache(serviceName + ":SceneServerDescription::" + resourceKey, new Callable<JSONObject>() {
        @Override
        public JSONObject call() throws Exception {
          String serviceDescription = null;
          // A managed cache that is not a cloud store still takes the object-store branch below.
          if (!isCloudStore && !isManagedCache) {
            if (processingInformationMap.get("dataStoreCacheDir") != null) {
              String dataStoreCacheDir = processingInformationMap.get("dataStoreCacheDir");

              RUtil.logger().fine("Retrieving " + serviceName + " from " + dataStoreCacheDir);
              TileDescriptor descriptor = SceneTileReader.getTileDescriptor(resourceKey, dataStoreCacheDir);
              if (descriptor.getTilePath() != null) {
                // A zero-length root file makes the reader fall back to "/layer.json.gz" in the
                // same directory.
                if (descriptor.getRecordLength() == 0)
                  descriptor = SceneTileReader.getTileDescriptor("/layer.json.gz", dataStoreCacheDir);
                serviceDescription = FileUtil.convertStreamToString(new GZIPInputStream(FileUtil.readFileAsStream(descriptor.getTilePath())));
              }
            }
          } else {
            String connectionString = processingInformationMap.get("connectionString");
            String objectStore = processingInformationMap.get("objectStore");
            String mediaStorageType = processingInformationMap.get("mediaStorageType");
            CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType = CacheRandomAccessFile.CacheRandomAccessFileType.fromString(mediaStorageType);
            String cacheURI = processingInformationMap.get("cacheURL");
            String path = cacheURI + resourceKey;
            RUtil.logger().fine("Retrieving " + serviceName + " from " + objectStore + ":" + cacheURI);

            TileDescriptor descriptor = SceneTileCloudReader.getTileDescriptor(path, objectStore, cacheRandomAccessFileType, connectionString);
            // A missing object falls back to cacheURL + "/layer". Both forms are read as gzip
            // streams.
            if (descriptor == null) {
              path = cacheURI + "/layer";
              descriptor = SceneTileCloudReader.getTileDescriptor(path, objectStore, cacheRandomAccessFileType, connectionString);
            }
            serviceDescription = FileUtil.convertStreamToString(new GZIPInputStream(descriptor.getInputStream()));
          }

          // The text is parsed and reshaped before caching, so the cache holds the final wrapper
          // form.
          JSONObject sDesc = new JSONObject(serviceDescription);
          sDesc = fixServiceDescription(serviceName, sDesc, processingInformationMap);

          return sDesc;
        }
      });

      return serviceDescriptionJSON;

    }
  }

  /**
   * Resolves where a service's cache lives and how to reach it, returning a map of text settings
   * that the rest of this class reads by key.
   */
  private HashMap<String, String> getProcessingInformation(String serviceName, String serviceType) {

    HashMap<String, String> serviceProcessingInformation = new HashMap<>();

    // The key combines service name and type, so each pair is resolved once and the same map is
    // handed to later requests.
    serviceProcessingInformation = (HashMap<String, String>) ClientUtil.passThruCache(serviceName + serviceType + ":SceneServiceTileProcessingInformation", new Callable<HashMap<String, String>>() {
      @Override
      public HashMap<String, String> call() throws Exception {
        JSONObject sceneServiceConfig = sceneServerCacheConnector.getSceneServerConfig(serviceName);
        HashMap<String, String> serviceProcessingInformation = new HashMap<>();

        // optString yields "" for missing keys, so an absent cacheDir or cacheStoreId reads as
        // empty rather than null.
        String cacheDir = sceneServiceConfig.optString("cacheDir");
        String cacheStoreId = sceneServiceConfig.optString("cacheStoreId");
        serviceProcessingInformation.put("cacheDir", cacheDir);

        String cachePath = sceneServiceConfig.optString("cachePath");

        String isExploadedSlpk = sceneServiceConfig.optString("isExploadedSlpk");
        serviceProcessingInformation.put("isExploadedSlpk", isExploadedSlpk);

        String isManagedCache = sceneServiceConfig.optString("isManagedCache");
        serviceProcessingInformation.put("isManagedCache", isManagedCache);

        String capabilities = sceneServiceConfig.optString("capabilities");
        serviceProcessingInformation.put("capabilities", capabilities);

        boolean hasStaticData = sceneServiceConfig.optBoolean("hasStaticData");

        // A random 16-character tag is made once per cached map, so it stays the same until the
        // cache entry is rebuilt.
        if (hasStaticData)
          serviceProcessingInformation.put("staticETag", RandomStringUtils.randomAlphanumeric(16));
        // A cache store id takes precedence over cacheDir. Its item's type picks between
        // object-store settings and a folder path.
        if (cacheStoreId != null && !cacheStoreId.isEmpty()) {
          String pathInCachedStore = sceneServiceConfig.optString("pathInCachedStore");
          try {
            // Look up the cache store data item by its id
            DataItem dataItem = SiteManager.getInstance().getDataspaceManager().findItemById(cacheStoreId, false);
            // An unknown id, or an item of another type, adds no location. Requests then fall back
            // to the connector's description.
            if (dataItem != null) {
              if (dataItem.getType() == DataItemType.CLOUD_STORE || dataItem.getType() == DataItemType.OBJECT_STORE) {
                getCloudStoreInfoFromDataItem(serviceProcessingInformation, cacheDir, pathInCachedStore, dataItem);
              } else if (dataItem.getType() == DataItemType.FOLDER) {
                // A folder item carries an explicit path in its "path" property
                String dataStoreCacheDir = dataItem.getInfo().optString("path");
                // For example, folder "/data" with pathInCachedStore "svc" gives "/data" +
                // separator + "svc".
                if (!RUtil.isEmptyString(pathInCachedStore))
                  dataStoreCacheDir = dataStoreCacheDir + File.separator + pathInCachedStore;
                serviceProcessingInformation.put("dataStoreCacheDir", dataStoreCacheDir);
              }
            }
          } catch (AdminException e) {
            // Lookup failures are logged and the map is still returned, just without any location
            // keys.
            RUtil.logger().log(Level.WARNING, "Error getting data Item for '" + cacheStoreId + "' ", e);
          }
        } else if (cacheDir != null) {
          // The cacheDir prefix picks the store kind: cloud, data store, file share, or a plain
          // local directory.
          if (!cacheDir.isEmpty() && cacheDir.startsWith(CLOUD_STORES)) {
            DataItem dataItem = SiteManager.getInstance().getDataspaceManager().findItemByPath(cacheDir);
            getCloudStoreInfoFromDataItem(serviceProcessingInformation, cacheDir, cachePath, dataItem);
          } else if (!cacheDir.isEmpty() && cacheDir.startsWith(DATA_STORES)) {
            // Drops the prefix and the character after it, so "/dataStores/abc" gives "abc", with
            // cachePath appended when it is set.
            String dataStoreCacheDir = cacheDir.substring((DATA_STORES).length() + 1);
            if (!RUtil.isEmptyString(cachePath))
              dataStoreCacheDir = dataStoreCacheDir + File.separator + cachePath;
            serviceProcessingInformation.put("dataStoreCacheDir", dataStoreCacheDir);
          } else if (!cacheDir.isEmpty() && cacheDir.startsWith(FILE_SHARES)) {

            // A missing file-share item, or one without a path, is logged at FINE and ends the
            // load with an exception.
            DataItem dataItem = SiteManager.getInstance().getDataspaceManager().findItemByPath(cacheDir);

            if (dataItem == null) {
              RUtil.logger().log(Level.FINE, "9045$ERROR_FILE_STORE_NOT_FOUND", new Object[] {cacheDir});
              throw new Exception();
            }

            if (!dataItem.getInfo().has("path")) {
              RUtil.logger().log(Level.FINE, "9046$ERROR_FILE_STORE_PROPERTY_NOT_FOUND", new Object[] {"path"});
              throw new Exception();
            }

            String dataStoreCacheDir = dataItem.getInfo().optString("path");
            if (!RUtil.isEmptyString(cachePath))
              dataStoreCacheDir = dataStoreCacheDir + File.separator + cachePath;
            serviceProcessingInformation.put("dataStoreCacheDir", dataStoreCacheDir);

          } else if (!cacheDir.isEmpty()) {
            // Local cached service.
            String physicalCacheDir = cacheDir;
            // A local cache is laid out by service and type, so "/c", service "A" and type
            // "SceneServer" give "/c/A/SceneServer". This goes under "physicalCacheDir", which the
            // request paths in this class do not read.
            StringBuilder physicalCacheDirBuilder = new StringBuilder(physicalCacheDir);
            physicalCacheDirBuilder.append("/").append(serviceName).append("/" + serviceType);
            physicalCacheDir = physicalCacheDirBuilder.toString();
            serviceProcessingInformation.put("physicalCacheDir", physicalCacheDir);
          }
        }
        return serviceProcessingInformation;
      }

      // Checks that the data item has an object store, a provider and a connection string, logging
      // and throwing on the first gap. It then records them along with cacheURL.
      private void getCloudStoreInfoFromDataItem(HashMap<String, String> serviceProcessingInformation, String cacheDir, String cachePath, DataItem dataItem) throws Exception {
        String connectionString = "";
        String mediaStorageType = "File";

        if (dataItem == null) {
          RUtil.logger().log(Level.FINE, "9035$ERROR_CLOUD_STORE_NOT_FOUND", new Object[] {"dataItem"});
          throw new Exception();
        }

        if (!dataItem.getInfo().has("objectStore")) {
          RUtil.logger().log(Level.FINE, "9036$ERROR_CLOUD_STORE_PROPERTY_NOT_FOUND", new Object[] {"objectStore"});
          throw new Exception();
        }

        if (dataItem.getProvider().isEmpty()) {
          RUtil.logger().log(Level.FINE, "9036$ERROR_CLOUD_STORE_PROPERTY_NOT_FOUND", new Object[] {"provider"});
          throw new Exception();
        }

        // getString throws a JSONException when the key is absent, so a missing connection string
        // also fails here.
        if (dataItem.getInfo().getString("connectionString").isEmpty()) {
          RUtil.logger().log(Level.FINE, "9036$ERROR_CLOUD_STORE_PROPERTY_NOT_FOUND", new Object[] {"connectionString"});
          throw new Exception();
        }

        String objectStore = dataItem.getInfo().optString("objectStore");
        connectionString = dataItem.getInfo().getString("connectionString");
        mediaStorageType = dataItem.getProvider();

        serviceProcessingInformation.put("objectStore", objectStore);

        String cacheURL = "";
        // A single leading slash is dropped, so "/a/b" becomes "a/b". An empty cachePath gives an
        // empty cacheURL, which is why later keys start with "/".
        if (!RUtil.isEmptyString(cachePath)) {
          if (cachePath.startsWith("/"))
            cacheURL = cachePath.substring(1);
          else
            cacheURL = cachePath;
        }

        serviceProcessingInformation.put("cacheURL", cacheURL);

        // Connection strings with the "{crypt}" prefix are decrypted before storage, so the cached
        // map holds the usable value.
        serviceProcessingInformation.put("connectionString", connectionString.startsWith("{crypt}") ? new Cryptographer().decryptWithPrefix(connectionString) : connectionString);
        serviceProcessingInformation.put("mediaStorageType", mediaStorageType);
      }
    });
    return serviceProcessingInformation;
  }

  /**
   * Rebuilds a raw description into a service wrapper with serviceName, optional serviceItemId,
   * serviceVersion, a layers array and supportedBindings. A null input returns null.
   */
  private JSONObject fixServiceDescription(String serviceName, JSONObject serviceDescription, HashMap<String, String> processingInformationMap) {
    if (serviceDescription != null) {
      // serviceDescription
      JSONObject layerJsonObj = serviceDescription;

      // The public name, not the routed name, is published in the wrapper and, for voxel services,
      // as "name".
      String trueServiceName = ClientUtil.getTrueServiceName(serviceName);

      JSONObject serviceJsonObj = new JSONObject();
      serviceJsonObj.put("serviceName", trueServiceName);
      String version = "1.9";
      String layerType = null;

      JSONObject layer = null;
      JSONArray layersArray = null;
      String capabilities = processingInformationMap.get("capabilities");
      JSONArray capArray = null;
      // Removes Scene and Data wherever they appear. "Scene,Data,Query" becomes "Query", giving
      // ["Query"], while "Scene,Data" becomes empty and leaves capArray null.
      if (!RUtil.isEmptyString(capabilities)) {
        // Strip the Scene and Data capabilities
        capabilities = capabilities.replace("Scene,", "").replace("Data,", "");
        capabilities = capabilities.replace("Scene", "").replace("Data", "").trim();
        if (!RUtil.isEmptyString(capabilities))
          capArray = RUtil.csvToJsonArray(capabilities);
      }

      String serviceItemId = layerJsonObj.optString("serviceItemId");

      if (RUtil.isEmptyString(serviceItemId)) {
        // The portal is asked only when the description carries no serviceItemId.
        serviceItemId = this.sceneServerCacheConnector.getPortalServiceItemId(serviceName);
      }

      // Add serviceItemId, if one exists
      if (!RUtil.isEmptyString(serviceItemId))
        serviceJsonObj.put("serviceItemId", serviceItemId);

      layersArray = layerJsonObj.optJSONArray("layers");

      // A description without layers is itself treated as the only layer.
      if (layersArray != null && layersArray.length() > 0) {
        layer = layersArray.optJSONObject(0);
      } else {
        layer = layerJsonObj;
        layersArray = new JSONArray();
        layersArray.put(layer);
      }

      if (layer != null) {
        JSONObject store = layer.optJSONObject("store");
        // The version comes from the first layer's store, defaulting to "1.9".
        if (store != null)
          version = store.optString("version", "1.9");
        layerType = layer.optString("layerType");

        // Capabilities are written into the first layer object itself, which also changes the
        // layer inside the input description.
        if (capArray != null && capArray.length() > 0) {
          layer.put("capabilities", capArray);
        }
      }

      layersArray.put(0, layer);

      serviceJsonObj.put("serviceVersion", version);

      // Voxel services are also given layerType, name and a serviceVersion of 3.0, replacing the
      // store version.
      if (layerType != null && layerType.equalsIgnoreCase("Voxel")) {
        serviceJsonObj.put("layerType", layerType);
        serviceJsonObj.put("name", trueServiceName);
        serviceJsonObj.put("serviceVersion", "3.0");
        serviceJsonObj.put("layers", layersArray);
      } else {
        serviceJsonObj.put("layers", layersArray);
      }

      // always advertise the REST binding, the only one this handler supports
      JSONArray supportedBindings = new JSONArray();
      supportedBindings.put("REST");
      serviceJsonObj.put("supportedBindings", supportedBindings);

      if (serviceJsonObj.has("capabilities")) {
        if (capArray != null && capArray.length() > 0)
          serviceJsonObj.put("capabilities", capArray);
      }

      return serviceJsonObj;
    }
    return null;
  }

  /**
   * Loads cacheconfig.json from a managed store and maps each layer id to its folder. Cached per
   * service, so later changes to the file are not seen until the entry is cleared.
   */
  private Map<String, String> getCacheConfigMapFromManagedStore(String serviceName, final HashMap<String, String> processingInformationMap) {
    Map<String, String> cacheConfigMap = new HashMap<>();

    final String resourceKey = "/cacheconfig.json";
    cacheConfigMap = (Map<String, String>) ClientUtil.passThruCache(serviceName + ":CacheConfig::" + resourceKey, new Callable<Map<String, String>>() {
      @Override
      public Map<String, String> call() throws Exception {
        String cacheConfig = null;

        String connectionString = processingInformationMap.get("connectionString");
        String objectStore = processingInformationMap.get("objectStore");
        String mediaStorageType = processingInformationMap.get("mediaStorageType");
        CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType = CacheRandomAccessFile.CacheRandomAccessFileType.fromString(mediaStorageType);
        String cacheURI = processingInformationMap.get("cacheURL");
        // cacheURL is joined directly, so an empty cacheURL reads "/cacheconfig.json". The file is
        // parsed as plain JSON, not gzip.
        String path = cacheURI + resourceKey;
        RUtil.logger().fine("Retrieving CacheConfig for " + serviceName + " from " + objectStore + ":" + path);

        TileDescriptor descriptor = null;
        descriptor = SceneTileCloudReader.getTileDescriptor(path, objectStore, cacheRandomAccessFileType, connectionString);
        cacheConfig = FileUtil.convertStreamToString(descriptor.getInputStream());
        JSONObject cacheConfigJSON = new JSONObject(cacheConfig);

        Map<String, String> cacheConfigMap = new HashMap<>(); // < layer id, layer folder path >
        // No "layers" key gives an empty map. A "layers" value that is not an array logs a severe
        // error and returns null, which the caller treats like an empty map.
        if (cacheConfigJSON != null && cacheConfigJSON.has("layers")) {
          JSONArray layerMapArray = cacheConfigJSON.optJSONArray("layers");
          if (layerMapArray == null) {
            RUtil.logger().severe("Error in CacheConfig for " + serviceName + ", Layers Array is not valid");
            return null;
          }
          for (int i = 0; i < layerMapArray.length(); i++) {
            JSONObject layerMapJSON = layerMapArray.optJSONObject(i);
            if (layerMapJSON != null) {
              // optInt gives 0 for a missing or non-numeric layerId, and a repeated id keeps the
              // last folder seen.
              String layerId = String.valueOf(layerMapJSON.optInt("layerId"));
              String layerFolder = layerMapJSON.optString("layerFolder");
              cacheConfigMap.put(layerId, layerFolder);
            }
          }
        }

        return cacheConfigMap;
      }
    });

    return cacheConfigMap;
  }

}
