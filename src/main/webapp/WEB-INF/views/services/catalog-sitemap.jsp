<%@ page contentType="text/xml;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
    import="com.esri.client.catalog.ClientFolder,com.esri.rf.util.RUtil,java.util.*" %><%
  String root = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + "/rest/services/";
  List<ClientFolder> folders = new ArrayList<ClientFolder>();
  folders.add((ClientFolder) request.getAttribute("folder"));
  if (request.getAttribute("subFolders") != null) folders.addAll((Collection<ClientFolder>) request.getAttribute("subFolders"));
  boolean geo = "geositemap".equals(request.getParameter("f"));
%><?xml version="1.0" encoding="UTF-8"?>
<urlset xmlns="http://www.sitemaps.org/schemas/sitemap/0.9"<%= geo ? " xmlns:geo=\"http://www.google.com/geo/schemas/sitemap/1.0\"" : "" %>>
<% for (ClientFolder folder : folders) { for (String[] s : folder.getServices()) { %>
<url><loc><%= RUtil.encodeHtml(root + s[0] + "/" + s[1] + (geo ? "?f=kmz" : "")) %></loc><% if (geo) { %><geo:geo><geo:format>kmz</geo:format></geo:geo><% } %></url>
<% } } %>
</urlset>
