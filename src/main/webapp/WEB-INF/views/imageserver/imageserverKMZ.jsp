<%@ page trimDirectiveWhitespaces="true" import="com.esri.rf.RRequest,com.esri.client.imageserver.ImageServiceClient" %><%
  RRequest rreq = (RRequest) request.getAttribute("rreq");
  ImageServiceClient client = new ImageServiceClient(rreq.getNamedToken("serviceName"), rreq.param("viewId", null));
  request.setAttribute("serviceInfo", client.imageServiceResource());
  request.setAttribute("geogInitExtent", client.getGeogInitialExtent());
  request.setAttribute("geogFullExtent", client.getGeogFullExtent());
%><jsp:include page="rastersKMZ.jsp" />
