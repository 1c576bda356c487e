// Stand-in for the client library's map service client: a MapServer of the site folder. Its
// engine also draws maps (a blank image of the requested size), lists all layers, and gives the
// bytes of layer symbol images and attachments and the HTML popups of stored features.
package com.esri.client.mapserver;

import com.esri.client.AGSResponse;
import com.esri.client.Engine;
import com.esri.client.ServiceClient;
import com.esri.client.ags.AGSInput;
import com.esri.client.util.ClientUtil;
import com.esri.discovery.app.util.DiscoveryAdminUtil;
import com.esri.rf.util.RUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MapServiceClient extends ServiceClient {
  private static final Pattern IMAGE = Pattern.compile("(layers/\\d+)/images/(.+)");
  private static final Pattern POPUP = Pattern.compile("layers/(\\d+)/(\\d+)/htmlPopup");
  private static final Pattern ATTACHMENT = Pattern.compile("(layers/\\d+/\\d+/attachments)/(\\d+)");

  public MapServiceClient(String serviceName) {
    super(serviceName, "MapServer");
  }

  public JSONObject mapServiceResource() {
    return resource();
  }

  /** The stored layer resource (layers/&lt;id&gt;), or null. */
  public JSONObject getLayer(long layerId) {
    return getResource("layers/" + layerId);
  }

  public String getLayerName(long layerId) {
    JSONObject layer = getLayer(layerId);
    return layer == null ? null : layer.optString("name", null);
  }

  /** Below jobs/&lt;id&gt; is the job's result map, drawn from this service's own map. */
  @Override
  public AGSResponse handleRequest(String resourcePath, String operation, JSONObject params, AGSInput input) {
    String path = (resourcePath == null ? "" : resourcePath).replaceAll("^/+|/+$", "");
    String mapPath = path.replaceFirst("^jobs/[^/]+/?", "");
    if ("export".equals(operation)) {
      return export(path, params, input);
    }
    if (operation != null && !operation.isEmpty()) {
      return super.handleRequest(mapPath, operation, params, input);
    }
    Matcher m;
    if (mapPath.equals("layers")) {
      return AGSResponse.json(allLayers());
    } else if ((m = IMAGE.matcher(mapPath)).matches()) {
      return symbolImage(getResource(m.group(1)), m.group(2));
    } else if ((m = POPUP.matcher(mapPath)).matches()) {
      return AGSResponse.json(htmlPopup(m.group(1), m.group(2)));
    } else if ((m = ATTACHMENT.matcher(mapPath)).matches()) {
      return attachment(getResource(m.group(1)), Long.parseLong(m.group(2)));
    } else if (mapPath.matches("layers/\\d+/(metadata|thumbnail)")) {
      // a layer's metadata and thumbnail are files of the service (DiscoveryAdminUtil)
      return DiscoveryAdminUtil.fileResponse(serviceName, serviceType, mapPath + (mapPath.endsWith("metadata") ? ".xml" : ".png"));
    }
    return super.handleRequest(mapPath, operation, params, input);
  }

  /** The picture symbol of the layer's drawing info whose url is the key. */
  public static AGSResponse symbolImage(JSONObject layer, String key) {
    JSONObject symbol = layer == null ? null : findSymbol(layer, key);
    if (symbol == null) {
      return AGSResponse.json(Engine.error(404, "Image not found"));
    }
    return bytes(Base64.getDecoder().decode(symbol.getString("imageData")), symbol.optString("contentType", "image/png"), null);
  }

  private static JSONObject findSymbol(Object node, String key) {
    if (node instanceof JSONObject) {
      JSONObject json = (JSONObject) node;
      if (key.equals(json.optString("url")) && json.has("imageData")) {
        return json;
      }
      for (String name : json.keySet()) {
        JSONObject found = findSymbol(json.get(name), key);
        if (found != null) {
          return found;
        }
      }
    } else if (node instanceof JSONArray) {
      for (Object item : (JSONArray) node) {
        JSONObject found = findSymbol(item, key);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** An attachment listed by the feature: a blank image, or empty content of its type. */
  public static AGSResponse attachment(JSONObject infos, long id) {
    for (Object o : infos == null ? new JSONArray() : infos.optJSONArray("attachmentInfos", new JSONArray())) {
      JSONObject info = (JSONObject) o;
      if (info.optLong("id") == id) {
        String type = info.optString("contentType", "application/octet-stream");
        byte[] content = type.startsWith("image/") ? blankImage(64, 64, type) : new byte[0];
        return bytes(content, type, "inline; filename=\"" + info.optString("name").replace("\"", "") + "\"");
      }
    }
    return AGSResponse.json(Engine.error(404, "Attachment not found"));
  }

  /**
   * A map of the bbox at the requested size: a blank image for f=image, otherwise its description
   * (extent, size, scale and the URL of the image).
   */
  private AGSResponse export(String path, JSONObject params, AGSInput input) {
    JSONObject map = resource();
    double[] bbox = new double[4];
    int[] size;
    JSONObject spatialReference;
    try {
      String[] b = params.optString("bbox").split(",");
      for (int i = 0; i < 4; i++) {
        bbox[i] = Double.parseDouble(b[i].trim());
      }
      String[] s = params.optString("size", "400,400").split(",");
      size = new int[] {Math.min(Integer.parseInt(s[0].trim()), map.optInt("maxImageWidth", 4096)),
          Math.min(Integer.parseInt(s[1].trim()), map.optInt("maxImageHeight", 4096))};
      String sr = params.optString("bboxSR", "");
      spatialReference = sr.startsWith("{") ? new JSONObject(sr)
          : sr.isEmpty() ? map.optJSONObject("spatialReference", new JSONObject()) : new JSONObject().put("wkid", Integer.parseInt(sr));
    } catch (RuntimeException e) {
      return AGSResponse.json(Engine.error(400, "Invalid or missing input parameters"));
    }
    String mime = ClientUtil.getImageMimeType(params.optString("format", "png"));
    if (input != null && "image".equals(input.getFormat())) {
      // The image takes only its size and format from the request; ArcGIS Server draws the
      // service's layers into the exported image.
      return bytes(blankImage(size[0], size[1], mime), mime, null);
    }
    // The href repeats this request with f=image, so the image is made only when that URL is
    // fetched; ArcGIS Server instead returns the URL of an image file it has already written to
    // its output directory.
    StringBuilder href = new StringBuilder(input == null ? "" : input.getRequestContextUrl());
    href.append("/rest/services/").append(serviceName).append("/MapServer/").append(path.isEmpty() ? "" : path + "/").append("export?");
    for (String key : params.keySet()) {
      if (!key.equals("f")) {
        href.append(RUtil.encodeUrl(key)).append('=').append(RUtil.encodeUrl(params.optString(key))).append('&');
      }
    }
    // Scale counts one degree as 111319.49 m for wkid 4326 and treats every other spatial
    // reference as metres, whereas ArcGIS Server takes the unit from the spatial reference; for
    // example, a 400-pixel-wide bbox of 4000 units at 96 dpi gives 10 × 96 / 0.0254, about 37795.
    double metersPerUnit = spatialReference.optInt("wkid") == 4326 ? 111319.49079327358 : 1;
    return AGSResponse.json(new JSONObject().put("href", href.append("f=image").toString()).put("width", size[0]).put("height", size[1])
        .put("extent", new JSONObject().put("xmin", bbox[0]).put("ymin", bbox[1]).put("xmax", bbox[2]).put("ymax", bbox[3])
            .put("spatialReference", spatialReference))
        .put("scale", (bbox[2] - bbox[0]) / size[0] * metersPerUnit * params.optDouble("dpi", 96) / 0.0254));
  }

  /** A blank image of this size in the MIME type's format (PNG when ImageIO cannot write that format). */
  public static byte[] blankImage(int width, int height, String mimeType) {
    String type = mimeType.substring(mimeType.indexOf('/') + 1);
    BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1),
        type.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      if (!ImageIO.write(image, type, out)) {
        ImageIO.write(image, "png", out);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return out.toByteArray();
  }

  private static AGSResponse bytes(byte[] content, String contentType, String disposition) {
    JSONObject properties = new JSONObject().put("Content-Type", contentType).putOpt("Content-Disposition", disposition);
    return AGSResponse.newInstance(content, properties.toString());
  }
}
