<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true" import="org.json.*" %><%
  JSONObject info = (JSONObject) request.getAttribute("serviceInfo");
  JSONObject item = (JSONObject) request.getAttribute("itemInfo");
  item = item != null ? item : new JSONObject();
  JSONObject e = info.optJSONObject("fullExtent", info.optJSONObject("extent", info.optJSONObject("initialExtent", new JSONObject())));
  double x0 = e.optDouble("xmin"), y0 = e.optDouble("ymin"), x1 = e.optDouble("xmax"), y1 = e.optDouble("ymax");
  JSONArray ring = new JSONArray().put(new JSONArray().put(x0).put(y1)).put(new JSONArray().put(x1).put(y1))
      .put(new JSONArray().put(x1).put(y0)).put(new JSONArray().put(x0).put(y0)).put(new JSONArray().put(x0).put(y1));
  JSONObject feature = new JSONObject().put("geometry", new JSONObject().put("rings", new JSONArray().put(ring)))
      .put("attributes", new JSONObject().put("OBJECTID", 1).put("name", info.optString("name", item.optString("title")))
          .put("title", item.optString("title")).put("snippet", item.optString("snippet")));
  JSONObject layer = new JSONObject().put("layerDefinition", new JSONObject().put("name", "Footprints").put("geometryType", "esriGeometryPolygon")
      .put("objectIdField", "OBJECTID").put("extent", e))
      .put("featureSet", new JSONObject().put("geometryType", "esriGeometryPolygon").put("spatialReference", e.opt("spatialReference"))
          .put("features", new JSONArray().put(feature)));
%><%= new JSONObject().put("layers", new JSONArray().put(layer)) %>
