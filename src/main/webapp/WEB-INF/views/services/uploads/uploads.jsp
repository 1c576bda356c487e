<%@ page import="com.esri.rf.RRequest,com.esri.discovery.app.util.DiscoveryAdminUtil" %><% RRequest rreq = (RRequest) request.getAttribute("rreq");
  request.setAttribute("items", DiscoveryAdminUtil.getItems(rreq.getNamedToken("folderName"), rreq.getNamedToken("serviceName"), rreq.getNamedToken("serviceType"))); %>
<%@ include file="/WEB-INF/page.jspf" %>
