/*
 * Serves one globe tile straight from disk. The constructor fixes the tile address. service builds
 * the row folder under the site directory and takes the file whose name begins with the column and
 * a dot. A matching ETag ends the request early; otherwise cache headers are set and the file is
 * written with a content type guessed from its name.
 */
package com.esri.client.app.globeserver;

import com.esri.client.ServiceClient;
import com.esri.client.Site;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.rf.HttpException;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.File;
import java.io.IOException;

/**
 * Serves a tile of a globe layer (&lt;layerId&gt;/tile/&lt;face&gt;/&lt;level&gt;/&lt;row&gt;/&lt;col&gt;) from the
 * service's tile cache in the site folder: caches/&lt;service&gt;.GlobeServer/&lt;layerId&gt;/&lt;face&gt;/
 * &lt;level&gt;/&lt;row&gt;/&lt;col&gt;.&lt;ext&gt;. Its ETag is the tile's modification time.
 */
public class GlobeTileHandler implements RHandler {
  private final int layerId;
  private final int face;
  private final int level;
  private final long row;
  private final long col;

  public GlobeTileHandler(int layerId, int face, int level, long row, long col) {
    this.layerId = layerId;
    this.face = face;
    this.level = level;
    this.row = row;
    this.col = col;
  }

  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    ServiceClient client = new ServiceClient(serviceName, "GlobeServer");
    String cache = "caches/" + serviceName + ".GlobeServer/";
    File dir = new File(Site.dir(), cache + layerId + "/" + face + "/" + level + "/" + row);
    // Only the prefix is checked, so any extension is accepted: column 12 matches 12.jpg or
    // 12.png, but not 123.jpg, because the dot is part of the prefix.
    File[] tiles = dir.listFiles((d, name) -> name.startsWith(col + "."));
    // listFiles returns null when the folder does not exist, so a missing row folder and an empty
    // one both end as 404.
    if (tiles == null || tiles.length == 0) {
      throw new HttpException(404, "Tile not found");
    }
    // The ETag is the first match's modification time in milliseconds, written in hexadecimal, and
    // the same file is then sent as the body. listFiles gives no order, so with several matches
    // which file is first is not fixed.
    if (rreq.etagMatchTiles(Long.toHexString(tiles[0].lastModified()))) {
      return;
    }
    ClientAppUtil.setCacheControlHeaders(client, rreq);
    rreq.writeFile(tiles[0], RUtil.toMap("Content-Type", RUtil.guessContentTypeFromName(tiles[0].getName())));
  }
}
