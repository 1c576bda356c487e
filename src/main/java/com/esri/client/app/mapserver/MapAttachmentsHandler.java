/*
 * Lists a map feature's attachments. It reuses MapFeatureHandler's featurePath, so a subclass that
 * overrides it, such as the dynamic layer one, lists another feature's attachments. It appends
 * /attachments and serves that resource under attachmentInfos.
 */
package com.esri.client.app.mapserver;

import com.esri.client.ServiceClient;
import com.esri.client.app.templates.ServiceRequests;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import jakarta.servlet.ServletException;

import java.io.IOException;

/** The attachments of a map service feature (their names, types and sizes), as HTML or JSON. */
public class MapAttachmentsHandler extends MapFeatureHandler {

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    ServiceClient client = MapUtil.client(rreq);
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/mapserver/attachments.jsp"),
        "Attachment Infos (Feature ID: " + rreq.getNamedToken("featureId") + ")");
    ServiceRequests.resource(rreq, client, featurePath(rreq, client) + "/attachments", view, "attachmentInfos");
  }
}
