package com.esri.client.app.mapserver.wmts;

import com.esri.client.ServiceClient;
import com.esri.client.app.mapserver.MapTileHandler;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.util.ClientUtil;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import org.json.JSONObject;

import java.io.IOException;

/**
 * The OGC WMTS interface of a cached service: its capabilities (WMTS?request=GetCapabilities or
 * WMTS/&lt;version&gt;/WMTSCapabilities.xml), built from the service's tile information as one layer,
 * named after the service, with style "default" and one tile matrix set; and its tiles
 * (request=GetTile or WMTS/tile/...), served from the tile cache in the cache's format.
 */
public class MapWMTSHandler extends MapTileHandler {
  public static final String TILE_MATRIX_SET = "default028mm";
  /** The size of the OGC standard pixel, in meters, that the scale denominators are given for. */
  private static final double OGC_PIXEL = 0.00028;
  private static final double METERS_PER_DEGREE = 111319.49079327358;
  private String version;
  private String layer;
  private String style;
  private String tileMatrixSet;

  public MapWMTSHandler setVersion(String version) {
    this.version = version;
    return this;
  }

  public MapWMTSHandler setLayer(String layer) {
    this.layer = layer;
    return this;
  }

  public MapWMTSHandler setStyle(String style) {
    this.style = style;
    return this;
  }

  public MapWMTSHandler setTileMatrixSet(String tileMatrixSet) {
    this.tileMatrixSet = tileMatrixSet;
    return this;
  }

  public MapWMTSHandler setLevel(int level) {
    this.level = level;
    return this;
  }

  public MapWMTSHandler setRow(long row) {
    this.row = row;
    return this;
  }

  public MapWMTSHandler setColumn(long column) {
    this.column = column;
    return this;
  }

  /** Tiles are served in the format of the cache, whatever the request names. */
  public MapWMTSHandler setFormat(String format) {
    return this;
  }

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    ServiceClient client = client(serviceName);
    String identifier = ClientUtil.getTrueServiceName(serviceName);
    if (rreq.isOperation("tile")) {
      rreq.throwInvalidUrlHE(!identifier.equals(layer) || !"default".equals(style) || !TILE_MATRIX_SET.equals(tileMatrixSet));
      tile(rreq, client);
      return;
    }
    JSONObject info = client.resource();
    JSONObject tileInfo = info.optJSONObject("tileInfo");
    rreq.throwNotFoundHE(tileInfo == null);
    JSONObject sr = tileInfo.optJSONObject("spatialReference", info.optJSONObject("spatialReference", new JSONObject()));
    int wkid = sr.optInt("latestWkid", sr.optInt("wkid"));
    JSONObject origin = tileInfo.getJSONObject("origin");
    JSONObject extent = info.getJSONObject("fullExtent");
    int cols = tileInfo.optInt("cols", 256);
    int rows = tileInfo.optInt("rows", 256);
    String cacheFormat = tileInfo.optString("format", "png");
    String format = cacheFormat.equalsIgnoreCase("MIXED") ? "image/jpgpng" : ClientUtil.getImageMimeType(cacheFormat);
    JSONObject wmts = new JSONObject().put("version", RUtil.nonEmptyString(version, "1.0.0")).put("layer", identifier)
        .put("title", info.optString("mapName", identifier)).put("format", format).put("extension", format.endsWith("jpeg") ? "jpg" : "png")
        .put("tileMatrixSet", TILE_MATRIX_SET).put("crs", "urn:ogc:def:crs:EPSG::" + wkid)
        .put("serviceUrl", RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.service(rreq)).putOpt("wgs84", ClientAppUtil.reProject(rreq, extent, 4326))
        .put("topLeftCorner", wkid == 4326 ? origin.getDouble("y") + " " + origin.getDouble("x") : origin.getDouble("x") + " " + origin.getDouble("y"));
    for (Object o : tileInfo.getJSONArray("lods")) {
      double resolution = ((JSONObject) o).getDouble("resolution");
      wmts.append("matrices", new JSONObject().put("identifier", ((JSONObject) o).getInt("level")).put("tileWidth", cols).put("tileHeight", rows)
          .put("scaleDenominator", resolution * (wkid == 4326 ? METERS_PER_DEGREE : 1) / OGC_PIXEL)
          .put("matrixWidth", tiles(extent.getDouble("xmax") - origin.getDouble("x"), resolution * cols))
          .put("matrixHeight", tiles(origin.getDouble("y") - extent.getDouble("ymin"), resolution * rows)));
    }
    rreq.set("wmts", wmts);
    ClientAppUtil.writeXmlResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/mapserver/wmtsCapabilities.jsp"));
  }

  /** How many tiles of this size cover the length (at least one; a sliver of rounding error is none). */
  private static long tiles(double length, double tileSize) {
    return Math.max(1, (long) Math.ceil(length / tileSize - 1e-6));
  }
}
