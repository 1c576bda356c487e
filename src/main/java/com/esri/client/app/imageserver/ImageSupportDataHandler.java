package com.esri.client.app.imageserver;

import com.esri.rf.RHandler;
import com.esri.rf.RRequest;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * Serves the image support data of one raster catalog item (its sensor and acquisition details)
 * as an HTML page or as JSON.
 */
public class ImageSupportDataHandler implements RHandler {

    public void service(RRequest rreq) throws IOException, ServletException {
        RasterCatalogItemHandler.resource(rreq, "rasterCatalogItems/" + rreq.getNamedToken("rasterId") + "/info/imageSupportData", "imageSupportData");
    }
}
