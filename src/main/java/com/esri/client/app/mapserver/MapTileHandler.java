package com.esri.client.app.mapserver;

import com.esri.client.ServiceClient;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The tiles of a cached map service, read from its tile cache (files tile/&lt;level&gt;/&lt;row&gt;/&lt;col&gt;.*)
 * with an ETag from the tile's time, the bytes sent counting in the bandwidth usage; and its tile
 * map (tilemap/&lt;level&gt;/&lt;row&gt;/&lt;col&gt;/&lt;width&gt;/&lt;height&gt;): which tiles of that window the cache holds.
 */
public class MapTileHandler implements RHandler {
  private static final int MAX_TILEMAP_SIZE = 128;
  protected int level = -1;
  protected long row = -1;
  protected long column = -1;
  private short width;
  private short height;

  public MapTileHandler(int level, long row, long column) {
    this.level = level;
    this.row = row;
    this.column = column;
  }

  public MapTileHandler(int level, long row, long column, short width, short height) {
    this(level, row, column);
    this.width = width;
    this.height = height;
  }

  protected MapTileHandler() {
  }

  /** The client of the service whose tiles these are. */
  protected ServiceClient client(String serviceName) {
    return new MapServiceClient(serviceName);
  }

  public void service(RRequest rreq) throws IOException, ServletException {
    ServiceClient client = client(rreq.getNamedToken("serviceName"));
    if (rreq.isOperation("tilemap")) {
      tilemap(rreq, client);
    } else {
      tile(rreq, client);
    }
  }

  /** Writes the tile at this level, row and column, or answers 304 when the client has it. */
  protected void tile(RRequest rreq, ServiceClient client) throws IOException {
    TileDescriptor tile = findTile(client.getCacheDirectory(), level, row, column);
    rreq.throwNotFoundHE(tile == null);
    if (rreq.etagMatchTiles(Long.toHexString(tile.getTileLastModified()))) {
      return;
    }
    ClientAppUtil.setCacheControlHeaders(client, rreq);
    rreq.writeTileResponse(new FileInputStream(tile.getTilePath()),
        RUtil.toMap("Content-Type", tile.getContentType(), "Content-Length", tile.getRecordLength()));
    ClientAppUtil.trackBandwidthUsage(rreq, tile.getRecordLength());
  }

  /** The window's tiles, row by row: 1 where the cache holds one, 0 where not; a window too large is cut. */
  private void tilemap(RRequest rreq, ServiceClient client) throws IOException {
    rreq.throwInvalidUrlHE(width < 1 || height < 1);
    File cache = client.getCacheDirectory();
    rreq.throwNotFoundHE(cache == null);
    int w = Math.min(width, MAX_TILEMAP_SIZE);
    int h = Math.min(height, MAX_TILEMAP_SIZE);
    JSONArray data = new JSONArray();
    for (long r = row; r < row + h; r++) {
      for (long c = column; c < column + w; c++) {
        data.put(findTile(cache, level, r, c) == null ? 0 : 1);
      }
    }
    ClientAppUtil.setCacheControlHeaders(client, rreq);
    rreq.jsonObjectResponse(new JSONObject().put("adjusted", w < width || h < height).put("data", data)
        .put("location", new JSONObject().put("left", column).put("top", row).put("width", w).put("height", h)));
  }

  /** The tile's file in the cache (tile/&lt;level&gt;/&lt;row&gt;/&lt;col&gt;.&lt;format&gt;), or null. */
  protected static TileDescriptor findTile(File cache, int level, long row, long column) {
    File[] files = cache == null ? null : new File(cache, "tile/" + level + "/" + row).listFiles((dir, name) -> name.startsWith(column + "."));
    if (files == null || files.length == 0) {
      return null;
    }
    File file = files[0];
    return new TileDescriptor().setTilePath(file.getPath()).setRecordLength(file.length()).setTileLastModified(file.lastModified())
        .setContentType(contentType(file.getName()));
  }

  /** The content type of a cache file by its name; a .pbf file is a protocol buffer. */
  protected static String contentType(String name) {
    return name.endsWith(".pbf") ? "application/x-protobuf" : RUtil.guessContentTypeFromName(name);
  }
}
