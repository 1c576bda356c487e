<%@ page import="com.esri.client.catalog.ClientFolder" %><% request.setAttribute("catalog", ((ClientFolder) request.getAttribute("folder")).toJson(true)); %>
<%@ include file="/WEB-INF/page.jspf" %>
