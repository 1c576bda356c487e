<%@ page contentType="application/vnd.google-earth.kml+xml;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
    import="com.esri.client.catalog.ClientFolder,com.esri.rf.util.RUtil,java.util.*" %><%
  String root = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + "/rest/services/";
  List<ClientFolder> folders = new ArrayList<ClientFolder>();
  folders.add((ClientFolder) request.getAttribute("folder"));
  if (request.getAttribute("subFolders") != null) folders.addAll((Collection<ClientFolder>) request.getAttribute("subFolders"));
%><?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2"><Document><name>Footprints</name>
<% for (ClientFolder folder : folders) { %><Folder><name><%= RUtil.encodeHtml(RUtil.nonEmptyString(folder.getFolderName(), "/")) %></name>
<% for (String[] s : folder.getServices()) { %><NetworkLink><name><%= RUtil.encodeHtml(s[0] + " (" + s[1] + ")") %></name><Link><href><%= RUtil.encodeHtml(root + s[0] + "/" + s[1] + "?f=kmz") %></href></Link></NetworkLink>
<% } %></Folder>
<% } %></Document></kml>
