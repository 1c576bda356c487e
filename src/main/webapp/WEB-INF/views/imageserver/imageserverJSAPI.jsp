<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"
    import="com.esri.rf.RRequest,com.esri.rf.util.RUtil,com.esri.client.app.util.ClientUrlUtil,com.esri.client.imageserver.ImageServiceClient,org.json.JSONObject" %><%
  RRequest rreq = (RRequest) request.getAttribute("rreq");
  String name = rreq.getNamedToken("serviceName");
  String url = ClientUrlUtil.service(rreq);
  JSONObject e = new ImageServiceClient(name).imageServiceResource().optJSONObject("initialExtent", new JSONObject());
  String bbox = e.optDouble("xmin") + "," + e.optDouble("ymin") + "," + e.optDouble("xmax") + "," + e.optDouble("ymax");
%><!DOCTYPE html>
<html><head><title><%= RUtil.encodeHtml(name) %> (ImageServer)</title></head>
<body><h2><%= RUtil.encodeHtml(name) %> (ImageServer)</h2>
<p><a href="<%= RUtil.encodeHtml(url) %>"><%= RUtil.encodeHtml(url) %></a></p>
<img alt="<%= RUtil.encodeHtml(name) %>" width="600" height="600" src="<%= RUtil.encodeHtml(url + "/exportImage?f=image&format=png&size=600,600&bbox=" + bbox) %>">
</body></html>
