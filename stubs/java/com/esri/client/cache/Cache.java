// Stand-in for the client library's cache: values kept in memory by key.
package com.esri.client.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class Cache {
  private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

  /** The value under the key, loaded and kept on first use. */
  public Object get(String key, Function<String, Object> loader) {
    return values.computeIfAbsent(key, loader);
  }

  public void clear(String key) {
    values.remove(key);
  }
}
