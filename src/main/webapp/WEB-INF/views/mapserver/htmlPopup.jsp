<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" import="org.json.JSONObject,com.esri.rf.util.RUtil" %><%
  response.setHeader("Content-Security-Policy", RUtil.getCSPValue());
%><%= ((JSONObject) request.getAttribute("htmlPopup")).optString("content") %>
