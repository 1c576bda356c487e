package com.esri.client.app.vectortileserver;

import com.esri.client.ServiceClient;
import com.esri.client.VectorTileServer.VectorTileServiceClient;
import com.esri.client.app.mapserver.MapTileHandler;
import com.esri.client.app.templates.ServiceRequests;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.rf.RLink;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * A vector tile service: its resource ("/") as HTML or JSON; its tiles (tile/&lt;l&gt;/&lt;r&gt;/&lt;c&gt;.pbf)
 * and tile map from its tile cache; its tile index (tilemap), worked out from the cache; and the
 * other files of the cache by path, such as resources/styles/root.json (a folder gives its root.json).
 */
public class VectorTileHandler extends MapTileHandler {
  private final String resource;

  public VectorTileHandler(String resource) {
    this.resource = resource;
  }

  public VectorTileHandler(String resource, int level, long row, long column) {
    super(level, row, column);
    this.resource = resource;
  }

  public VectorTileHandler(String resource, int level, long row, long column, short width, short height) {
    super(level, row, column, width, height);
    this.resource = resource;
  }

  @Override
  protected ServiceClient client(String serviceName) {
    return new VectorTileServiceClient(serviceName);
  }

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    if (level >= 0 || rreq.isOperation("tilemap")) {
      super.service(rreq);
      return;
    }
    String serviceName = rreq.getNamedToken("serviceName");
    ServiceClient client = client(serviceName);
    File cache = client.getCacheDirectory();
    if ("/".equals(resource)) {
      RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/vectortileserver/vectortileserver.jsp"),
          serviceName + " (VectorTileServer)");
      view.addLink(new RLink("Styles", ClientUrlUtil.service(rreq) + "/resources/styles/root.json"));
      view.addLink(new RLink("Tile Map", ClientUrlUtil.service(rreq) + "/tilemap"));
      ServiceRequests.resource(rreq, client, "", view, "serviceInfo");
    } else if ("tilemap".equals(resource)) {
      rreq.throwNotFoundHE(cache == null);
      ClientAppUtil.setCacheControlHeaders(client, rreq);
      rreq.jsonObjectResponse(new JSONObject().put("index", index(cache, 0, 0, 0)));
    } else {
      File file = cache == null ? null : new File(cache, resource);
      file = file != null && file.isDirectory() ? new File(file, "root.json") : file;
      rreq.throwNotFoundHE(file == null || !file.isFile() || !file.getCanonicalPath().startsWith(cache.getCanonicalPath() + File.separator));
      if (rreq.etagMatch(Long.toHexString(file.lastModified()))) {
        return;
      }
      ClientAppUtil.setCacheControlHeaders(client, rreq);
      rreq.writeFile(file, RUtil.toMap("Content-Type", contentType(file.getName())));
    }
  }

  /**
   * The cache's tiles from this one down, as a tile package's tile map has them: 0 where there is
   * no tile, 1 for a tile with none below it, else the index of its four quarters.
   */
  private static Object index(File cache, int level, long row, long column) {
    if (findTile(cache, level, row, column) == null) {
      return 0;
    }
    JSONArray quarters = new JSONArray();
    boolean any = false;
    for (int i = 0; i < 4; i++) {
      Object quarter = index(cache, level + 1, 2 * row + i / 2, 2 * column + i % 2);
      quarters.put(quarter);
      any |= !quarter.equals(0);
    }
    return any ? quarters : 1;
  }
}
