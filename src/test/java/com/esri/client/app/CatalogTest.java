package com.esri.client.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.zip.ZipInputStream;

/** The catalog of the root and of a folder in its formats, and the errors of the start. */
class CatalogTest extends ServerTest {

  @Test
  void rootAsHtmlJsonAndPrettyJson() throws Exception {
    HttpResponse<String> html = get("");
    assertEquals(200, html.statusCode());
    assertTrue(html.body().contains("Folder: /") && html.body().contains("Tools"));
    JSONObject json = new JSONObject(get("?f=json").body());
    assertTrue(json.getJSONArray("folders").toList().contains("Tools"));
    assertTrue(json.getJSONArray("services").length() > 0);
    assertTrue(get("?f=pjson").body().contains("\n  \"folders\""));
  }

  @Test
  void folderListsItsServices() throws Exception {
    JSONObject json = new JSONObject(get("/Tools?f=json").body());
    assertEquals("Tools/Buffer", json.getJSONArray("services").getJSONObject(0).getString("name"));
    assertEquals(0, json.getJSONArray("folders").length());
  }

  @Test
  void sitemapsKmzAndFootprints() throws Exception {
    HttpResponse<String> sitemap = get("?f=sitemap");
    assertTrue(sitemap.headers().firstValue("Content-Type").get().startsWith("text/xml"));
    assertTrue(sitemap.body().contains("/arcgis/rest/services/Tools/Buffer/GPServer</loc>"));
    assertTrue(get("?f=geositemap").body().contains("<geo:format>kmz</geo:format>"));
    HttpResponse<byte[]> kmz = getBytes("/Tools?f=kmz");
    assertTrue(kmz.headers().firstValue("Content-Disposition").get().contains("Tools.kmz"));
    ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(kmz.body()));
    assertEquals("doc.kml", zip.getNextEntry().getName());
    assertTrue(new String(zip.readAllBytes()).contains("Tools/Buffer (GPServer)"));
    JSONObject footprints = new JSONObject(get("?f=json&option=FOOTPRINTS").body());
    JSONObject elevation = null;
    for (Object f : footprints.getJSONArray("layers").getJSONObject(0).getJSONObject("featureSet").getJSONArray("features")) {
      elevation = ((JSONObject) f).getJSONObject("attributes").getString("name").equals("Imagery/Elevation") ? (JSONObject) f : elevation;
    }
    assertEquals(-13036000, ((Number) elevation.query("/geometry/rings/0/1/0")).doubleValue());
  }

  @Test
  void unchangedCatalogAnswers304() throws Exception {
    String etag = get("?f=json").headers().firstValue("ETag").get();
    HttpRequest request = HttpRequest.newBuilder(URI.create(base() + "?f=json")).header("If-None-Match", etag).build();
    assertEquals(304, HTTP.send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
  }

  @Test
  void errorsOfTheCatalogAndTheParser() throws Exception {
    assertError(get("/NoSuchFolder?f=json"), 404);
    assertError(get("?f=nosuchformat"), 400);
    assertError(get("?f=pbf"), 400);
    assertError(get("/a/b/c/d?f=json"), 400);
    assertError(get("/Thing/UnknownServer?f=json"), 400);
    HttpResponse<String> html = get("/a/b/c/d");
    assertEquals(400, html.statusCode());
    assertTrue(html.body().contains("Invalid URL"));
  }

  private static void assertError(HttpResponse<String> response, int code) {
    assertEquals(code, response.statusCode());
    assertEquals(code, new JSONObject(response.body()).getJSONObject("error").getInt("code"));
  }
}
