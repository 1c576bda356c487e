// Stand-in for the client library's knowledge graph service client. A query, search or fetch asked
// for as PBF is answered with a stream: a length-delimited result header, then one length-delimited
// frame a request parameter; queryDataModel reads the service's stored data model.
package com.esri.client.knowledgeserver;

import com.esri.arcgis.protobuf.graph.QueryResponse;
import com.esri.client.AGSResponse;
import com.esri.client.ServiceClient;
import com.esri.client.ags.AGSInput;
import com.esri.kgs.core.util.CoreUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

public class KnowledgeServiceClient extends ServiceClient {
  private static final Set<String> STREAMED = Set.of("query", "search", "fetch");

  public KnowledgeServiceClient(String serviceName) {
    super(serviceName, "KnowledgeGraphServer");
  }

  public JSONObject knowledgeServerResource() {
    return resource();
  }

  @Override
  public AGSResponse handleRequest(String resourcePath, String operation, JSONObject params, AGSInput input) {
    if ("queryDataModel".equals(operation)) {
      return super.handleRequest("dataModel", "", params, input);
    }
    if (STREAMED.contains(operation) && input != null && "pbf".equals(input.getFormat())) {
      return stream(resourcePath.replaceAll("^/+|/+$", ""), operation, params == null ? new JSONObject() : params);
    }
    return super.handleRequest(resourcePath, operation, params, input);
  }

  private static AGSResponse stream(String path, String operation, JSONObject params) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      CoreUtils.writeDelimited(new QueryResponse.GraphQueryResultHeader(operation, path).toByteArray(), out);
      for (String key : new TreeSet<String>(params.keySet())) {
        // Each frame holds one request parameter as JSON text, in key order, and no query runs
        // against graph data; a knowledge graph service instead answers with protobuf-encoded
        // graph results.
        CoreUtils.writeDelimited(new JSONObject().put(key, params.get(key)).toString().getBytes(StandardCharsets.UTF_8), out);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return AGSResponse.newInstance(out.toByteArray(), "{\"Content-Type\":\"application/x-protobuf\",\"stream\":true}");
  }
}
