<%@ page pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
    import="com.esri.client.catalog.ClientFolder,org.json.*,java.util.*" %><%
  List<ClientFolder> folders = new ArrayList<ClientFolder>();
  folders.add((ClientFolder) request.getAttribute("folder"));
  if (request.getAttribute("subFolders") != null) folders.addAll((Collection<ClientFolder>) request.getAttribute("subFolders"));
  JSONArray features = new JSONArray();
  for (ClientFolder folder : folders) {
    for (String[] s : folder.getServices()) {
      features.put(new JSONObject().put("attributes", new JSONObject().put("name", s[0]).put("type", s[1])));
    }
  }
  JSONObject layer = new JSONObject().put("layerDefinition", new JSONObject().put("name", "Footprints"))
      .put("featureSet", new JSONObject().put("features", features));
%><%= new JSONObject().put("layers", new JSONArray().put(layer)) %>
