/*
 * Exercises the map, image and vector tile endpoints of a running server over HTTP, and checks
 * status codes, content types and selected fields of each answer. Requests go through the
 * inherited get and getBytes helpers. The private helpers json, bytes and kml assert a 200 answer
 * before returning the body, so a test stops at the first unexpected status rather than at a later
 * parse error. CITIES is a prebuilt, URL-encoded dynamic layer parameter shared by the dynamic
 * layer tests. The tests share no mutable state, and only the job test chains calls, reading a job
 * id from one answer to build the next path.
 */
package com.esri.client.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

/** Map services (with their layers, dynamic layers, KML and WMTS), tiles of map and image services, vector tile services. */
class MapTest extends ServerTest {
  private static final String MAP = "/SampleWorldCities/MapServer";
  private static final String VECTOR = "/Basemaps/Streets/VectorTileServer";
  /**
   * Built once at class load by layerParam: a layer with id 7 named Big cities whose source is map
   * layer 0. Callers append it after an ampersand or question mark.
   */
  private static final String CITIES = layerParam("{\"id\":7,\"name\":\"Big cities\",\"source\":{\"type\":\"mapLayer\",\"mapLayerId\":0}}");

  /**
   * On a non-200 status the body becomes the failure message, so the server's error text shows in
   * the report; a non-JSON body throws from the JSONObject constructor.
   */
  private static JSONObject json(String path) throws Exception {
    HttpResponse<String> r = get(path);
    assertEquals(200, r.statusCode(), r.body());
    return new JSONObject(r.body());
  }

  /**
   * A missing Content-Type header becomes the empty string, so it fails the equality check instead
   * of throwing. The whole response is returned so callers can read headers such as ETag.
   */
  private static HttpResponse<byte[]> bytes(String path, String contentType) throws Exception {
    HttpResponse<byte[]> r = getBytes(path);
    assertEquals(200, r.statusCode(), path);
    assertEquals(contentType, r.headers().firstValue("Content-Type").orElse(""));
    return r;
  }

  private static void assertStatus(int status, String path) throws Exception {
    assertEquals(status, get(path).statusCode(), path);
  }

  /** The doc.kml of a KMZ answer. */
  private static String kml(String path) throws Exception {
    // The KMZ body is opened as a zip whose first entry must be named doc.kml; only that entry is
    // read and decoded as UTF-8.
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes(path, "application/vnd.google-earth.kmz").body()))) {
      assertEquals("doc.kml", zip.getNextEntry().getName());
      return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private static String layerParam(String json) {
    // URLEncoder uses form encoding, so braces, quotes and colons become percent escapes and the
    // space in Big cities becomes a plus sign.
    return "layer=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
  }

  @Test
  void mapServiceAsJsonHtmlAndKmz() throws Exception {
    assertEquals("World Cities", json(MAP + "?f=json").getString("mapName"));
    String html = get(MAP).body();
    // The closing quote and angle bracket make sure the WMTS capabilities link ends a complete
    // href attribute.
    assertTrue(html.contains("<title>SampleWorldCities (MapServer)</title>") && html.contains(MAP + "/WMTS/1.0.0/WMTSCapabilities.xml\">"));
    // The ampersand shows as &amp; because the query template sits inside XML text.
    assertTrue(kml(MAP + "?f=kmz").contains("<viewFormat>bbox=[bboxWest],[bboxSouth],[bboxEast],[bboxNorth]&amp;size="));
    // An unknown service gives 404, while a known service asked for an unsupported format gives
    // 400.
    assertStatus(404, "/Nowhere/MapServer?f=json");
    assertStatus(400, MAP + "?f=pbf");
  }

  @Test
  void exportDrawsTheMap() throws Exception {
    // Requests a 200 by 100 pixel image of a 200 by 100 degree box; the answer echoes the width
    // and the extent's wkid and gives an href that refetches the picture with f=image.
    JSONObject map = json(MAP + "/export?bbox=-100,-50,100,50&bboxSR=4326&size=200,100&f=json");
    assertEquals(200, map.getInt("width"));
    assertEquals(4326, map.getJSONObject("extent").getJSONObject("spatialReference").getInt("wkid"));
    assertTrue(map.getString("href").contains(MAP + "/export?") && map.getString("href").endsWith("&f=image"));
    byte[] png = bytes(MAP + "/export?bbox=0,0,1,1&size=20,10&format=png&f=image", "image/png").body();
    // Compares against the first four bytes of the PNG signature; copyOf pads a shorter body with
    // zeros, so a truncated answer fails the comparison instead of throwing.
    assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    assertTrue(kml(MAP + "/export?bbox=-1000000,-1000000,1000000,1000000&f=kmz").contains("<LatLonBox><north>8.94"));
    // Without bbox the export must fail with 400 and a message naming the missing parameter.
    HttpResponse<String> missing = get(MAP + "/export?size=10,10&f=json");
    assertEquals(400, missing.statusCode());
    assertTrue(missing.body().contains("bbox must be specified"));
  }

  @Test
  void mapOperationsAreForwarded() throws Exception {
    // The answer echoes the operation name and the received parameters, so these checks confirm
    // routing and parameter passing rather than map results.
    JSONObject identify = json(MAP + "/identify?geometry=1,1&f=json");
    assertEquals("identify", identify.getString("operation"));
    assertEquals("1,1", identify.getJSONObject("params").getString("geometry"));
    assertEquals("queryLegends", json(MAP + "/queryLegends?f=json").getString("operation"));
    // Without an f parameter the find operation answers with an HTML page.
    assertTrue(get(MAP + "/find").body().contains("<title>find (SampleWorldCities)</title>"));
    // The layers=0 parameter must reappear in the generated link as show:0, percent-encoded as
    // show%3A0.
    assertTrue(kml(MAP + "/generateKml?docName=Cities&layers=0&f=kmz").contains("layers=show%3A0"));
  }

  @Test
  void tilesComeFromTheCacheWithETags() throws Exception {
    HttpResponse<byte[]> tile = bytes(MAP + "/tile/1/0/1", "image/png");
    // orElseThrow fails the test when the cached tile carries no ETag.
    String etag = tile.headers().firstValue("ETag").orElseThrow();
    HttpRequest again = HttpRequest.newBuilder(URI.create(base() + MAP + "/tile/1/0/1")).header("If-None-Match", etag).build();
    // Sending the ETag back in If-None-Match must yield 304 Not Modified.
    assertEquals(304, HTTP.send(again, HttpResponse.BodyHandlers.ofString()).statusCode());
    // A tile absent from the cache gives 404, while a non-numeric level is a malformed request and
    // gives 400.
    assertStatus(404, MAP + "/tile/1/1/1");
    assertStatus(400, MAP + "/tile/a/0/0");
    // The path is level/row/column/height/width, a 2 by 2 window at level 1. With flags listed row
    // by row, [1,1,0,0] means both tiles of row 0 exist and neither of row 1, which matches tile
    // 1/0/1 above existing and 1/1/1 giving 404.
    JSONObject tilemap = json(MAP + "/tilemap/1/0/0/2/2");
    assertEquals("[1,1,0,0]", tilemap.getJSONArray("data").toString());
    // The 200 by 1 window at level 0 must come back flagged adjusted.
    assertTrue(json(MAP + "/tilemap/0/0/0/200/1").getBoolean("adjusted"));
    // Image service tiles and tilemaps use the same paths as map service tiles.
    bytes("/Imagery/Elevation/ImageServer/tile/0/0/0", "image/png");
    assertEquals("[1]", json("/Imagery/Elevation/ImageServer/tilemap/0/0/0/1/1").getJSONArray("data").toString());
    // The Buffer tool's MapServer path, used for job results below, serves no tiles.
    assertStatus(404, "/Tools/Buffer/MapServer/tile/0/0/0");
  }

  @Test
  void wmtsCapabilitiesAndTiles() throws Exception {
    String xml = get(MAP + "/WMTS/1.0.0/WMTSCapabilities.xml").body();
    // The resource URL template must keep the WMTS placeholders literally, braces included.
    assertTrue(xml.contains("version=\"1.0.0\"") && xml.contains("<MatrixWidth>1</MatrixWidth>")
        && xml.contains(MAP + "/WMTS/tile/1.0.0/SampleWorldCities/{Style}/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png"));
    assertTrue(get(MAP + "/WMTS?service=WMTS&request=GetCapabilities").body().contains("<ows:Identifier>default028mm</ows:Identifier>"));
    bytes(MAP + "/WMTS/tile/1.0.0/SampleWorldCities/default/default028mm/1/0/1.png", "image/png");
    // Key-value GetTile form; the mixed-case names TileRow and TileCol must be accepted alongside
    // lower-case keys.
    bytes(MAP + "/WMTS?request=GetTile&layer=SampleWorldCities&style=default&tileMatrixSet=default028mm&tileMatrix=0&TileRow=0&TileCol=0",
        "image/png");
    // A layer identifier other than the service name SampleWorldCities is rejected with 400.
    assertStatus(400, MAP + "/WMTS/tile/1.0.0/Other/default/default028mm/1/0/1.png");
    assertTrue(get("/Imagery/Elevation/ImageServer/WMTS/1.0.0/WMTSCapabilities.xml").body().contains("<Format>image/jpgpng</Format>"));
    // This image service tile path has no file extension and still answers PNG.
    bytes("/Imagery/Elevation/ImageServer/WMTS/tile/1.0.0/Elevation/default/default028mm/0/0/0", "image/png");
  }

  @Test
  void kmlMapImageAndRegions() throws Exception {
    assertTrue(kml(MAP + "/kml/mapImage.kmz").contains("<GroundOverlay><name>SampleWorldCities</name>"));
    // Region names read level_row_col. Region 1_0_1 must have west edge 0.0 and link to 2_1_3,
    // whose row and column are twice the parent's plus one (0*2+1=1, 1*2+1=3).
    String region = kml(MAP + "/kml/regions/1_0_1");
    assertTrue(region.contains("<west>0.0</west>") && region.contains(MAP + "/kml/regions/2_1_3</href>"));
    // A row of 5 at level 1 is rejected with 400.
    assertStatus(400, MAP + "/kml/regions/1_5_0");
  }

  @Test
  void legendAndLayers() throws Exception {
    assertEquals("Cities", json(MAP + "/legend?f=json").getJSONArray("layers").getJSONObject(0).getString("layerName"));
    JSONArray layers = json(MAP + "/layers?f=json").getJSONArray("layers");
    assertEquals(2, layers.length());
    assertTrue(layers.getJSONObject(0).has("fields"));
    assertEquals("CITY_NAME", json(MAP + "/0?f=json").getString("displayField"));
    assertTrue(get(MAP + "/0").body().contains(MAP + "/0\">Cities</a>"));
    assertStatus(404, MAP + "/5?f=json");
    // The query answer echoes the resource path layers/0 and the where clause already decoded from
    // 1%3D1 to 1=1.
    JSONObject query = json(MAP + "/0/query?where=1%3D1&f=json");
    assertEquals("layers/0", query.getString("resourcePath"));
    assertEquals("1=1", query.getJSONObject("params").getString("where"));
    // A known image id serves PNG bytes, while an unknown id gives 404.
    bytes(MAP + "/0/images/b2a7f1c0", "image/png");
    assertStatus(404, MAP + "/0/images/unknown");
  }

  @Test
  void featuresPopupsAndAttachments() throws Exception {
    assertEquals("Cairo", json(MAP + "/0/1?f=json").getJSONObject("feature").getJSONObject("attributes").getString("CITY_NAME"));
    HttpResponse<String> popup = get(MAP + "/0/1/htmlPopup?f=html");
    assertTrue(popup.body().contains("<th>CITY_NAME</th><td>Cairo</td>"));
    // The popup HTML must be sent with a Content-Security-Policy header.
    assertTrue(popup.headers().firstValue("Content-Security-Policy").isPresent());
    // Layer 1 has no popup for feature 1 and answers 404 even when f=json is asked.
    assertStatus(404, MAP + "/1/1/htmlPopup?f=json");
    assertEquals("cairo.png", json(MAP + "/0/1/attachments?f=json").getJSONArray("attachmentInfos").getJSONObject(0).getString("name"));
    // The download names the attachment file in its Content-Disposition header.
    assertTrue(bytes(MAP + "/0/1/attachments/1", "image/png").headers().firstValue("Content-Disposition").orElse("").contains("cairo.png"));
    assertStatus(404, MAP + "/0/1/attachments/9");
  }

  @Test
  void dynamicLayers() throws Exception {
    // Name and id come from the layer parameter, while displayField comes from the source map
    // layer 0.
    JSONObject layer = json(MAP + "/dynamicLayer?f=json&" + CITIES);
    assertEquals("Big cities", layer.getString("name"));
    assertEquals("CITY_NAME", layer.getString("displayField"));
    assertEquals("Tokyo", json(MAP + "/dynamicLayer/2?f=json&" + CITIES).getJSONObject("feature").getJSONObject("attributes").getString("CITY_NAME"));
    assertEquals(1, json(MAP + "/dynamicLayer/1/attachments?f=json&" + CITIES).getJSONArray("attachmentInfos").length());
    bytes(MAP + "/dynamicLayer/1/attachments/1?" + CITIES, "image/png");
    assertEquals("query", json(MAP + "/dynamicLayer/query?where=1%3D1&f=json&" + CITIES).getString("operation"));
    // A FeatureServer accepts the same dynamic layer parameter.
    assertEquals("Big cities", json("/Parcels/FeatureServer/dynamicLayer?f=json&" + CITIES).getString("name"));
    // A layer value that is not JSON gives 400, while a well-formed layer whose dataLayer source
    // cannot be resolved gives 404.
    assertStatus(400, MAP + "/dynamicLayer?f=json&layer=nonsense");
    assertStatus(404, MAP + "/dynamicLayer/1?f=json&" + layerParam("{\"source\":{\"type\":\"dataLayer\"}}"));
  }

  @Test
  void jobResultMap() throws Exception {
    assertEquals("Cities", json(MAP + "/jobs/j1/0?f=json").getString("name"));
    assertTrue(get(MAP + "/jobs/j1").body().contains("<a href=\"/arcgis/rest/services" + MAP + "/jobs/j1\">"));
    String task = "/Tools/Buffer/GPServer/Buffer";
    // submitJob answers with a job id that the next two requests build their paths from.
    String jobId = json(task + "/submitJob?Distance=1&f=json").getString("jobId");
    bytes(task + "/jobs/" + jobId + "/results/Output_Polygons?bbox=-10,-10,10,10&size=30,20&f=image", "image/png");
    String href = json(task + "/jobs/" + jobId + "/results/Output_Polygons?bbox=-10,-10,10,10&f=json").getString("href");
    // The JSON result's href must point to the export of the Buffer tool's MapServer job, with
    // layer 0 shown.
    assertTrue(href.contains("/Tools/Buffer/MapServer/jobs/" + jobId + "/export?") && href.contains("layers=show%3A0"), href);
  }

  @Test
  void vectorTileService() throws Exception {
    assertEquals("indexedVector", json(VECTOR + "?f=json").getString("type"));
    assertTrue(get(VECTOR).body().contains("<title>Basemaps/Streets (VectorTileServer)</title>"));
    // The tile at level 1, row 1, column 1 is a 14-byte protobuf body, and tile 1/1/0 is missing.
    assertEquals(14, bytes(VECTOR + "/tile/1/1/1.pbf", "application/x-protobuf").body().length);
    assertStatus(404, VECTOR + "/tile/1/1/0.pbf");
    // Without a window the tilemap answers the whole index. At level 1 a 2 by 2 window read row by
    // row gives [1,0,0,1], which matches tile 1/1/1 existing and 1/1/0 giving 404.
    assertEquals("[1,0,0,1]", json(VECTOR + "/tilemap").getJSONArray("index").toString());
    assertEquals("[1,0,0,1]", json(VECTOR + "/tilemap/1/0/0/2/2").getJSONArray("data").toString());
    assertEquals(8, json(VECTOR + "/resources/styles/root.json").getInt("version"));
    // The style is reached both at root.json and at the bare styles folder path.
    assertEquals(8, json(VECTOR + "/resources/styles").getInt("version"));
    assertStatus(404, VECTOR + "/resources/sprites/sprite.json");
  }
}
