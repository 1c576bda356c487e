// Stand-in for the knowledge graph server's query helpers: reads the header of a result stream.
package com.esri.kgs.core.util;

import com.esri.arcgis.protobuf.graph.QueryResponse;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class QueryUtils {

  private QueryUtils() {
  }

  public static QueryResponse.GraphQueryResultHeader parseGraphQueryResultHeader(InputStream is) throws IOException {
    byte[] bytes = CoreUtils.parseDelimitedBytes(is);
    if (bytes == null) {
      throw new EOFException("No result header");
    }
    return QueryResponse.GraphQueryResultHeader.parseFrom(bytes);
  }
}
