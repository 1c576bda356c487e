package com.esri.client.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.CodedInputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

/** The knowledge graph service: its resources, operations, streamed PBF answers and errors. */
class KgsTest extends ServerTest {
  private static final String KGS = "/Knowledge/KnowledgeGraphServer";
  private static final String REPLICA = "/replicas/6f1a2b3c-4d5e-4f60-8a7b-9c0d1e2f3a4b";
  private static final String JOB = "/jobs/j6f1a2b3c-4d5e-4f60-8a7b-9c0d1e2f3a4b";

  private static HttpResponse<byte[]> postBytes(String path, String form) throws Exception {
    return HTTP.send(HttpRequest.newBuilder(URI.create(base() + KGS + path))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  /** The length-delimited frames of a stream, as text. */
  private static List<String> frames(InputStream in) throws Exception {
    List<String> frames = new ArrayList<String>();
    for (int first = in.read(); first != -1; first = in.read()) {
      frames.add(new String(in.readNBytes(CodedInputStream.readRawVarint32(first, in)), "UTF-8"));
    }
    return frames;
  }

  @Test
  void serviceRoot() throws Exception {
    assertEquals("Query,Editing,Create,Update,Delete", new JSONObject(get(KGS + "?f=json").body()).getString("capabilities"));
    HttpResponse<String> html = get(KGS);
    assertEquals(200, html.statusCode());
    assertTrue(html.body().contains("<title>Knowledge (KnowledgeGraphServer)</title>"));
    assertTrue(html.body().contains("serviceInfo"));
  }

  @Test
  void resourcePages() throws Exception {
    for (String p : new String[] {"/graph", "/dataModel", "/dataModel/edit", "/dataModel/edit/namedTypes",
        "/dataModel/edit/namedTypes/Person", "/dataModel/edit/namedTypes/Person/fields",
        "/dataModel/edit/namedTypes/Person/indexes", "/dataModel/domains", "/dataModel/domains/Sectors",
        "/dataModel/searchIndex"}) {
      assertEquals("{}", get(KGS + p + "?f=json").body(), p);
      assertEquals(200, get(KGS + p).statusCode(), p);
    }
    assertTrue(get(KGS + "/dataTransfer").body().contains("<title>Data Transfer (Knowledge)</title>"));
  }

  @Test
  void storedResources() throws Exception {
    HttpResponse<String> keys = get(KGS + "/clientData?f=pbf");
    assertEquals("public, max-age=300", keys.headers().firstValue("Cache-Control").orElse(""));
    assertTrue(keys.body().contains("linkChartLayout"));
    assertTrue(get(KGS + "/clientData").body().contains("clientDataKeysResponse"));
    assertTrue(get(KGS + "/replicas").body().contains("FieldCrew"));
    assertTrue(get(KGS + REPLICA).body().contains("replicaDefinitionResponse"));
    assertTrue(get(KGS + "/dataModel/queryDataModel?f=html&x=1").body().contains("Sectors"));
  }

  @Test
  void streamedQueryAndSearch() throws Exception {
    HttpResponse<byte[]> query = postBytes("/graph/query", "f=pbf&openCypherQuery=MATCH");
    assertEquals("true", query.headers().firstValue("X-Esri-Stream-Response").orElse(""));
    assertEquals("application/x-protobuf", query.headers().firstValue("Content-Type").orElse(""));
    List<String> frames = frames(new ByteArrayInputStream(query.body()));
    assertEquals(List.of("\n\u0005query\u0012\u0005graph", "{\"f\":\"pbf\"}", "{\"openCypherQuery\":\"MATCH\"}"), frames);
    assertTrue(frames(new ByteArrayInputStream(postBytes("/graph/search", "f=pbf&searchQuery=x").body())).get(0).contains("search"));
    assertTrue(frames(new ByteArrayInputStream(postBytes("/clientData/fetch", "f=pbf&keys=a").body())).get(2).contains("keys"));
    HttpResponse<byte[]> zipped = getBytes(KGS + "/graph/query?f=pbf&openCypherQuery=MATCH");
    assertEquals("gzip", zipped.headers().firstValue("content-encoding").orElse(""));
    assertEquals(frames, frames(new GZIPInputStream(new ByteArrayInputStream(zipped.body()))));
  }

  @Test
  void operationsAsHtml() throws Exception {
    assertTrue(get(KGS + "/graph/query?openCypherQuery=MATCH").body().contains("queryResponse"));
    assertTrue(get(KGS + "/graph/search?searchQuery=x").body().contains("searchResponse"));
    assertTrue(post(KGS + "/graph/applyEdits", "f", "html", "x", "1").body().contains("this format is currently not supported."));
    assertTrue(get(KGS + "/graph/query").body().contains("<title>Query : (Knowledge)</title>"));
    String status = get(KGS + JOB + "/status?x=1").body();
    assertTrue(status.contains("jobStatus") && status.contains("Job Status: j6f1a2b3c"));
    assertTrue(get(KGS + JOB + "/results?x=1").body().contains("jobResults"));
    assertTrue(post(KGS + "/dataTransfer/export", "f", "html", "x", "1").body().contains("exportResponse"));
    assertTrue(post(KGS + REPLICA + "/synchronize", "f", "html", "x", "1").body().contains("synchronizeReplicaResponse"));
  }

  @Test
  void operationsReachTheService() throws Exception {
    String[][] cases = {
        {"/graph/reserveObjectIds?f=json", ""}, {"/graph/applyEdits?f=pbf", "graph"},
        {"/dataModel/syncDataModel?f=pbf", ""}, {"/dataModel/edit/namedTypes/add?f=pbf", "namedTypes"},
        {"/dataModel/edit/namedTypes/Person/update?f=pbf", "namedTypes/Person"},
        {"/dataModel/edit/namedTypes/Person/delete?f=pbf", "namedTypes/Person"},
        {"/dataModel/edit/namedTypes/Person/fields/add?f=pbf", "namedTypes/Person/fields"},
        {"/dataModel/edit/namedTypes/Person/fields/update?f=pbf", "namedTypes/Person/fields"},
        {"/dataModel/edit/namedTypes/Person/fields/delete?f=pbf", "namedTypes/Person/fields"},
        {"/dataModel/edit/namedTypes/Person/indexes/add?f=pbf", "namedTypes/Person/indexes"},
        {"/dataModel/edit/namedTypes/Person/indexes/delete?f=pbf", "namedTypes/Person/indexes"},
        {"/dataModel/domains/add?f=pbf", "domains"}, {"/dataModel/domains/Sectors/update?f=pbf", "domains/Sectors"},
        {"/dataModel/domains/Sectors/delete?f=pbf", "domains/Sectors"}, {"/dataModel/searchIndex/update?f=pbf", "searchIndex"},
        {"/clientData/upsert?f=pbf", "clientdata"}, {"/clientData/delete?f=pbf", "clientdata"},
        {"/replicas/unregister?f=pbf", "replicas"}, {"/replicas/trimChangeLog?f=pbf", "replicas"},
        {REPLICA + "/synchronize?f=pbf", REPLICA.substring(1)}, {"/dataTransfer/export?f=pbf", "datatransfer"},
        {JOB + "/cancel?f=pbf", JOB.substring(1) + "/cancel"}};
    for (String[] c : cases) {
      JSONObject answer = new JSONObject(post(KGS + c[0], "x", "1").body());
      assertEquals(c[1], answer.getString("resourcePath"), c[0]);
      assertEquals(c[0].replaceAll(".*/|\\?.*", ""), answer.getString("operation"), c[0]);
      assertEquals("1", answer.getJSONObject("params").getString("x"), c[0]);
    }
  }

  @Test
  void createReplicaSanitizesTheForm() throws Exception {
    JSONObject params = new JSONObject(post(KGS + "/replicas/create?f=pbf", "requestedReplicaName", "crew",
        "replicaDefinition", "replicaFilters", "et_1_typeName", "Person", "et_1_includeProvenance", "true",
        "rt_2_typeName", "WorksFor", "async", "false", "junk", "1").body()).getJSONObject("params");
    assertEquals(List.of("async", "replicaFilters", "requestedReplicaName"), new ArrayList<String>(new TreeSet<String>(params.keySet())));
    JSONObject definition = params.getJSONObject("replicaFilters").getJSONObject("staticDefinition");
    JSONObject person = definition.getJSONArray("entityTypes").getJSONObject(0).getJSONObject("entityTypeReplicaDefinition");
    assertEquals("Person", person.getString("typeName"));
    assertTrue(person.getJSONObject("provenanceOptions").getBoolean("includeProvenance"));
    assertEquals("WorksFor", definition.getJSONArray("relationshipTypes").getJSONObject(0)
        .getJSONObject("relationshipTypeReplicaDefinition").getString("typeName"));
  }

  @Test
  void errors() throws Exception {
    for (String p : new String[] {"/graph/query/extra", "/graph/bogus", "/dataModel/edit/bogus", "/bogus", "/meta",
        "/jobs/notajob/status", JOB, JOB + "/bogus", "/replicas/not-a-uuid", REPLICA + "/bogus", "/clientData/bogus"}) {
      assertEquals(400, get(KGS + p + "?f=pbf").statusCode(), p);
    }
    assertEquals("Invalid format", new JSONObject(get(KGS + "/graph/query?f=json&x=1").body()).getJSONObject("error").getString("message"));
    assertEquals(400, get(KGS + "/dataTransfer?f=json").statusCode());
    for (String p : new String[] {"/graph/applyEdits", "/dataModel/domains/add", REPLICA + "/synchronize", JOB + "/cancel"}) {
      assertEquals(405, get(KGS + p + "?f=pbf&x=1").statusCode(), p);
    }
    assertEquals(404, get("/Nope/KnowledgeGraphServer?f=json").statusCode());
  }
}
