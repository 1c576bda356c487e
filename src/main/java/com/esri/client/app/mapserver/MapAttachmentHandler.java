package com.esri.client.app.mapserver;

import com.esri.client.ServiceClient;
import com.esri.rf.RRequest;

import java.io.IOException;

/** An attachment of a map service feature: its content, with its type and file name. */
public class MapAttachmentHandler extends MapFeatureHandler {

  @Override
  public void service(RRequest rreq) throws IOException {
    ServiceClient client = MapUtil.client(rreq);
    MapUtil.writeBytes(rreq, client, featurePath(rreq, client) + "/attachments/" + rreq.getNamedToken("attachmentId"));
  }
}
