package com.esri.client.app.imageserver;

import com.esri.rf.RHandler;
import com.esri.rf.RRequest;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * Serves the info of one raster catalog item (its extent, pixel size and bands) as an HTML page or
 * as JSON.
 */
public class RasterInfoHandler implements RHandler {

    public void service(RRequest rreq) throws IOException, ServletException {
        RasterCatalogItemHandler.resource(rreq, "rasterCatalogItems/" + rreq.getNamedToken("rasterId") + "/info", "rasterInfo");
    }
}
