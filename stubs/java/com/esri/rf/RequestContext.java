// Stand-in for the REST framework's per-request context, kept per thread while a request runs.
package com.esri.rf;

public class RequestContext {
  private static final ThreadLocal<String> REQUEST_ETAG = new ThreadLocal<String>();
  private static final ThreadLocal<Boolean> COMPRESSED = new ThreadLocal<Boolean>();

  public static void setRequestEtag(String etag) {
    REQUEST_ETAG.set(etag);
  }

  public static void setCompressedResponse(Boolean compressed) {
    COMPRESSED.set(compressed);
  }

  public static void clear() {
    REQUEST_ETAG.remove();
    COMPRESSED.remove();
  }
}
