<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"
    import="com.esri.rf.RRequest,com.esri.rf.util.RUtil,com.esri.client.app.util.ClientUrlUtil,com.esri.client.featureserver.FeatureServiceClient,org.json.*" %><%
  RRequest rreq = (RRequest) request.getAttribute("rreq");
  String name = RUtil.encodeHtml(rreq.getNamedToken("serviceName")), url = RUtil.encodeHtml(ClientUrlUtil.service(rreq));
  JSONObject info = new FeatureServiceClient(rreq.getNamedToken("serviceName")).featureServiceResource();
%><!DOCTYPE html>
<html><head><title><%= name %> (FeatureServer)</title></head>
<body><h2><%= name %> (FeatureServer)</h2>
<p><%= RUtil.encodeHtml(info.optString("serviceDescription")) %></p>
<p><a href="<%= url %>?f=pjson">JSON</a></p>
<ul><% for (String kind : new String[] {"layers", "tables"}) for (Object o : info.optJSONArray(kind, new JSONArray())) { JSONObject l = (JSONObject) o; %>
<li><a href="<%= url %>/<%= l.optLong("id") %>"><%= RUtil.encodeHtml(l.optString("name")) %></a></li><% } %>
</ul></body></html>
