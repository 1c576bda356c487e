/*
 * Tallies successful edits from feature service edit responses per portal item and logs each
 * nonzero batch together with the item's running total. recordEdits counts the add, update and
 * delete result arrays at the top level and in each per-layer entry. It then adds the sum to a
 * process-wide counter map.
 */
package com.esri.client.app.featureserver;

import com.esri.client.AGSResponse;
import com.esri.rf.util.RUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the successful edits of feature service edit responses (applyEdits, synchronizeReplica)
 * per portal item and records them in the server log.
 */
public class FeatureServerMetricCollector {
  /**
   * Running totals keyed by portal item id, using "" when there is none. The concurrent map and
   * atomic counters let simultaneous requests record without losing counts.
   */
  private static final Map<String, AtomicLong> EDITS = new ConcurrentHashMap<String, AtomicLong>();

  public static void recordEdits(AGSResponse response, String portalItemId) {
    if (response == null || response.isErrorResponse()) {
      return;
    }
    JSONObject json = response.toResponseJson();
    // A JSON-array response is itself the list of layer results. For an object response, the
    // layers come from "layerEditResults", falling back to "edits".
    JSONArray layers = json == null ? response.toResponseJSONArray() : json.optJSONArray("layerEditResults", json.optJSONArray("edits"));
    long count = count(json);
    for (int i = 0; layers != null && i < layers.length(); i++) {
      count += count(layers.optJSONObject(i));
    }
    if (count > 0) {
      String item = portalItemId == null ? "" : portalItemId;
      // For example, 2 successful adds and 1 successful update in one layer give a count of 3 and
      // raise the item's total by 3.
      long total = EDITS.computeIfAbsent(item, k -> new AtomicLong()).addAndGet(count);
      RUtil.logger().info("Feature edits for item '" + item + "': " + count + " (" + total + " in all)");
    }
  }

  private static long count(JSONObject results) {
    long count = 0;
    for (String kind : new String[] {"addResults", "updateResults", "deleteResults"}) {
      JSONArray list = results == null ? null : results.optJSONArray(kind);
      for (int i = 0; list != null && i < list.length(); i++) {
        // Only entries whose "success" is true count; null, non-object or failed entries add 0.
        count += list.optJSONObject(i) != null && list.optJSONObject(i).optBoolean("success") ? 1 : 0;
      }
    }
    return count;
  }
}
