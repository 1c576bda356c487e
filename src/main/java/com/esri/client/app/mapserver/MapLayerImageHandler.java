package com.esri.client.app.mapserver;

import com.esri.rf.RHandler;
import com.esri.rf.RRequest;

import java.io.IOException;

/** An image of a map service layer's symbols (images/&lt;key&gt;): its bytes, with their content type. */
public class MapLayerImageHandler implements RHandler {

  public void service(RRequest rreq) throws IOException {
    MapUtil.writeBytes(rreq, MapUtil.client(rreq), MapUtil.layerPath(rreq) + "/images/" + rreq.getNamedToken("imageKey"));
  }
}
