<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" import="com.esri.rf.RRequest,com.esri.rf.util.RUtil,com.esri.client.app.util.ClientUrlUtil" %><%
  RRequest rreq = (RRequest) request.getAttribute("rreq");
  String name = RUtil.encodeHtml(rreq.getNamedToken("serviceName")), url = RUtil.encodeHtml(ClientUrlUtil.service(rreq));
%><!DOCTYPE html>
<html><head><title><%= name %> (StreamServer)</title></head>
<body><h2><%= name %> (StreamServer)</h2>
<p><a href="<%= url %>?f=pjson">JSON</a> <a href="<%= url %>/subscribe">Subscribe</a></p>
</body></html>
