/*
 * Runs the image operation on one raster catalog item through OperationTemplate. The config allows
 * HTML, JSON and image output, sets two error messages and fixes the image content type. The
 * anonymous template sends the parameters to the item's image operation. For HTML and JSON the
 * response reaches the view as rasterImageResponse, alongside the client.
 */
package com.esri.client.app.imageserver;

import org.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.imageserver.ImageServiceClient;
import com.esri.client.util.ClientUtil;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

/**
 * Exports the image of one raster catalog item (its extent unless a bbox is given) as image
 * bytes, or describes the exported image as JSON or an HTML page.
 */
public class RasterImageHandler implements RHandler {

    public void service(final RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        final String rasterId = rreq.getNamedToken("rasterId");
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/rasterImage.jsp"),
                "Raster Image " + rasterId + ": (" + serviceName + ")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.IMAGE);
        // One message is for parameters that are rejected and the other for a failure during the
        // export.
        cfg.paramsErrorMessage("Unable to export raster image");
        cfg.executionErrorMessage("Error exporting raster image");
        // The content type is fixed from the format parameter before the operation runs; with no
        // format given, jpgpng is used.
        cfg.imageContentType(ClientUtil.getImageMimeType(rreq.param("format", "jpgpng")));

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // For raster 7 the request goes to rasterCatalogItems/7 with the operation image.
                return isclient.handleRequest("rasterCatalogItems/" + rasterId, "image", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("imageServiceClient", isclient, "rasterImageResponse", response.toResponseJson());
            }
        }.execute();
    }
}
