// Stand-in for the client library's image service client: an ImageServer of the site folder, or a
// view of it. Exported images, raster images and thumbnails are blank images of the requested size
// and format; exported images, raster files and views are kept under the run folder.
package com.esri.client.imageserver;

import com.esri.client.AGSResponse;
import com.esri.client.Engine;
import com.esri.client.ServiceClient;
import com.esri.client.Site;
import com.esri.client.ags.AGSInput;
import com.esri.client.cache.CacheFactory;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.client.util.ClientUtil;
import com.esri.rf.HttpException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In this stub a raster's thumbnail is always a 200 by 200 blank PNG, whatever the raster holds,
 * and its image operation gives a blank image too, where an ArcGIS image service draws them from
 * the raster's pixels. The file operation for a rasterId writes a blank TIFF sized from the
 * raster's extent and pixel size, capped at 4096 pixels a side, instead of handing out the
 * raster's stored file.
 */
public class ImageServiceClient extends ServiceClient {
  private static final Pattern RASTER = Pattern.compile("rasterCatalogItems/(\\d+)(/thumbnail)?");
  private static final double R = 6378137;
  private final String viewId;

  public ImageServiceClient(String serviceName) {
    this(serviceName, null);
  }

  /** A client of a view of the service; 404 when the service has no such view. */
  public ImageServiceClient(String serviceName, String viewId) {
    super(serviceName, "ImageServer");
    this.viewId = viewId;
    if (viewId != null && !viewFile(viewId).isFile()) {
      throw new HttpException(404, "View " + viewId + " not found");
    }
  }

  /** The service JSON; for a view, with the view's definition and its (cached) properties. */
  public JSONObject imageServiceResource() {
    JSONObject json = resource();
    if (viewId != null) {
      merge(json, Site.read(viewFile(viewId)).optJSONObject("definition"));
      merge(json, (JSONObject) CacheFactory.getCache().get("imageserver:" + serviceName + "/" + viewId,
          k -> Site.read(viewFile(viewId)).optJSONObject("properties")));
      json.put("viewId", viewId);
    }
    return json;
  }

  public boolean isCached() {
    return resource().optBoolean("singleFusedMapCache");
  }

  public boolean isTilesOnlyService() {
    return resource().optString("capabilities").matches("(?i)(.*,)?\\s*TilesOnly\\s*(,.*)?");
  }

  /** The storage of the service's tile cache; null when it has none. */
  public JSONObject getCacheStorageInfo() {
    return isCached() ? resource().optJSONObject("storageInfo") : null;
  }

  /** The domain of the service's spatial reference (its full extent when the domain is unknown). */
  public JSONObject getSpatialReferenceDomain() {
    JSONObject sr = resource().optJSONObject("spatialReference", new JSONObject());
    double m = isWebMercator(sr) ? Math.PI * R : wkid(sr) == 4326 ? 180 : 0;
    JSONObject full = resource().optJSONObject("fullExtent", new JSONObject());
    return m == 0 ? full : new JSONObject().put("xmin", -m).put("ymin", wkid(sr) == 4326 ? -90 : -m).put("xmax", m)
        .put("ymax", wkid(sr) == 4326 ? 90 : m).put("spatialReference", sr);
  }

  /** The service JSON of an answer rendered on the fly: without the tile cache's keys. */
  public JSONObject getNonCachedImageServerJSON(AGSResponse response) {
    JSONObject json = response.toResponseJson();
    if (json != null && !json.has("error")) {
      json.remove("tileInfo");
      json.remove("storageInfo");
      json.remove("cacheType");
      json.put("singleFusedMapCache", false);
    }
    return json;
  }

  public JSONObject getGeogInitialExtent() {
    return toGeographic(resource().optJSONObject("initialExtent"));
  }

  public JSONObject getGeogFullExtent() {
    return toGeographic(resource().optJSONObject("fullExtent"));
  }

  @Override
  public AGSResponse handleRequest(String resourcePath, String operation, JSONObject params, AGSInput input) {
    String path = resourcePath == null ? "" : resourcePath.replaceAll("^/+|/+$", "");
    String op = operation == null ? "" : operation;
    JSONObject p = params == null ? new JSONObject() : params;
    String format = input == null ? "" : input.getFormat();
    Matcher raster = RASTER.matcher(path);
    if (raster.matches() && (op.equals("image") || raster.group(2) != null)) {
      JSONObject info = getResource("rasterCatalogItems/" + raster.group(1) + "/info");
      if (info == null) {
        return AGSResponse.json(Engine.error(404, "Raster " + raster.group(1) + " not found"));
      }
      return op.isEmpty() ? image(200, 200, "image/png") : export(p, info.optJSONObject("extent"), format, input);
    }
    if (path.isEmpty() && op.equals("exportImage")) {
      return export(p, resource().optJSONObject("extent"), format, input);
    }
    if (path.equals("file") && op.isEmpty()) {
      return file(p);
    }
    if (path.isEmpty() && op.isEmpty() && format.equals("lyr")) {
      JSONObject layer = new JSONObject().put("type", "ImageServiceLayer").put("name", resource().optString("name"))
          .put("url", input.getRequestContextUrl() + "/rest/services/" + serviceName + "/ImageServer")
          .put("version", p.optString("v")).put("secure", p.optString("secure")).put("viewId", p.optString("viewId", null));
      return AGSResponse.newInstance(layer.toString().getBytes(StandardCharsets.UTF_8), "{\"Content-Type\":\"application/octet-stream\"}");
    }
    if (op.equals("download")) {
      JSONArray files = new JSONArray();
      for (String id : p.optString("rasterIds").split(",")) {
        if (getResource("rasterCatalogItems/" + id.trim() + "/info") != null) {
          files.put(new JSONObject().put("id", id.trim() + ".tif").put("rasterIds", new JSONArray().put(id.trim())));
        }
      }
      return with(super.handleRequest(path, op, p, input), "rasterFiles", files);
    }
    if (op.matches("createView|updateView|updateViewProperties|deleteView")) {
      return view(path, op, p, input);
    }
    return super.handleRequest(path, op, p, input);
  }

  /** A blank image of the requested size, format and extent: its bytes, or JSON with its URL. */
  private AGSResponse export(JSONObject p, JSONObject extent, String format, AGSInput input) {
    JSONObject res = resource();
    int w;
    int h;
    try {
      String[] size = p.optString("size", "400,400").split(",");
      w = Integer.parseInt(size[0].trim());
      h = Integer.parseInt(size[1].trim());
      if (!p.optString("bbox").isEmpty()) {
        String[] b = p.getString("bbox").split(",");
        Object sr = p.optString("bboxSR").isEmpty() ? extent.opt("spatialReference") : spatialReference(p.getString("bboxSR"));
        extent = new JSONObject().put("xmin", Double.parseDouble(b[0].trim())).put("ymin", Double.parseDouble(b[1].trim()))
            .put("xmax", Double.parseDouble(b[2].trim())).put("ymax", Double.parseDouble(b[3].trim())).put("spatialReference", sr);
      }
      if (!p.optString("imageSR").isEmpty() && wkid(spatialReference(p.optString("imageSR"))) == 4326) {
        extent = toGeographic(extent);
      }
    } catch (RuntimeException e) {
      return AGSResponse.json(Engine.error(400, "Invalid size, bbox or spatial reference"));
    }
    if (w < 1 || h < 1 || w > res.optInt("maxImageWidth", 4100) || h > res.optInt("maxImageHeight", 4100)) {
      return AGSResponse.json(Engine.error(400, "Requested image size exceeds the maximum or is invalid"));
    }
    String imageFormat = p.optString("format").isEmpty() ? "jpgpng" : p.getString("format").toLowerCase();
    String mime = ClientUtil.getImageMimeType(imageFormat);
    AGSResponse image = image(w, h, mime);
    if (format.equals("image")) {
      return image;
    }
    String ext = mime.endsWith("jpeg") ? "jpg" : mime.endsWith("octet-stream") ? imageFormat : mime.substring(6);
    String name = UUID.randomUUID().toString().replace("-", "") + "." + ext;
    write(new File(dir("output"), name), image.getResponse());
    double pixel = (extent.optDouble("xmax") - extent.optDouble("xmin")) / w;
    JSONObject answer = new JSONObject().put("href", input.getRequestContextUrl() + "/rest/services/" + serviceName + "/ImageServer/file?id=" + name)
        .put("width", w).put("height", h).put("extent", extent)
        .put("scale", pixel * (wkid(extent.optJSONObject("spatialReference")) == 4326 ? 111319.49 : 1) * 96 / 0.0254);
    return AGSResponse.json(answer);
  }

  /** Where an exported image (id) or a raster's file (rasterId) is, for the file operation. */
  private AGSResponse file(JSONObject p) {
    String rasterId = p.optString("rasterId");
    File f = new File(dir("output"), new File(p.optString("id", "none")).getName());
    if (!rasterId.isEmpty()) {
      JSONObject info = rasterId.matches("\\d+") ? getResource("rasterCatalogItems/" + rasterId + "/info") : null;
      if (info == null) {
        return AGSResponse.json(Engine.error(404, "Raster " + rasterId + " not found"));
      }
      f = new File(dir("rasters"), rasterId + ".tif");
      JSONObject e = info.optJSONObject("extent", new JSONObject());
      double width = e.optDouble("xmax", 256) - e.optDouble("xmin", 0);
      double height = e.optDouble("ymax", 256) - e.optDouble("ymin", 0);
      write(f, image((int) Math.max(1, Math.min(4096, width / info.optDouble("pixelSizeX", 1))),
          (int) Math.max(1, Math.min(4096, height / info.optDouble("pixelSizeY", 1))), "image/tiff").getResponse());
    }
    if (!f.isFile()) {
      return AGSResponse.json(Engine.error(404, "File not found"));
    }
    String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1);
    return AGSResponse.json(new JSONObject().put("outputPath", f.getAbsolutePath()).put("name", f.getName())
        .put("contentType", ClientUtil.getImageMimeType(ext)).put("isURL", false));
  }

  /** Creates, changes or deletes a view; its "view" parameter is JSON that may name its viewId. */
  private AGSResponse view(String path, String op, JSONObject p, AGSInput input) {
    JSONObject view = p.optString("view").isEmpty() ? new JSONObject() : new JSONObject(p.getString("view"));
    String id = p.optString("viewId", view.optString("viewId"));
    view.remove("viewId");
    if (op.equals("createView") && id.isEmpty()) {
      id = UUID.randomUUID().toString().substring(0, 8);
    }
    File f = viewFile(id);
    if (!op.equals("createView") && !f.isFile()) {
      return AGSResponse.json(Engine.error(404, "View " + id + " not found"));
    }
    JSONObject stored = f.isFile() ? Site.read(f) : new JSONObject().put("properties", new JSONObject());
    if (op.equals("deleteView")) {
      f.delete();
    } else {
      if (op.equals("updateViewProperties")) {
        merge(stored.getJSONObject("properties"), view);
      } else {
        stored.put("definition", view);
      }
      write(f, stored.toString().getBytes(StandardCharsets.UTF_8));
    }
    return with(super.handleRequest(path, op, p, input), "viewId", id);
  }

  private File viewFile(String id) {
    return new File(dir("views"), (id.matches("[\\w-]+") ? id : "_") + ".json");
  }

  /** A folder of this service under the run folder. */
  private File dir(String name) {
    File dir = new File(Site.runDir(), "imageserver/" + serviceName.replace('/', '_') + "/" + name);
    dir.mkdirs();
    return dir;
  }

  /** A blank image of this size as the MIME type's format. */
  private static AGSResponse image(int w, int h, String mime) {
    return AGSResponse.newInstance(MapServiceClient.blankImage(w, h, mime), new JSONObject().put("Content-Type", mime).toString());
  }

  private static void write(File f, byte[] bytes) {
    try {
      Files.write(f.toPath(), bytes);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static AGSResponse with(AGSResponse response, String key, Object value) {
    JSONObject json = response.toResponseJson();
    return json == null || json.has("error") ? response : AGSResponse.json(json.put(key, value));
  }

  private static void merge(JSONObject into, JSONObject from) {
    if (from != null) {
      from.keySet().forEach(key -> into.put(key, from.get(key)));
    }
  }

  private static JSONObject spatialReference(String value) {
    return value.trim().startsWith("{") ? new JSONObject(value) : new JSONObject().put("wkid", Integer.parseInt(value.trim()));
  }

  private static int wkid(JSONObject sr) {
    return sr == null ? 0 : sr.optInt("latestWkid", sr.optInt("wkid"));
  }

  private static boolean isWebMercator(JSONObject sr) {
    return wkid(sr) == 3857 || wkid(sr) == 102100;
  }

  /** A Web Mercator extent in geographic coordinates; other extents unchanged. */
  private static JSONObject toGeographic(JSONObject e) {
    if (e == null || !isWebMercator(e.optJSONObject("spatialReference"))) {
      return e;
    }
    return new JSONObject().put("xmin", Math.toDegrees(e.optDouble("xmin") / R)).put("ymin", lat(e.optDouble("ymin")))
        .put("xmax", Math.toDegrees(e.optDouble("xmax") / R)).put("ymax", lat(e.optDouble("ymax")))
        .put("spatialReference", new JSONObject().put("wkid", 4326));
  }

  private static double lat(double y) {
    return Math.toDegrees(2 * Math.atan(Math.exp(y / R)) - Math.PI / 2);
  }
}
