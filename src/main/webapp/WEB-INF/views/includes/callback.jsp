<%@ page contentType="application/json;charset=UTF-8" pageEncoding="UTF-8" import="com.esri.rf.util.RUtil" %><%
  String callback = request.getParameter("callback");
  boolean wrap = callback != null && callback.matches("[\\w.$\\[\\]]+");
%><%= wrap ? callback + "(" : "" %><jsp:include page='<%= "/WEB-INF/views" + request.getAttribute("jspPage") %>' /><%= wrap ? ");" : "" %>
