<%@ page import="com.esri.client.catalog.ClientFolder" %><% request.setAttribute("catalog", ((ClientFolder) request.getAttribute("folder")).toJson((Boolean) request.getAttribute("isLicenseBasicLevel"))); %>
<%@ include file="/WEB-INF/page.jspf" %>
