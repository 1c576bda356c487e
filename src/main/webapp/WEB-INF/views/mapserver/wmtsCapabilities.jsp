<%@ page contentType="text/xml;charset=UTF-8" pageEncoding="UTF-8" import="org.json.*,com.esri.rf.util.RUtil" %><%
  JSONObject w = (JSONObject) request.getAttribute("wmts");
  String v = RUtil.encodeHtml(w.getString("version"));
  String wmts = RUtil.encodeHtml(w.getString("serviceUrl")) + "/WMTS";
  String[][] operations = {{"GetCapabilities", wmts + "/" + v + "/WMTSCapabilities.xml"}, {"GetTile", wmts + "/tile/" + v + "/"}};
%><?xml version="1.0" encoding="UTF-8"?>
<Capabilities xmlns="http://www.opengis.net/wmts/1.0" xmlns:ows="http://www.opengis.net/ows/1.1" xmlns:xlink="http://www.w3.org/1999/xlink" version="<%= v %>">
<ows:ServiceIdentification><ows:Title><%= RUtil.encodeHtml(w.getString("title")) %></ows:Title><ows:ServiceType>OGC WMTS</ows:ServiceType><ows:ServiceTypeVersion><%= v %></ows:ServiceTypeVersion></ows:ServiceIdentification>
<ows:OperationsMetadata><% for (String[] op : operations) { %>
<ows:Operation name="<%= op[0] %>"><ows:DCP><ows:HTTP>
<ows:Get xlink:href="<%= op[1] %>"><ows:Constraint name="GetEncoding"><ows:AllowedValues><ows:Value>RESTful</ows:Value></ows:AllowedValues></ows:Constraint></ows:Get>
<ows:Get xlink:href="<%= wmts %>?"><ows:Constraint name="GetEncoding"><ows:AllowedValues><ows:Value>KVP</ows:Value></ows:AllowedValues></ows:Constraint></ows:Get>
</ows:HTTP></ows:DCP></ows:Operation><% } %>
</ows:OperationsMetadata>
<Contents>
<Layer><ows:Title><%= RUtil.encodeHtml(w.getString("title")) %></ows:Title><% JSONObject b = w.optJSONObject("wgs84"); if (b != null) { %>
<ows:WGS84BoundingBox crs="urn:ogc:def:crs:OGC:2:84"><ows:LowerCorner><%= b.getDouble("xmin") %> <%= b.getDouble("ymin") %></ows:LowerCorner><ows:UpperCorner><%= b.getDouble("xmax") %> <%= b.getDouble("ymax") %></ows:UpperCorner></ows:WGS84BoundingBox><% } %>
<ows:Identifier><%= RUtil.encodeHtml(w.getString("layer")) %></ows:Identifier>
<Style isDefault="true"><ows:Title>Default Style</ows:Title><ows:Identifier>default</ows:Identifier></Style>
<Format><%= w.getString("format") %></Format>
<TileMatrixSetLink><TileMatrixSet><%= w.getString("tileMatrixSet") %></TileMatrixSet></TileMatrixSetLink>
<ResourceURL format="<%= w.getString("format") %>" resourceType="tile" template="<%= operations[1][1] + RUtil.encodeHtml(w.getString("layer")) %>/{Style}/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.<%= w.getString("extension") %>"/>
</Layer>
<TileMatrixSet><ows:Identifier><%= w.getString("tileMatrixSet") %></ows:Identifier><ows:SupportedCRS><%= w.getString("crs") %></ows:SupportedCRS><%
  for (Object o : w.getJSONArray("matrices")) {
    JSONObject m = (JSONObject) o; %>
<TileMatrix><ows:Identifier><%= m.getInt("identifier") %></ows:Identifier><ScaleDenominator><%= m.getDouble("scaleDenominator") %></ScaleDenominator><TopLeftCorner><%= w.getString("topLeftCorner") %></TopLeftCorner><TileWidth><%= m.getInt("tileWidth") %></TileWidth><TileHeight><%= m.getInt("tileHeight") %></TileHeight><MatrixWidth><%= m.getLong("matrixWidth") %></MatrixWidth><MatrixHeight><%= m.getLong("matrixHeight") %></MatrixHeight></TileMatrix><% } %>
</TileMatrixSet>
</Contents>
<ServiceMetadataURL xlink:href="<%= operations[0][1] %>"/>
</Capabilities>
