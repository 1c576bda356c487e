<%@ page contentType="application/vnd.google-earth.kml+xml;charset=UTF-8" pageEncoding="UTF-8" import="org.json.*,com.esri.rf.util.RUtil" %><%!
  static String box(JSONObject b) {
    StringBuilder s = new StringBuilder();
    for (String k : new String[] {"north", "south", "east", "west"}) {
      s.append('<').append(k).append('>').append(b.getDouble(k)).append("</").append(k).append('>');
    }
    return s.toString();
  }

  static String region(JSONObject b) {
    return "<Region><LatLonAltBox>" + box(b) + "</LatLonAltBox><Lod><minLodPixels>128</minLodPixels><maxLodPixels>-1</maxLodPixels></Lod></Region>";
  }
%><% JSONObject kml = (JSONObject) request.getAttribute("kml"); %><?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2"><Document><name><%= RUtil.encodeHtml(kml.getString("name")) %></name><%
  for (Object o : kml.optJSONArray("overlays", new JSONArray())) {
    JSONObject g = (JSONObject) o; %>
<GroundOverlay><name><%= RUtil.encodeHtml(g.getString("name")) %></name><%= g.optBoolean("region") ? region(g.getJSONObject("box")) : "" %>
<Icon><href><%= RUtil.encodeHtml(g.getString("href")) %></href><% if (g.has("viewFormat")) { %><viewRefreshMode>onStop</viewRefreshMode><viewRefreshTime>1</viewRefreshTime><viewFormat><%= RUtil.encodeHtml(g.getString("viewFormat")) %></viewFormat><% } %></Icon>
<LatLonBox><%= box(g.getJSONObject("box")) %></LatLonBox></GroundOverlay><% }
  for (Object o : kml.optJSONArray("links", new JSONArray())) {
    JSONObject l = (JSONObject) o; %>
<NetworkLink><name><%= RUtil.encodeHtml(l.getString("name")) %></name><%= region(l.getJSONObject("box")) %><Link><href><%= RUtil.encodeHtml(l.getString("href")) %></href><viewRefreshMode>onRegion</viewRefreshMode></Link></NetworkLink><% } %>
</Document></kml>
