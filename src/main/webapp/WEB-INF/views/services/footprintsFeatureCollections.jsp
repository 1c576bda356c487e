<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
    import="com.esri.client.ServiceClient,com.esri.client.catalog.ClientFolder,org.json.*,java.util.*" %><%
  List<ClientFolder> folders = new ArrayList<ClientFolder>();
  folders.add((ClientFolder) request.getAttribute("folder"));
  if (request.getAttribute("subFolders") != null) folders.addAll((Collection<ClientFolder>) request.getAttribute("subFolders"));
  JSONArray features = new JSONArray();
  for (ClientFolder folder : folders) {
    for (String[] s : folder.getServices()) {
      JSONObject feature = new JSONObject().put("attributes", new JSONObject().put("name", s[0]).put("type", s[1]));
      JSONObject info = new ServiceClient(s[0], s[1]).resource();
      JSONObject e = info.optJSONObject("fullExtent", info.optJSONObject("extent", info.optJSONObject("initialExtent")));
      if (e != null) {
        double x0 = e.optDouble("xmin"), y0 = e.optDouble("ymin"), x1 = e.optDouble("xmax"), y1 = e.optDouble("ymax");
        JSONArray ring = new JSONArray().put(new JSONArray().put(x0).put(y1)).put(new JSONArray().put(x1).put(y1))
            .put(new JSONArray().put(x1).put(y0)).put(new JSONArray().put(x0).put(y0)).put(new JSONArray().put(x0).put(y1));
        feature.put("geometry", new JSONObject().put("rings", new JSONArray().put(ring)).put("spatialReference", e.opt("spatialReference")));
      }
      features.put(feature);
    }
  }
  JSONObject layer = new JSONObject().put("layerDefinition", new JSONObject().put("name", "Footprints").put("geometryType", "esriGeometryPolygon"))
      .put("featureSet", new JSONObject().put("geometryType", "esriGeometryPolygon").put("features", features));
%><%= new JSONObject().put("layers", new JSONArray().put(layer)) %>
