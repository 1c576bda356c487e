/*
 * Exercises help pages, server object extensions, a custom server object and the service types
 * covered in this class over HTTP. Most operation checks go through assertOperation, which appends
 * f=json and a marker parameter p=v and expects the answer to echo the operation name, the
 * resource path below the service and the marker, so routing and parameter passing are checked
 * without real results. html also requires a text/html content type. assertStatus also checks the
 * JSON error code when f=json is asked. The tests share no state.
 */
package com.esri.client.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Help, extensions, custom server objects and the service types without a client of their own:
 * geocode, geometry, geodata, network analysis, mobile, globe, geoenrichment, OGC features,
 * symbol and 3D tiles services.
 */
class OtherTest extends ServerTest {

  private static JSONObject json(String path) throws Exception {
    HttpResponse<String> r = get(path);
    assertEquals(200, r.statusCode(), r.body());
    return new JSONObject(r.body());
  }

  /** Asserts the engine ran the operation on the resource path with the parameter p=v. */
  private static void assertOperation(String path, String operation, String resourcePath) throws Exception {
    // Picks the separator by whether a query string already exists: items?limit=5 becomes
    // items?limit=5&f=json&p=v, while solve becomes solve?f=json&p=v.
    JSONObject answer = json(path + (path.contains("?") ? "&" : "?") + "f=json&p=v");
    assertEquals(operation, answer.getString("operation"));
    assertEquals(resourcePath, answer.getString("resourcePath"));
    assertEquals("v", answer.getJSONObject("params").getString("p"));
  }

  private static String html(String path) throws Exception {
    HttpResponse<String> r = get(path);
    assertEquals(200, r.statusCode(), r.body());
    // startsWith lets a charset suffix follow text/html.
    assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
    return r.body();
  }

  private static void assertStatus(int status, String path) throws Exception {
    HttpResponse<String> r = get(path);
    assertEquals(status, r.statusCode(), path + ": " + r.body());
    // For JSON requests the status must also be repeated as error.code in the body, so a JSON
    // request answered with HTML fails here.
    if (path.contains("f=json")) {
      assertEquals(status, new JSONObject(r.body()).getJSONObject("error").getInt("code"));
    }
  }

  @Test
  void helpOnAnyPath() throws Exception {
    // Help works on an operation path, a folder and the root catalog; the path field appears
    // HTML-escaped inside the page.
    String help = html("/Utilities/Geometry/GeometryServer/buffer?f=help");
    assertTrue(help.contains("<title>Help: GeometryServer</title>") && help.contains("&quot;path&quot;: &quot;buffer&quot;"));
    assertTrue(html("/Utilities?f=help").contains("<title>Help: Folder</title>"));
    assertTrue(html("?f=help").contains("<title>Help: Catalog</title>"));
  }

  @Test
  void geocodeService() throws Exception {
    assertEquals("SingleLine", json("/World/GeocodeServer?f=json").getJSONObject("singleLineAddressField").getString("name"));
    assertTrue(html("/World/GeocodeServer").contains("/World/GeocodeServer/suggest\">suggest</a>"));
    // The upper-case operation path must resolve to the canonical name findAddressCandidates.
    assertOperation("/World/GeocodeServer/FINDADDRESSCANDIDATES", "findAddressCandidates", "");
    String form = html("/World/GeocodeServer/reverseGeocode");
    // Without parameters reverseGeocode shows a form with no response section, and with a location
    // it shows reverseGeocodeResponse.
    assertTrue(form.contains("<title>World (GeocodeServer) : reverseGeocode</title>") && !form.contains("Response"));
    assertTrue(html("/World/GeocodeServer/reverseGeocode?location=1,2").contains("reverseGeocodeResponse"));
  }

  @Test
  void geometryServiceInAFolder() throws Exception {
    assertTrue(json("/Utilities/Geometry/GeometryServer?f=json").has("serviceDescription"));
    assertOperation("/Utilities/Geometry/GeometryServer/buffer", "buffer", "");
  }

  @Test
  void geodataServiceReplicasAndVersions() throws Exception {
    assertEquals("sde.DEFAULT", json("/Replicas/GeoDataServer?f=json").getString("defaultWorkingVersion"));
    assertEquals(1, json("/Replicas/GeoDataServer/replicas?f=json").getJSONArray("replicas").length());
    // Replica sde.FieldCrew uses version sde.Edits, whose parent is sde.DEFAULT; an unknown
    // replica gives 404 with a JSON error code.
    assertEquals("sde.Edits", json("/Replicas/GeoDataServer/replicas/sde.FieldCrew?f=json").getString("replicaVersion"));
    assertEquals("sde.DEFAULT", json("/Replicas/GeoDataServer/versions/sde.Edits?f=json").getString("parentVersion"));
    assertOperation("/Replicas/GeoDataServer/unregisterReplica", "unregisterReplica", "");
    assertStatus(404, "/Replicas/GeoDataServer/replicas/none?f=json");
  }

  @Test
  void networkAnalysisLayerAndSolve() throws Exception {
    assertEquals("Route", json("/Routing/NAServer?f=json").getJSONArray("routeLayers").getString(0));
    assertTrue(html("/Routing/NAServer/Route").contains("/Routing/NAServer/Route/solve\">solve</a>"));
    // Operations on a network analysis layer report the layer name Route as their resource path.
    assertOperation("/Routing/NAServer/Route/solve", "solve", "Route");
  }

  @Test
  void mobileServiceAndLayer() throws Exception {
    assertOperation("/Field/MobileServer/generateReplica", "generateReplica", "");
    assertEquals("Inspections", json("/Field/MobileServer/0?f=json").getString("name"));
    // Operations on a mobile layer report the layer id 0 as their resource path.
    assertOperation("/Field/MobileServer/0/exportChanges", "exportChanges", "0");
  }

  @Test
  void globeServiceLayerAndTile() throws Exception {
    assertEquals("Imagery", json("/Earth/GlobeServer/0?f=json").getString("name"));
    HttpResponse<byte[]> tile = getBytes("/Earth/GlobeServer/0/tile/0/0/0/0");
    assertEquals(200, tile.statusCode());
    assertEquals("image/png", tile.headers().firstValue("Content-Type").orElse(""));
    // The tile must be sent with a one-hour public cache lifetime.
    assertEquals("public, max-age=3600", tile.headers().firstValue("Cache-Control").orElse(""));
    // The body must match the cache file byte for byte; the path is relative to the working
    // directory the tests run in.
    assertArrayEquals(Files.readAllBytes(Paths.get("stubs/site/caches/Earth.GlobeServer/0/0/0/0/0.png")), tile.body());
    HttpRequest again = HttpRequest.newBuilder(URI.create(base() + "/Earth/GlobeServer/0/tile/0/0/0/0"))
        .header("If-None-Match", tile.headers().firstValue("ETag").orElseThrow()).build();
    assertEquals(304, HTTP.send(again, HttpResponse.BodyHandlers.ofString()).statusCode());
    // A well-formed but uncached tile gives 404, and a non-numeric coordinate gives 400.
    assertStatus(404, "/Earth/GlobeServer/0/tile/0/1/2/3?f=json");
    assertStatus(400, "/Earth/GlobeServer/0/tile/0/x/2/3?f=json");
  }

  @Test
  void geoenrichmentSymbolAnd3dTilesServices() throws Exception {
    assertEquals("FR", json("/Demographics/GeoenrichmentServer?f=json").getJSONArray("countries").getJSONObject(0).getString("id"));
    assertOperation("/Symbols/SymbolServer/generateSymbol", "generateSymbol", "");
    assertTrue(html("/City/3DTilesServer").contains("<title>City (3DTilesServer)</title>"));
    HttpResponse<String> tileset = get("/City/3DTilesServer/tileset.json");
    // tileset.json is served as JSON even without an f parameter.
    assertTrue(tileset.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
    assertEquals("1.0", new JSONObject(tileset.body()).getJSONObject("asset").getString("version"));
  }

  @Test
  void ogcFeatureService() throws Exception {
    assertEquals("Parcels", json("/Parcels/OGCFeatureServer?f=json").getString("title"));
    assertEquals(2, json("/Parcels/OGCFeatureServer/conformance?f=json").getJSONArray("conformsTo").length());
    assertTrue(json("/Parcels/OGCFeatureServer/collections/0/queryables?f=json").getJSONObject("properties").has("owner"));
    // The items page without f is HTML, and the echoed operation appears HTML-escaped inside it.
    assertTrue(html("/Parcels/OGCFeatureServer/collections/0/items").contains("&quot;operation&quot;: &quot;items&quot;"));
    assertOperation("/Parcels/OGCFeatureServer/collections/0/items?limit=5", "items", "collections/0");
    // A single item keeps its id in the resource path, collections/0/items/18, while the item list
    // reports collections/0.
    assertOperation("/Parcels/OGCFeatureServer/collections/0/items/18", "items", "collections/0/items/18");
  }

  @Test
  void extensionOfAMapService() throws Exception {
    assertEquals("Water Network", json("/Network/MapServer/exts/UtilityNetworkServer?f=json").getString("name"));
    assertEquals("Upstream", json("/Network/MapServer/exts/UtilityNetworkServer/traceConfigurations?f=json")
        .getJSONArray("traceConfigurations").getJSONObject(0).getString("name"));
    assertOperation("/Network/MapServer/exts/UtilityNetworkServer/trace", "trace", "exts/UtilityNetworkServer");
    // The extension answers the same whether reached under MapServer/exts or directly as a service
    // type, and both report exts/UtilityNetworkServer as the resource path.
    assertOperation("/Network/UtilityNetworkServer/trace", "trace", "exts/UtilityNetworkServer");
    // The HTML page for the direct form links to that same direct URL under the
    // arcgis/rest/services prefix.
    assertTrue(html("/Network/UtilityNetworkServer/traceConfigurations")
        .contains("<a href=\"/arcgis/rest/services/Network/UtilityNetworkServer/traceConfigurations\">traceConfigurations</a>"));
    // An extension the service lacks, or too deep a path inside an existing one, gives 404.
    assertStatus(404, "/Network/MapServer/exts/ParcelFabricServer?f=json");
    assertStatus(404, "/Network/MapServer/exts/UtilityNetworkServer/a/b?f=json");
  }

  @Test
  void customServerObject() throws Exception {
    // The custom server object lists profile as its first operation and exposes a datasets
    // resource.
    assertEquals("profile", json("/Terrain/ElevationProfileServer?f=json").getJSONArray("operations").getString(0));
    assertEquals("dem30", json("/Terrain/ElevationProfileServer/datasets?f=json").getJSONArray("datasets").getJSONObject(0).getString("name"));
    assertOperation("/Terrain/ElevationProfileServer/profile", "profile", "");
  }

  @Test
  void errors() throws Exception {
    assertStatus(404, "/Nowhere/GeocodeServer?f=json");
    // An unknown service gives 404, while a known service asked for KMZ gives 400.
    assertStatus(400, "/World/GeocodeServer?f=kmz");
  }
}
