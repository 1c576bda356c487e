package com.esri.client.app.imageserver;

import com.esri.rf.RHandler;
import com.esri.rf.RRequest;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * Serves the raster attribute table of an image service (one row a pixel value) as an HTML page or
 * as JSON.
 */
public class RasterAttributeTableHandler implements RHandler {

    public void service(RRequest rreq) throws IOException, ServletException {
        RasterCatalogItemHandler.resource(rreq, "rasterAttributeTable", "rasterAttributeTable");
    }
}
