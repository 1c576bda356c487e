package com.esri.client.app.mapserver;

import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.client.util.ClientUtil;
import com.esri.rf.HttpException;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import org.json.JSONObject;

import java.io.IOException;

/**
 * The KML of a map service, zipped: kml/mapImage.kmz, a ground overlay that the viewer refreshes
 * with an export of its view; and kml/regions[/&lt;level&gt;_&lt;row&gt;_&lt;col&gt;], a
 * super-overlay: a region of the map's extent quartered level by level, drawn by an export and
 * linking to its four quarters.
 */
public class MapImageKMZHandler implements RHandler {
  private static final int MAX_REGION_LEVEL = 20;

  public void service(RRequest rreq) throws IOException, ServletException {
    String name = ClientUtil.getTrueServiceName(rreq.getNamedToken("serviceName"));
    if (rreq.getNamedToken("regions") == null) {
      mapImage(rreq, name, rreq.param("layers"));
    } else {
      regions(rreq, name, rreq.getNamedToken("kmlRegion"));
    }
  }

  /** The refreshing overlay of the map, drawing the layers given (the export's layers parameter). */
  static void mapImage(RRequest rreq, String name, String layers) throws IOException, ServletException {
    JSONObject overlay = overlay(name, exportUrl(rreq, layers), box(rreq, fullExtent(rreq)))
        .put("viewFormat", "bbox=[bboxWest],[bboxSouth],[bboxEast],[bboxNorth]&size=[horizPixels],[vertPixels]");
    writeKmz(rreq, name, overlay, name + ".kmz");
  }

  private void regions(RRequest rreq, String name, String region) throws IOException, ServletException {
    String[] id = region != null && region.matches("\\d+_\\d+_\\d+") ? region.split("_") : new String[] {"0", "0", "0"};
    int level = Integer.parseInt(id[0]);
    long row = Long.parseLong(id[1]);
    long col = Long.parseLong(id[2]);
    rreq.throwInvalidUrlHE(level > MAX_REGION_LEVEL || row >= 1L << level || col >= 1L << level);
    JSONObject box = quarter(box(rreq, fullExtent(rreq)), level, row, col);
    JSONObject overlay = overlay(level + "_" + row + "_" + col, exportUrl(rreq, rreq.param("layers")) + "&size=256,256&bbox="
        + box.getDouble("west") + "," + box.getDouble("south") + "," + box.getDouble("east") + "," + box.getDouble("north"), box);
    JSONObject kml = new JSONObject().put("name", name).append("overlays", overlay.put("region", true));
    for (int i = 0; i < 4 && level < MAX_REGION_LEVEL; i++) {
      String child = (level + 1) + "_" + (2 * row + i / 2) + "_" + (2 * col + i % 2);
      kml.append("links", new JSONObject().put("name", child).put("box", quarter(box, 1, i / 2, i % 2))
          .put("href", RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.service(rreq) + "/kml/regions/" + child
              + (RUtil.isEmptyString(rreq.param("layers")) ? "" : "?layers=" + RUtil.encodeUrl(rreq.param("layers")))));
    }
    rreq.set("kml", kml);
    ClientAppUtil.writeKmzResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/mapserver/mapImageKMZ.jsp"), name + ".kmz");
  }

  /** The quarter of a box at this many levels below it. */
  private static JSONObject quarter(JSONObject box, int levels, long row, long col) {
    double width = (box.getDouble("east") - box.getDouble("west")) / (1L << levels);
    double height = (box.getDouble("north") - box.getDouble("south")) / (1L << levels);
    double west = box.getDouble("west") + col * width;
    double north = box.getDouble("north") - row * height;
    return new JSONObject().put("north", north).put("south", north - height).put("east", west + width).put("west", west);
  }

  private static JSONObject fullExtent(RRequest rreq) {
    return new MapServiceClient(rreq.getNamedToken("serviceName")).resource().optJSONObject("fullExtent");
  }

  /** An export of the map in geographic coordinates, a transparent PNG. */
  private static String exportUrl(RRequest rreq, String layers) {
    return RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.service(rreq) + "/export?f=image&format=png&transparent=true&bboxSR=4326&imageSR=4326"
        + (RUtil.isEmptyString(layers) ? "" : "&layers=" + RUtil.encodeUrl(layers));
  }

  /** The extent's box in geographic coordinates. */
  static JSONObject box(RRequest rreq, JSONObject extent) {
    JSONObject e = extent == null ? null : ClientAppUtil.reProject(rreq, extent, 4326);
    if (e == null) {
      throw new HttpException(400, "KML needs a map extent in geographic or Web Mercator coordinates");
    }
    return new JSONObject().put("north", e.getDouble("ymax")).put("south", e.getDouble("ymin")).put("east", e.getDouble("xmax"))
        .put("west", e.getDouble("xmin"));
  }

  /** A ground overlay of the image at href over the box. */
  static JSONObject overlay(String name, String href, JSONObject box) {
    return new JSONObject().put("name", name).put("href", href).put("box", box);
  }

  /** Writes the overlay as KML zipped in a KMZ file of this name. */
  static void writeKmz(RRequest rreq, String name, JSONObject overlay, String fileName) throws IOException, ServletException {
    rreq.set("kml", new JSONObject().put("name", name).append("overlays", overlay));
    ClientAppUtil.writeKmzResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/mapserver/mapImageKMZ.jsp"), fileName);
  }
}
