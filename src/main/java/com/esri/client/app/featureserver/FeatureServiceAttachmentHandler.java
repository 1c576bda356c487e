/*
 * Streams a stored file of a feature service to the client. service checks access and builds the
 * attachment path from the named tokens. writeFile, which the asset and image handlers also use,
 * asks the service client for that path and writes the raw bytes. Its headers come from the
 * response properties.
 */
package com.esri.client.app.featureserver;

import com.esri.client.AGSResponse;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.featureserver.FeatureServiceClient;
import com.esri.rf.HttpException;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import org.json.JSONObject;

import java.io.IOException;

/** Serves the bytes of a feature's attachment (&lt;layerId&gt;/&lt;featureId&gt;/attachments/&lt;attachmentId&gt;). */
public class FeatureServiceAttachmentHandler implements RHandler {

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    FeatureServiceResource.verifyAccess(rreq);
    // For layer 0, feature 12 and attachment 3, the path is "layers/0/12/attachments/3".
    writeFile(rreq, "layers/" + rreq.getNamedToken("layerId") + "/" + rreq.getNamedToken("featureId") + "/attachments/"
        + rreq.getNamedToken("attachmentId"), "Attachment not found");
  }

  /** Writes the bytes of a file of the request's feature service with their content type; 404 when there are none. */
  static void writeFile(RRequest rreq, String path, String notFound) throws IOException {
    FeatureServiceClient fsclient = new FeatureServiceClient(rreq.getNamedToken("serviceName"));
    // An empty operation and null parameters request the resource itself.
    AGSResponse response = fsclient.handleRequest(path, "", null, ClientAppUtil.createAGSInput(rreq));
    // A missing response, a missing body and a service error all become a 404 with the caller's
    // message, so service error details are not passed on.
    if (response == null || response.getResponse() == null || response.isErrorResponse()) {
      throw new HttpException(404, notFound);
    }
    JSONObject properties = response.getResponseProperties();
    // The content type falls back to application/octet-stream; Content-Disposition is passed as
    // null when the service sent none.
    rreq.writeByteArrayResponse(response.getResponse(), RUtil.toMap("Content-Type", properties.optString("Content-Type", "application/octet-stream"),
        "Content-Disposition", properties.optString("Content-Disposition", null)));
  }
}
