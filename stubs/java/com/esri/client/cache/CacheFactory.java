// Stand-in for the client library's cache factory: the web tier's one in-memory cache.
package com.esri.client.cache;

public class CacheFactory {
  private static final Cache CACHE = new Cache();

  public static Cache getCache() {
    return CACHE;
  }
}
