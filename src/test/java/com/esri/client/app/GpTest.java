/*
 * Exercises a Buffer geoprocessing service and the export-tiles jobs of a map, an image and a
 * vector tile service over HTTP, using the base class's request helpers and checking status codes,
 * headers and JSON or HTML bodies. The private json helper requests JSON and requires a 200, while
 * assertError requires a given status and an error body. Within a test the steps run in order: a
 * job id returned by submitJob or exportTiles feeds the later status, result, input and cancel
 * requests.
 */
package com.esri.client.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

/** Geoprocessing services (tasks, jobs, results, inputs, metadata) and export tiles. */
class GpTest extends ServerTest {
  private static final String GP = "/Tools/Buffer/GPServer";

  /**
   * Appends f=json with "&" when the path already has a query and "?" otherwise, so
   * "/Buffer/execute?Label=x" becomes "/Buffer/execute?Label=x&f=json"; the body is the assertion
   * message so a failed status shows the server's answer.
   */
  private static JSONObject json(String path) throws Exception {
    HttpResponse<String> r = get(path + (path.contains("?") ? "&" : "?") + "f=json");
    assertEquals(200, r.statusCode(), r.body());
    return new JSONObject(r.body());
  }

  /**
   * Adds no f parameter, so each caller puts f=json in the path itself when it wants a JSON error.
   */
  private static void assertError(int status, String path) throws Exception {
    HttpResponse<String> r = get(path);
    assertEquals(status, r.statusCode(), r.body());
    assertTrue(r.body().contains("\"error\""), r.body());
  }

  @Test
  void serviceAndTask() throws Exception {
    assertEquals("Buffer", json(GP).getJSONArray("tasks").getString(0));
    String html = get(GP).body();
    assertTrue(html.contains("/services/Tools/Buffer/GPServer?wsdl") && html.contains("WPSServer?request=GetCapabilities"), html);
    // The third task parameter (index 2) is expected to be the string parameter.
    assertEquals("GPString", json(GP + "/Buffer").getJSONArray("parameters").getJSONObject(2).getString("dataType"));
    assertTrue(get(GP + "/Buffer").body().contains("<h2>Task: Buffer</h2>"));
    // An unknown task name is expected to give 400, not 404.
    assertError(400, GP + "/Nope?f=json");
  }

  @Test
  void execute() throws Exception {
    // " hi " arrives URL-encoded and result index 1 is expected back as "hi", so the label is
    // trimmed.
    JSONObject label = json(GP + "/Buffer/execute?Label=%20hi%20").getJSONArray("results").getJSONObject(1);
    assertEquals("hi", label.getString("value"));
    assertTrue(get(GP + "/Buffer/execute?Label=x").body().contains("<h3>executeResponse</h3>"));
    assertError(400, GP + "/Buffer/execute?f=json&Input_Features=");
    // Uses get rather than json, because json would add a second f parameter after f=geojson.
    assertEquals("FeatureCollection", new JSONObject(get(GP + "/Buffer/execute?Distance=5&f=geojson").body()).getString("type"));
    byte[] kmz = getBytes(GP + "/Buffer/execute?Distance=5&f=kmz").body();
    // A KMZ is a zip archive, so its first two bytes must be the "PK" signature.
    assertTrue(kmz[0] == 'P' && kmz[1] == 'K');
  }

  @Test
  void jobStatusResultsInputsAndCancel() throws Exception {
    // Without f the submit answers with a 302 whose Location points at the new job page.
    HttpResponse<String> html = get(GP + "/Buffer/submitJob?Label=a");
    assertEquals(302, html.statusCode());
    assertTrue(html.headers().firstValue("Location").get().matches(".*/GPServer/Buffer/jobs/j\\w+"));
    String id = json(GP + "/Buffer/submitJob?Label=%20abc%20").getString("jobId");
    // The job is expected to be finished as soon as submitJob returns; later requests reach it
    // both with and without the task name in the path.
    assertEquals("esriJobSucceeded", json(GP + "/jobs/" + id).getString("jobStatus"));
    assertTrue(get(GP + "/Buffer/jobs/" + id).body().contains("<h3>jobInfo</h3>"));
    assertEquals("abc", json(GP + "/Buffer/jobs/" + id + "/results/Output_Label").getString("value"));
    assertEquals("GPFeatureRecordSetLayer", json(GP + "/jobs/" + id + "/results/Output_Polygons?returnType=data").getString("dataType"));
    // The results list is a JSON array, so it is matched as text instead of being parsed as an
    // object.
    assertTrue(get(GP + "/jobs/" + id + "/results?f=json").body().startsWith("[{"));
    assertEquals("FeatureCollection", new JSONObject(get(GP + "/jobs/" + id + "/results/Output_Label?f=geojson").body()).getString("type"));
    assertEquals("abc", json(GP + "/jobs/" + id + "/inputs/Label").getString("value"));
    assertTrue(get(GP + "/Buffer/jobs/" + id + "/inputs?f=json").body().contains("\"Distance\""));
    // An empty Input_Features makes the job fail, and cancelling it still reports esriJobFailed.
    String other = json(GP + "/Buffer/submitJob?Input_Features=").getString("jobId");
    assertEquals("esriJobFailed", json(GP + "/Buffer/jobs/" + other + "/cancel").getString("jobStatus"));
    // Results of a failed job give 400, while an unknown job id or result name gives 404.
    assertError(400, GP + "/jobs/" + other + "/results/Output_Label?f=json");
    assertError(404, GP + "/jobs/j0/inputs/Label?f=json");
    assertError(404, GP + "/jobs/" + id + "/results/Nope?f=json");
    assertError(400, GP + "/Nope/jobs/" + id + "?f=json");
  }

  @Test
  void taskMetadata() throws Exception {
    HttpResponse<String> xml = get(GP + "/Buffer/metadata");
    assertTrue(xml.headers().firstValue("Content-Type").get().startsWith("text/xml") && xml.body().contains("<resTitle>Buffer"));
    // The default metadata XML must not contain the text "Binary".
    assertTrue(!xml.body().contains("Binary"));
    assertTrue(get(GP + "/Buffer/metadata?format=iso19139").body().contains("gmd:MD_Metadata"));
    HttpResponse<String> page = get(GP + "/Buffer/metadata?format=iso19139&output=html");
    assertTrue(page.headers().firstValue("Content-Type").get().startsWith("text/html") && page.body().contains("<h1>Buffer</h1>"));
    assertError(400, GP + "/Buffer/metadata?format=nope&f=json");
  }

  @Test
  void exportTilesOnEachServiceType() throws Exception {
    // Each row pairs a service path with the package extension its output URL must end in.
    String[][] services = {{"/SampleWorldCities/MapServer", "tpkx"}, {"/Imagery/Elevation/ImageServer", "tpkx"}, {"/Basemaps/Streets/VectorTileServer", "vtpk"}};
    for (String[] s : services) {
      // System.nanoTime makes every query distinct, so the first request is expected to start a
      // new "_et" job.
      String query = "?tilePackage=true&levels=0&exportExtent=-10,-10,10,10&run=" + System.nanoTime();
      String id = json(s[0] + "/exportTiles" + query).getString("jobId");
      assertTrue(id.endsWith("_et"), id);
      assertEquals("esriJobSucceeded", json(s[0] + "/jobs/" + id).getString("jobStatus"));
      assertTrue(json(s[0] + "/exportTiles/jobs/" + id + "/results/out_service_url").getString("value").endsWith("." + s[1]));
      // The extent "-10,-10,10,10" is expected back as the space-separated "-10 -10 10 10".
      assertEquals("-10 -10 10 10", json(s[0] + "/jobs/" + id + "/inputs/export_extent").getString("value"));
      // Repeating the identical query is expected to give a "_ch_et" job whose output lies under
      // /directories/arcgisoutput/.
      String cached = json(s[0] + "/exportTiles" + query).getString("jobId");
      assertTrue(cached.endsWith("_ch_et"), cached);
      assertEquals("esriJobSucceeded", json(s[0] + "/jobs/" + cached).getString("jobStatus"));
      assertTrue(json(s[0] + "/jobs/" + cached + "/results/out_service_url").getString("value").contains("/directories/arcgisoutput/"));
      assertTrue(get(s[0] + "/jobs/" + cached).body().contains("<h3>jobInfo</h3>"));
    }
  }

  @Test
  void estimateCancelAndHtmlSubmit() throws Exception {
    String map = "/SampleWorldCities/MapServer";
    String id = json(map + "/estimateExportTilesSize?levels=0").getString("jobId");
    assertTrue(json(map + "/estimateExportTilesSize/jobs/" + id + "/results/out_estimate").getInt("value") > 0);
    id = json("/Imagery/Elevation/ImageServer/exportTiles?levels=1&run=" + System.nanoTime()).getString("jobId");
    // Cancelling an export that has already finished still reports esriJobSucceeded.
    assertEquals("esriJobSucceeded", json("/Imagery/Elevation/ImageServer/jobs/" + id + "/cancel").getString("jobStatus"));
    assertTrue(get(map + "/exportTiles").body().contains("<h2>Export Tiles</h2>"));
    // A form POST without f answers with a 302 to the job page.
    HttpResponse<String> html = post(map + "/exportTiles", "levels", "1", "tilePackage", "true", "run", "" + System.nanoTime());
    assertEquals(302, html.statusCode());
    String job = html.headers().firstValue("Location").get();
    assertTrue(job.matches(".*/SampleWorldCities/MapServer/jobs/j\\w+_et"), job);
    // Location holds more than the service path, so it is cut to start at the map path before
    // being passed to get.
    assertTrue(get(job.substring(job.indexOf(map))).body().contains("esriJobSucceeded"));
  }

  @Test
  void exportTilesErrors() throws Exception {
    String vt = "/Basemaps/Streets/VectorTileServer";
    // An unknown job gives 404 for its status, but 400 for its results and inputs.
    assertError(404, vt + "/jobs/nope_et?f=json");
    assertError(400, vt + "/jobs/nope_et/results?f=json");
    assertError(400, vt + "/exportTiles/jobs/nope_et/inputs?f=json");
    assertError(400, "/SampleWorldCities/MapServer/exportTiles/other?f=json");
    // Six more exports with distinct run values must each still answer 200 with a JSON body.
    for (int i = 0; i < 6; i++) {
      json(vt + "/exportTiles?levels=0&run=" + System.nanoTime());
    }
  }
}
