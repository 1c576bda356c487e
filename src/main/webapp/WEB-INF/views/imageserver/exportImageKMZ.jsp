<%@ page contentType="application/vnd.google-earth.kml+xml;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
    import="com.esri.rf.RRequest,com.esri.rf.util.RUtil,org.json.JSONObject" %><%
  JSONObject export = (JSONObject) request.getAttribute("exportResponse");
  JSONObject e = export.optJSONObject("extent", new JSONObject());
  String name = RUtil.encodeHtml(((RRequest) request.getAttribute("rreq")).getNamedToken("serviceName"));
%><?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2"><Document><name><%= name %></name>
<GroundOverlay><name><%= name %></name><Icon><href><%= RUtil.encodeHtml(export.optString("href")) %></href></Icon>
<LatLonBox><north><%= e.optDouble("ymax") %></north><south><%= e.optDouble("ymin") %></south><east><%= e.optDouble("xmax") %></east><west><%= e.optDouble("xmin") %></west></LatLonBox></GroundOverlay>
</Document></kml>
