// Stand-in for the knowledge graph server's query response messages: the header of a result
// stream, a protobuf message (1: operation, 2: resource path) written with protobuf's runtime.
package com.esri.arcgis.protobuf.graph;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class QueryResponse {

  private QueryResponse() {
  }

  public static final class GraphQueryResultHeader {
    private final String operation;
    private final String resourcePath;

    public GraphQueryResultHeader(String operation, String resourcePath) {
      this.operation = operation;
      this.resourcePath = resourcePath;
    }

    public static GraphQueryResultHeader parseFrom(byte[] bytes) throws IOException {
      CodedInputStream in = CodedInputStream.newInstance(bytes);
      String operation = "";
      String resourcePath = "";
      for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
        int field = WireFormat.getTagFieldNumber(tag);
        if (field == 1) {
          operation = in.readString();
        } else if (field == 2) {
          resourcePath = in.readString();
        } else {
          // Fields other than 1 and 2 are skipped and dropped here, so toByteArray never writes
          // them back, whereas protobuf-generated Java messages keep unknown fields and
          // re-serialize them.
          in.skipField(tag);
        }
      }
      return new GraphQueryResultHeader(operation, resourcePath);
    }

    public byte[] toByteArray() {
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        if (!operation.isEmpty()) {
          out.writeString(1, operation);
        }
        if (!resourcePath.isEmpty()) {
          out.writeString(2, resourcePath);
        }
        out.flush();
        return bytes.toByteArray();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }
}
