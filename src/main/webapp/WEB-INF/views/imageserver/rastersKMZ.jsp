<%@ page contentType="application/vnd.google-earth.kml+xml;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
    import="com.esri.rf.RRequest,com.esri.rf.util.RUtil,com.esri.client.app.util.ClientUrlUtil,org.json.JSONObject" %><%
  RRequest rreq = (RRequest) request.getAttribute("rreq");
  JSONObject info = (JSONObject) request.getAttribute("serviceInfo");
  JSONObject full = (JSONObject) request.getAttribute("geogFullExtent");
  JSONObject init = (JSONObject) request.getAttribute("geogInitExtent");
  String name = RUtil.encodeHtml(info.optString("name", rreq.getNamedToken("serviceName")));
  String url = RUtil.encodeHtml(RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.service(rreq) + "/exportImage?f=kmz&bboxSR=4326&format=png");
%><?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2"><Document><name><%= name %></name>
<% if (init != null) { %><LookAt><longitude><%= (init.optDouble("xmin") + init.optDouble("xmax")) / 2 %></longitude><latitude><%= (init.optDouble("ymin") + init.optDouble("ymax")) / 2 %></latitude><range><%= (init.optDouble("ymax") - init.optDouble("ymin")) * 222639 %></range></LookAt>
<% } %><NetworkLink><name><%= name %></name>
<% if (full != null) { %><Region><LatLonAltBox><north><%= full.optDouble("ymax") %></north><south><%= full.optDouble("ymin") %></south><east><%= full.optDouble("xmax") %></east><west><%= full.optDouble("xmin") %></west></LatLonAltBox></Region>
<% } %><Link><href><%= url %></href><viewRefreshMode>onStop</viewRefreshMode><viewFormat>bbox=[bboxWest],[bboxSouth],[bboxEast],[bboxNorth]&amp;size=[horizPixels],[vertPixels]</viewFormat></Link></NetworkLink>
</Document></kml>
