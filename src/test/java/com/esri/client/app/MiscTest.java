/*
 * Exercises stream, analytic query, relational catalog and big data catalog services over HTTP,
 * checking status codes and selected JSON fields or HTML fragments. The json helper requires a 200
 * before parsing, and assertStatus checks only the code, so error tests do not depend on the error
 * body. The broadcast test passes tokens in the query string to compare the page and the endpoint
 * for an administrator token, a viewer token and no token. The tests share no state and can run in
 * any order.
 */
package com.esri.client.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

/** Stream, analytic query, relational catalog and big data catalog services. */
class MiscTest extends ServerTest {

  /**
   * On a non-200 status the body becomes the failure message; a non-JSON body throws from the
   * JSONObject constructor.
   */
  private static JSONObject json(String path) throws Exception {
    HttpResponse<String> r = get(path);
    assertEquals(200, r.statusCode(), r.body());
    return new JSONObject(r.body());
  }

  private static void assertStatus(int status, String path) throws Exception {
    assertEquals(status, get(path).statusCode(), path);
  }

  @Test
  void streamServiceAsJsonHtmlAndJsapi() throws Exception {
    // Each stream URL entry must carry a urls member.
    assertTrue(json("/Sensors/StreamServer?f=json").getJSONArray("streamUrls").getJSONObject(0).has("urls"));
    String html = get("/Sensors/StreamServer").body();
    assertTrue(html.contains("<title>Sensors (StreamServer)</title>") && html.contains("/Sensors/StreamServer/subscribe\">"));
    // Without a token the page must not link to broadcast; the admin test below shows the link
    // appearing with an administrator token.
    assertFalse(html.contains("/broadcast\">"));
    // The jsapi page must point back to the service's pjson description.
    assertTrue(get("/Sensors/StreamServer?f=jsapi").body().contains("/Sensors/StreamServer?f=pjson"));
  }

  @Test
  void subscribeGivesTheWebsocketUrl() throws Exception {
    // The subscribe page hands out a ws URL on localhost port 6180 under the arcgis/ws/services
    // prefix.
    assertTrue(get("/Sensors/StreamServer/subscribe").body().contains("ws://localhost:6180/arcgis/ws/services/Sensors/StreamServer/subscribe"));
  }

  @Test
  void broadcastOnlyForAnAdministrator() throws Exception {
    assertTrue(get("/Sensors/StreamServer?token=admintoken").body().contains("/Sensors/StreamServer/broadcast\">"));
    assertTrue(get("/Sensors/StreamServer/broadcast?token=admintoken").body().contains("ws://localhost:6180/arcgis/ws/services/Sensors/StreamServer/broadcast"));
    // A viewer token and a missing token are both refused with status 500 rather than a 4xx code.
    assertStatus(500, "/Sensors/StreamServer/broadcast?token=viewertoken");
    assertStatus(500, "/Sensors/StreamServer/broadcast");
  }

  @Test
  void analyticQueryServiceHidesAdminClientInfo() throws Exception {
    JSONObject service = json("/SensorAnalytics/AnalyticQueryServer?f=json");
    // The description keeps datasets but must drop adminClientInfo, in the JSON answer and in the
    // HTML page alike.
    assertTrue(service.has("datasets") && !service.has("adminClientInfo"));
    String html = get("/SensorAnalytics/AnalyticQueryServer").body();
    assertTrue(html.contains("<title>SensorAnalytics (AnalyticQueryServer)</title>") && !html.contains("adminClientInfo"));
  }

  @Test
  void analyticQueryAndQueryInfo() throws Exception {
    // The where parameter arrives decoded, speed%3E10 becoming speed>10, and the answer echoes it
    // with the operation name.
    JSONObject query = json("/SensorAnalytics/AnalyticQueryServer/query?f=json&where=speed%3E10");
    assertEquals("query", query.getString("operation"));
    assertEquals("speed>10", query.getJSONObject("params").getString("where"));
    assertEquals("queryInfo", json("/SensorAnalytics/AnalyticQueryServer/queryInfo?f=json").getString("operation"));
    // Without parameters the query page is an empty form; with any parameter, such as x=1 for
    // queryInfo, the page also shows the operation's response section.
    assertTrue(get("/SensorAnalytics/AnalyticQueryServer/query").body().contains("<title>Query : (SensorAnalytics)</title>"));
    assertTrue(get("/SensorAnalytics/AnalyticQueryServer/queryInfo?x=1").body().contains("queryInfoResponse"));
  }

  @Test
  void relationalCatalogDescription() throws Exception {
    assertEquals("warehouse", json("/Warehouse/RelationalCatalogServer?f=json").getString("database"));
    String html = get("/Warehouse/RelationalCatalogServer").body();
    // The HTML page shows itemInfo under its own h3 heading.
    assertTrue(html.contains("<title>Warehouse (RelationalCatalogServer)</title>") && html.contains("<h3>itemInfo</h3>"));
  }

  @Test
  void relationalCatalogEntities() throws Exception {
    assertEquals(2, json("/Warehouse/RelationalCatalogServer/entities?f=json").getJSONArray("entities").length());
    assertEquals("readings", json("/Warehouse/RelationalCatalogServer/entities/2?f=json").getString("name"));
    // Entity 2 is named readings and has three fields.
    assertEquals(3, json("/Warehouse/RelationalCatalogServer/entities/2/fields?f=json").getJSONArray("fields").length());
    assertTrue(get("/Warehouse/RelationalCatalogServer/entities/2").body().contains("<title>Entity: (Warehouse)</title>"));
    String related = get("/Warehouse/RelationalCatalogServer/entities/1/relatedEntities").body();
    // The related entities page embeds the rcsResponse section.
    assertTrue(related.contains("<title>RelatedEntities: (Warehouse)</title>") && related.contains("rcsResponse"));
  }

  @Test
  void bigDataDatasetByPath() throws Exception {
    assertEquals(3, json("/SensorArchive/BigDataCatalogServer?f=json").getJSONArray("datasets").length());
    // A dataset is addressed by its folder path: readings/2024 resolves to the dataset named 2024,
    // and its HTML page links back to the parent readings.
    assertEquals("2024", json("/SensorArchive/BigDataCatalogServer/readings/2024?f=json").getString("name"));
    String html = get("/SensorArchive/BigDataCatalogServer/readings/2024").body();
    assertTrue(html.contains("/BigDataCatalogServer/readings\">readings</a>") && html.contains("<h3>datasetResource</h3>"));
  }

  @Test
  void bigDataManifest() throws Exception {
    assertEquals(3, json("/SensorArchive/BigDataCatalogServer/manifest?f=json").getJSONArray("datasets").length());
    // The manifest filtered to readings lists readings/2024 as its second dataset.
    assertEquals("readings/2024", json("/SensorArchive/BigDataCatalogServer/manifest/readings?f=json")
        .getJSONArray("datasets").getJSONObject(1).getString("path"));
    assertTrue(get("/SensorArchive/BigDataCatalogServer/manifest").body().contains("<title>Manifest</title>"));
  }

  @Test
  void errors() throws Exception {
    // Unknown child resources of the catalog, manifest or relational catalog give 400, while an
    // unknown entity id or service name gives 404.
    assertStatus(400, "/SensorArchive/BigDataCatalogServer/nope?f=json");
    assertStatus(400, "/SensorArchive/BigDataCatalogServer/manifest/nope?f=json");
    assertStatus(400, "/Warehouse/RelationalCatalogServer/nope?f=json");
    assertStatus(404, "/Warehouse/RelationalCatalogServer/entities/9?f=json");
    assertStatus(404, "/NoSuch/AnalyticQueryServer?f=json");
    // An unsupported format, or JSON asked of the subscribe page, gives 400.
    assertStatus(400, "/Sensors/StreamServer?f=kmz");
    assertStatus(400, "/Sensors/StreamServer/subscribe?f=json");
    assertStatus(400, "/Warehouse/RelationalCatalogServer/entities?f=kmz");
  }
}
