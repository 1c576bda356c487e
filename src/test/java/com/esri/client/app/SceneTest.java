/*
 * Tests that start the server over the sample site and send it HTTP requests through ServerTest's
 * shared client, then check what the scene routes return. The tile and statusIfNoneMatch helpers
 * wrap getBytes. Each test checks the Content-Type and Content-Encoding pairs, body fragments,
 * ETag revalidation returning 304, error statuses, and how many bytes are counted per user and
 * service. The server starts lazily on the first call to base() and is shared by every test, so a
 * usage total read here can already include traffic from other tests.
 */
package com.esri.client.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.client.app.statistics.BandWidthUsageTracker;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Scene services from their three sources (a local cache folder, a cloud store bucket, the scene
 * cache connector's records), their ETags, errors and the bandwidth they are counted for.
 */
class SceneTest extends ServerTest {
  /**
   * Layer 0 of the Buildings service read from the local cache folder, the base of most routes
   * below.
   */
  private static final String S = "/Buildings/SceneServer/layers/0";
  private static final String CLOUD = "/Scenes/BuildingsCloud/SceneServer/layers/0";
  private static final String DB = "/Scenes/BuildingsDB/SceneServer/layers/0";

  /** The answer's Content-Type, Content-Encoding (or "-") and body, inflated when gzipped. */
  private static String[] tile(String path) throws Exception {
    // Index 3 of the result holds Content-Disposition, or "-" when there is none.
    HttpResponse<byte[]> r = getBytes(path);
    assertEquals(200, r.statusCode(), path);
    String encoding = r.headers().firstValue("Content-Encoding").orElse("-");
    byte[] body = encoding.equals("gzip") ? new GZIPInputStream(new ByteArrayInputStream(r.body())).readAllBytes() : r.body();
    return new String[] {r.headers().firstValue("Content-Type").orElse("-"), encoding, new String(body, "ISO-8859-1"),
        r.headers().firstValue("Content-Disposition").orElse("-")};
  }

  private static int statusIfNoneMatch(String path) throws Exception {
    // Optional.get throws when the answer has no ETag, so every route passed here must send one.
    String etag = getBytes(path).headers().firstValue("ETag").get();
    HttpRequest request = HttpRequest.newBuilder(URI.create(base() + path)).header("If-None-Match", etag).build();
    // A 304 proves the server matched the ETag it just sent and returned no body.
    return HTTP.send(request, HttpResponse.BodyHandlers.ofString()).statusCode();
  }

  @Test
  void serviceLayersAndLayer() throws Exception {
    JSONObject service = new JSONObject(get("/Buildings/SceneServer?f=json").body());
    assertEquals("Buildings", service.getString("serviceName"));
    assertEquals("4f2e8a1c9b3d4e5f8a7b6c5d4e3f2a1b", service.getString("serviceItemId"));
    assertEquals("1.8", service.getString("serviceVersion"));
    assertEquals("Query", service.getJSONArray("layers").getJSONObject(0).getJSONArray("capabilities").get(0));
    assertEquals("REST", service.getJSONArray("supportedBindings").get(0));
    assertEquals(1, new JSONObject(get("/Buildings/SceneServer/layers").body()).getJSONArray("layers").length());
    assertEquals("Buildings", new JSONObject(get(S).body()).getString("name"));
    // Read through tile so that a gzipped sublayer document is inflated before it is parsed.
    assertEquals("Walls", new JSONObject(tile(S + "/sublayers/1")[2]).getString("name"));
    assertEquals(304, statusIfNoneMatch("/Buildings/SceneServer"));
    assertEquals(304, statusIfNoneMatch(S));
  }

  @Test
  void localCacheServesNodesAndTheirParts() throws Exception {
    // Each row holds a path suffix, the expected type, the expected encoding ("-" for none) and a
    // text the inflated body must contain; "" always matches, so the geometry row checks only type
    // and encoding.
    String[][] routes = {
        {"/nodepages/0", "application/json;charset=UTF-8", "gzip", "\"lodThreshold\""},
        {"/nodes/0", "application/json;charset=UTF-8", "gzip", "\"sharedResource\""},
        {"/nodes/0/shared", "application/json;charset=UTF-8", "gzip", "materialDefinitions"},
        {"/nodes/0/features/0", "application/json;charset=UTF-8", "gzip", "featureData"},
        {"/nodes/0/geometries/0", "application/octet-stream", "gzip", ""},
        {"/nodes/0/attributes/f_0/0", "application/octet-stream", "gzip", "City Hall"},
        {"/nodes/0/textures/0", "image/jpeg", "-", "JFIF"},
        {"/nodes/0/textures/0_0_1", "application/octet-stream", "gzip", "DDS |"},
        {"/statistics/f_0", "application/json;charset=UTF-8", "gzip", "mostFrequentValues"},
        {"/sublayers/1/nodes/0", "application/json;charset=UTF-8", "gzip", "\"mbs\""}};
    for (String[] route : routes) {
      String[] tile = tile(S + route[0]);
      // Type and encoding are compared joined, e.g. "application/octet-stream" + "gzip", so one
      // message names the failing route.
      assertEquals(route[1] + route[2], tile[0] + tile[1], route[0]);
      assertTrue(tile[2].contains(route[3]), route[0]);
    }
    // Style resources are sent as a download named after the resource with a .bin suffix.
    String[] resource = tile(S + "/resources/styles/root");
    assertEquals("attachment; filename=\"root.bin\"", resource[3]);
    assertTrue(resource[2].contains("MeshSymbol3D"));
    assertEquals(304, statusIfNoneMatch(S + "/nodes/0/geometries/0"));
  }

  @Test
  void cloudStoreServesItsBucketExplodedOrAsObjects() throws Exception {
    assertEquals("1.8", new JSONObject(get("/Scenes/BuildingsCloud/SceneServer").body()).getString("serviceVersion"));
    assertTrue(tile(CLOUD + "/nodes/0")[2].contains("\"sharedResource\""));
    assertEquals("image/jpeg", tile(CLOUD + "/nodes/0/textures/0")[0]);
    assertEquals("Walls", new JSONObject(tile(CLOUD + "/sublayers/1")[2]).getString("name"));
    assertEquals(304, statusIfNoneMatch(CLOUD + "/nodes/0/features/0"));
    // objects with no suffix: their type and encoding are the stored object's
    String[] stats = tile("/Scenes/BuildingsObjects/SceneServer/layers/0/statistics/f_0");
    // No charset here, unlike the local cache: the type comes from the stored object, which the
    // Tile class labels "application/json" when its first inflated byte is '{' or '['.
    assertEquals("application/jsongzip", stats[0] + stats[1]);
    assertTrue(stats[2].contains("City Hall"));
    assertEquals("image/jpeg", tile("/Scenes/BuildingsObjects/SceneServer/layers/0/nodes/0/textures/0")[0]);
  }

  @Test
  void connectorServesTheRecords() throws Exception {
    assertEquals("Buildings", new JSONObject(get("/Scenes/BuildingsDB/SceneServer").body()).getJSONArray("layers").getJSONObject(0).getString("name"));
    // The second column already joins type and encoding, with "-" for no encoding; for example
    // "image/jpeg-" is an uncompressed JPEG.
    String[][] routes = {
        {"/nodepages/0", "application/json;charset=UTF-8-", "\"lodThreshold\""},
        {"/nodes/0", "application/json;charset=UTF-8-", "\"sharedResource\""},
        {"/nodes/0/shared", "application/json;charset=UTF-8-", "materialDefinitions"},
        {"/nodes/0/features/0", "application/json;charset=UTF-8-", "featureData"},
        {"/nodes/0/geometries/0", "application/octet-streamgzip", ""},
        {"/nodes/0/attributes/f_0/0", "application/octet-streamgzip", "City Hall"},
        {"/nodes/0/textures/0", "image/jpeg-", "JFIF"},
        {"/nodes/0/textures/0_0_1", "application/octet-streamgzip", "DDS |"},
        {"/statistics/f_0", "application/json;charset=UTF-8-", "mostFrequentValues"},
        {"/resources/styles/root", "application/json;charset=UTF-8gzip", "MeshSymbol3D"},
        {"/sublayers/1/nodes/0", "application/json;charset=UTF-8-", "\"mbs\""}};
    for (String[] route : routes) {
      String[] tile = tile(DB + route[0]);
      // Unlike the local cache, several JSON records from the connector arrive uncompressed while
      // the styles resource stays gzipped.
      assertEquals(route[1], tile[0] + tile[1], route[0]);
      assertTrue(tile[2].contains(route[2]), route[0]);
    }
    // Fetched with get instead of tile, so the sublayer body must come back as plain JSON text.
    assertEquals("Walls", new JSONObject(get(DB + "/sublayers/1").body()).getString("name"));
    assertEquals(304, statusIfNoneMatch(DB + "/nodes/0/geometries/0"));
  }

  @Test
  void voxelLayerVariablesAndResources() throws Exception {
    // The same checks run over the folder, cloud-store and connector variants of the voxel
    // service.
    for (String service : new String[] {"/Scenes/Ocean", "/Scenes/OceanCloud", "/Scenes/OceanDB"}) {
      JSONObject root = new JSONObject(get(service + "/SceneServer").body());
      assertEquals("3.0", root.getString("serviceVersion"));
      assertEquals("Voxel", root.getString("layerType"));
      // A voxel root has no layers array; its single layer is at /layer, singular.
      assertFalse(root.has("layers"));
      assertEquals("Ocean", new JSONObject(get(service + "/SceneServer/layer").body()).getString("name"));
      assertTrue(tile(service + "/SceneServer/variables/0/stats/0")[2].contains("28.4"), service);
      String[] data = tile(service + "/SceneServer/variables/0/data/12");
      assertEquals("attachment; filename=\"12.bin\"gzip", data[3] + data[1], service);
      // The inflated block of slice 12 is 16 bytes long.
      assertEquals(16, data[2].length());
      // A texture resource requested without a suffix is still named 0.bin in the attachment
      // header.
      assertEquals("attachment; filename=\"0.bin\"", tile(service + "/SceneServer/resources/textures/0")[3], service);
      // a resource named with its binary suffix
      assertEquals("attachment; filename=\"0.bin\"", tile(service + "/SceneServer/resources/textures/0.bin.gz")[3], service);
    }
  }

  @Test
  void pointCloudPartsAreNotGzipped() throws Exception {
    for (String service : new String[] {"/Scenes/Points", "/Scenes/PointsDB"}) {
      String layer = service + "/SceneServer/layers/0";
      assertTrue(tile(layer + "/nodes/0/geometries/0")[2].startsWith("LEPCC"), service);
      String[] intensity = tile(layer + "/nodes/0/attributes/2");
      assertEquals("application/octet-stream-", intensity[0] + intensity[1], service);
      assertTrue(tile(layer + "/nodes/0/attributes/4")[2].startsWith("ClusterRGB"), service);
      // Statistics of the same point cloud layer remain gzipped.
      assertEquals("gzip", tile(layer + "/statistics/2")[1], service);
    }
  }

  @Test
  void errorsOfTheSceneRoutes() throws Exception {
    HttpResponse<String> stopped = get("/Scenes/Closed/SceneServer?f=json");
    // A service whose status is not STARTED answers 500 with this message instead of its JSON.
    assertEquals(500, stopped.statusCode());
    assertTrue(stopped.body().contains("The Service Scenes/Closed is not available to process request"));
    // an encrypted connection string is refused: the cloud store cannot be read
    assertEquals(500, get("/Scenes/Locked/SceneServer?f=json").statusCode());
    assertEquals(404, get(S + "/nodes/9").statusCode());
    assertEquals(404, get(CLOUD + "/nodes/9").statusCode());
    HttpResponse<String> missing = get(DB + "/nodes/9?f=json");
    assertEquals(404, missing.statusCode());
    assertTrue(missing.body().contains("not found"));
    // a path out of the cache folder is refused before it reaches the handler
    HttpResponse<String> escape = get(S + "/nodes/%2e%2e/%2e%2e/%2e%2e/%2e%2e/%2e%2e/%2e%2e/%2e%2e/%2e%2e/%2e%2e/site.json");
    // %2e%2e stays percent-encoded in the URI, so the server must decode it before it can spot the
    // ".." segments.
    assertEquals(400, escape.statusCode());
    // site.json lists "dataItems", so finding that word would mean the file escaped the cache
    // folder.
    assertFalse(escape.body().contains("dataItems"));
  }

  /** Reads the tracker's totals. */
  static class Usage extends BandWidthUsageTracker {
    static long of(String user, String service) {
      // A user or service that has no entry yet reads as 0 rather than throwing on null.
      return getUsageData().getOrDefault(user, Map.of()).getOrDefault(service, 0L);
    }
  }

  @Test
  void tileSentIsCountedForItsUserAndService() throws Exception {
    get("/Buildings/SceneServer");
    assertTrue(BandWidthUsageTracker.isTrackingEnabled());
    // Taking a baseline keeps the check valid whatever other tests have already counted.
    long before = Usage.of("viewer", "Buildings.SceneServer");
    // The token parameter maps to the user "viewer" through the site's security tokens; the
    // texture body is 629 bytes.
    assertEquals(629, getBytes(S + "/nodes/0/textures/0?token=viewertoken").body().length);
    // Polls up to 50 times at 100 ms, about 5 s in all, because the bytes may be recorded after
    // the client already has the body.
    for (int i = 0; i < 50 && Usage.of("viewer", "Buildings.SceneServer") < before + 629; i++) {
      Thread.sleep(100);
    }
    // Exact equality shows the texture was counted once, and at its full size.
    assertEquals(before + 629, Usage.of("viewer", "Buildings.SceneServer"));
  }
}
