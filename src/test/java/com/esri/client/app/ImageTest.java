/*
 * Exercises an elevation image service: its root page in several formats, exportImage, service and
 * catalog-item resources, downloads, views, raster edits, operations and error codes. Three
 * helpers serve the tests: json escapes JSON characters in the path, requires a 200 and parses the
 * body; image fetches an absolute URL and decodes the bytes; kml unzips a KMZ and returns its
 * doc.kml text. The view test depends on order: the view id from createView drives the updates and
 * the renaming, then a deletion after which the same id gives 404.
 */
package com.esri.client.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/** The image service: its root, resources, operations, raster catalog items and views. */
class ImageTest extends ServerTest {
  private static final String S = "/Imagery/Elevation/ImageServer";
  /**
   * Starts with "&" so it can follow an existing query; it spans 10000 units on each axis, from
   * -13046000 to -13036000 in x and from 4036000 to 4046000 in y.
   */
  private static final String BBOX = "&bbox=-13046000,4036000,-13036000,4046000";

  @Test
  void serviceRootInEachFormat() throws Exception {
    assertEquals("Imagery/Elevation", json(S + "?f=json").getString("name"));
    String html = get(S).body();
    assertTrue(html.contains("WMSServer?request=GetCapabilities") && html.contains("WCSServer") && html.contains("WMTSCapabilities.xml"));
    assertTrue(get(S + "?f=jsapi").body().contains(S + "/exportImage?f=image"));
    HttpResponse<String> lyr = get(S + "?f=lyr&v=3");
    // The expected file name is the service name "Imagery/Elevation" with the slash written as an
    // underscore.
    assertTrue(lyr.headers().firstValue("Content-Disposition").get().contains("Imagery_Elevation.lyr"));
    assertEquals("3", new JSONObject(lyr.body()).getString("version"));
    assertTrue(kml(S + "?f=kmz").contains("<NetworkLink>"));
    // The braces and quotes of the rendering rule are escaped by json; with a raster function
    // applied the service must not be reported as tiled.
    JSONObject rendered = json(S + "?f=json&renderingRule={\"rasterFunction\":\"Hillshade\"}");
    assertFalse(rendered.getBoolean("singleFusedMapCache") || rendered.has("tileInfo"));
    assertTrue(json(S + "?f=json&option=footprints").getJSONArray("layers").getJSONObject(0)
        .getJSONObject("featureSet").getJSONArray("features").length() == 1);
  }

  @Test
  void exportImageAsJsonImageKmzAndHtml() throws Exception {
    JSONObject export = json(S + "/exportImage?f=json&size=64,32&format=png" + BBOX);
    // The JSON answer carries only an href, which image then fetches and decodes to check the
    // 64-pixel width.
    assertEquals(64, image(export.getString("href")).getWidth());
    HttpResponse<byte[]> jpeg = getBytes(S + "/exportImage?f=image&size=30,20&format=jpg" + BBOX);
    assertEquals("image/jpeg", jpeg.headers().firstValue("Content-Type").get());
    // The size 30,20 is width then height, so the decoded JPEG must be 20 pixels high.
    assertEquals(20, ImageIO.read(new ByteArrayInputStream(jpeg.body())).getHeight());
    String kml = kml(S + "/exportImage?f=kmz" + BBOX);
    assertTrue(kml.contains("<GroundOverlay>") && kml.contains("<north>34.12"));
    assertTrue(get(S + "/exportImage?f=html" + BBOX).body().contains("exportResponse"));
    // Leaving out the bbox gives 400, and so does a 99999-pixel width.
    assertEquals(400, get(S + "/exportImage?f=json").statusCode());
    assertEquals(400, get(S + "/exportImage?f=json&size=99999,1" + BBOX).statusCode());
  }

  @Test
  void serviceResources() throws Exception {
    for (String name : new String[] {"histograms", "slices", "statistics", "colormap", "rasterFunctionInfos", "multidimensionalInfo"}) {
      // Each resource must answer with a JSON key of the same name as its path.
      assertTrue(json(S + "/" + name + "?f=json").has(name), name);
    }
    assertTrue(json(S + "/legend?f=json").getJSONArray("layers").length() > 0);
    assertEquals(2, json(S + "/rasterAttributeTable?f=json").getJSONArray("features").length());
    HttpResponse<String> metadata = get(S + "/metadata");
    assertTrue(metadata.headers().firstValue("Content-Type").get().startsWith("text/xml") && metadata.body().contains("<resTitle>Elevation<"));
    // keyProperties is read without f and parsed directly as JSON.
    assertEquals("Elevation", new JSONObject(get(S + "/keyProperties").body()).getString("DataType"));
    JSONObject cacheInfo = json(S + "/cacheInfo?f=json");
    assertTrue(cacheInfo.has("storageInfo") && cacheInfo.has("spatialReferenceDomain"));
    assertTrue(get(S + "/histograms").body().contains("<h3>histograms</h3>"));
  }

  @Test
  void rasterCatalogItemRoutes() throws Exception {
    assertEquals("Elevation_NW", json(S + "/1?f=json").getJSONObject("attributes").getString("Name"));
    assertEquals(10, json(S + "/1/info?f=json").getInt("pixelSizeX"));
    for (String name : new String[] {"histograms", "imageSupportData", "ics", "sensor"}) {
      assertTrue(json(S + "/1/info/" + name + "?f=json").has(name), name);
    }
    assertTrue(json(S + "/1/info/icsToPixel?f=json").has("ipxform"));
    assertTrue(get(S + "/1/info/metadata").body().contains("Elevation_NW"));
    assertEquals("Lidar", new JSONObject(get(S + "/1/info/keyProperties").body()).getString("SensorName"));
    // image takes a full URL, so base() is prefixed to the path.
    assertEquals(200, image(base() + S + "/1/info/thumbnail").getWidth());
    assertEquals(-13041000, json(S + "/1/image?f=json").getJSONObject("extent").getInt("xmax"));
    assertEquals(50, image(base() + S + "/1/image?f=image&format=png&size=50,40").getWidth());
  }

  @Test
  void downloadThenFile() throws Exception {
    JSONObject download = json(S + "/download?f=json&rasterIds=1,7");
    // Raster ids 1 and 7 are requested, but only one raster file is expected back.
    assertEquals(1, download.getJSONArray("rasterFiles").length());
    HttpResponse<byte[]> file = getBytes(S + "/file?rasterId=1");
    assertEquals("image/tiff", file.headers().firstValue("Content-Type").get());
    assertTrue(file.headers().firstValue("Content-Disposition").get().contains("1.tif"));
    // The file route without a rasterId gives 404.
    assertEquals(404, get(S + "/file?f=json").statusCode());
  }

  @Test
  void viewsAreCreatedChangedAndDeleted() throws Exception {
    String id = new JSONObject(post(S + "/createView", "f", "json", "view", "{\"name\":\"NW\"}").body()).getString("viewId");
    assertEquals("NW", json(S + "?f=json&viewId=" + id).getString("name"));
    // The HTML page carries the view id in its WMS link, where the "&" is written as "&amp;".
    assertTrue(get(S + "?viewId=" + id).body().contains("service=WMS&amp;viewId=" + id));
    post(S + "/updateViewProperties", "f", "json", "view", "{\"viewId\":\"" + id + "\",\"description\":\"changed\"}");
    assertEquals("changed", json(S + "?f=json&viewId=" + id).getString("description"));
    post(S + "/updateView", "f", "json", "view", "{\"viewId\":\"" + id + "\",\"name\":\"renamed\"}");
    assertEquals("renamed", json(S + "?f=json&viewId=" + id).getString("name"));
    assertEquals(id, new JSONObject(get(S + "?f=lyr&viewId=" + id).body()).getString("viewId"));
    assertEquals(200, post(S + "/deleteView", "f", "json", "viewId", id).statusCode());
    assertEquals(404, get(S + "?f=json&viewId=" + id).statusCode());
    // A second delete of the same view gives 404, and createView rejects GET with 405.
    assertEquals(404, post(S + "/deleteView", "f", "json", "viewId", id).statusCode());
    assertEquals(405, get(S + "/createView?f=json&view=%7B%7D").statusCode());
    // A POST with only an empty view object and no f is rejected with 400.
    assertEquals(400, post(S + "/createView", "view", "{}").statusCode());
  }

  @Test
  void rasterEditsArePostOnly() throws Exception {
    // The add operation echoes its form back, with file1 collected into params.files.
    JSONObject add = new JSONObject(post(S + "/add", "f", "json", "file1", "a.tif", "rasterType", "Raster").body());
    assertEquals("a.tif", add.getJSONObject("params").getJSONArray("files").getString(0));
    assertEquals("update", new JSONObject(post(S + "/update", "f", "json", "rasterIds", "1").body()).getString("operation"));
    // Without f the delete answers with an HTML page.
    assertTrue(post(S + "/delete", "rasterIds", "2").body().contains("<h3>deleteResponse</h3>"));
    // Edits accept only POST, so a GET gives 405.
    assertEquals(405, get(S + "/add?f=json&file1=a").statusCode());
  }

  @Test
  void operationsForwardTheirParameters() throws Exception {
    JSONObject query = json(S + "/query?f=json&where=1%3D1");
    assertEquals("query", query.getString("operation"));
    // where=1%3D1 must reach the operation decoded as "1=1".
    assertEquals("1=1", query.getJSONObject("params").getString("where"));
    assertTrue(get(S + "/calculateVolume?geometries=x").body().contains("<h3>jsonResponse</h3>"));
  }

  @Test
  void mapImageKmz() throws Exception {
    HttpResponse<byte[]> kmz = getBytes(S + "/kml/mapImage.kmz");
    assertTrue(kmz.headers().firstValue("Content-Disposition").get().contains("Imagery_Elevation.kmz"));
    assertTrue(kml(S + "/kml/mapImage.kmz").contains("<LatLonAltBox><north>34.12"));
  }

  @Test
  void errors() throws Exception {
    // Unsupported formats give 400, such as kmz for histograms or image for query.
    assertEquals(400, get(S + "/histograms?f=kmz").statusCode());
    assertEquals(400, get(S + "/query?f=image").statusCode());
    assertEquals(404, get(S + "/9?f=json").statusCode());
    assertEquals(404, get(S + "/9/thumbnail").statusCode());
    assertEquals(404, get(S + "/9/image?f=json").statusCode());
    // Item 9 does not exist, yet its info metadata is expected to give 500, unlike the 404 of its
    // other routes.
    assertEquals(500, get(S + "/9/info/metadata").statusCode());
    assertEquals(404, get(S + "/nothing?f=json").statusCode());
    assertEquals(404, get("/Imagery/NoSuch/ImageServer?f=json").statusCode());
  }

  /**
   * Unlike GpTest's helper it adds no f, so callers put f=json in the path.
   */
  private static JSONObject json(String path) throws Exception {
    // Braces and double quotes are not legal in a URL, so the raw JSON of parameters such as
    // renderingRule is percent-encoded before the request.
    HttpResponse<String> response = get(path.replace("{", "%7B").replace("}", "%7D").replace("\"", "%22"));
    assertEquals(200, response.statusCode(), response.body());
    return new JSONObject(response.body());
  }

  private static BufferedImage image(String url) throws Exception {
    // Sends the request with the shared HTTP client and an absolute URL, and does not check the
    // status; ImageIO.read returns null on bytes it cannot decode, so the caller's getWidth would
    // then throw.
    HttpResponse<byte[]> response = HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
    return ImageIO.read(new ByteArrayInputStream(response.body()));
  }

  private static String kml(String path) throws Exception {
    ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(getBytes(path).body()));
    // The archive's first entry must be named doc.kml; readAllBytes then reads only that entry and
    // decodes it with the default charset.
    assertEquals("doc.kml", zip.getNextEntry().getName());
    return new String(zip.readAllBytes());
  }
}
