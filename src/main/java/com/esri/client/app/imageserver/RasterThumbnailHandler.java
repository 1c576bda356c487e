/*
 * Fetches one raster's thumbnail from the image service. It writes the returned bytes with the
 * content type the service reported, after setting cache headers; no view or template is involved.
 */
package com.esri.client.app.imageserver;

import org.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.imageserver.ImageServiceClient;
import com.esri.rf.HttpException;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * Writes the thumbnail image of one raster catalog item with its content type.
 */
public class RasterThumbnailHandler implements RHandler {

    public void service(RRequest rreq) throws IOException, ServletException {
        ImageServiceClient isclient = new ImageServiceClient(rreq.getNamedToken("serviceName"));
        AGSResponse response = isclient.handleRequest("rasterCatalogItems/" + rreq.getNamedToken("rasterId") + "/thumbnail", "",
                rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq));
        if (response.isErrorResponse()) {
            JSONObject error = response.toResponseJson().getJSONObject("error");
            // A service error becomes an HTTP error with the service's code and message, falling
            // back to 500 and a fixed message when either is absent. This way an error body is
            // never written out as an image.
            throw new HttpException(error.optInt("code", 500), error.optString("message", "Error retrieving thumbnail"));
        }
        ClientAppUtil.setCacheControlHeaders(isclient, rreq);
        rreq.writeByteArrayResponse(response.getResponse(), RUtil.toMap("Content-Type", response.getContentType()));
    }
}
