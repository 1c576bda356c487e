/*
 * Returns the metadata document of an image service, or of one raster catalog item, as an XML
 * response. service parses the optional rasterId, with -1 meaning absent. metadata then queries
 * either the service-level or the item-level "metadata" path. The "metadata" string of the reply
 * is written out with a text/xml UTF-8 content type, and a missing or empty value becomes an HTTP
 * 500.
 */
package com.esri.client.app.imageserver;

import com.esri.client.AGSResponse;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.imageserver.ImageServiceClient;
import com.esri.rf.HttpException;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ImageMetadataHandler implements RHandler {

    public void service(RRequest rreq) throws IOException, ServletException {
        /*-------------------------------------------------
        parse out the name token of the service
        -------------------------------------------------*/
        String serviceName = rreq.getNamedToken("serviceName");
        // -1 means no catalog item. A non-numeric token throws NumberFormatException.
        long rasterId  = -1;
        if (!RUtil.isEmptyString(rreq.getNamedToken("rasterId"))) {
            rasterId = Long.parseLong(rreq.getNamedToken("rasterId"));
        }

        /*-------------------------------------------------
        metadata
        -------------------------------------------------*/
        metadata(rreq, serviceName, rasterId);
    }
    private void metadata(final RRequest rreq, final String serviceName, 
                final long rasterId) throws IOException, ServletException {
        RUtil.logger().finest("In metadata");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        AGSResponse response = null;
        // A rasterId such as 5 gives the path "rasterCatalogItems/5/info/metadata". Both branches
        // build the AGS input the same way.
        if (rasterId == -1) {
            response = isclient.handleRequest("metadata", "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq));
        } else {
            response = isclient.handleRequest("rasterCatalogItems/" + rasterId + "/info/metadata", 
                            "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq));
        }
        // optString yields an empty string for a missing "metadata" key, so the missing and empty
        // cases both end in the 500 below.
        if ((response != null) && (response.toResponseJson() != null) && 
            (!RUtil.isEmptyString(response.toResponseJson().optString("metadata")))) {
            // The string is sent as UTF-8 bytes with the Content-Type header set explicitly,
            // because the body is XML rather than the JSON the other handlers return.
            rreq.writeByteArrayResponse(
                    response.toResponseJson().optString("metadata").getBytes(StandardCharsets.UTF_8),
                    RUtil.toMap("Content-Type", "text/xml;charset=UTF-8"));
        } else {
            // error retrieving info - throw error
            throw new HttpException(500, "Error retrieving metadata");
        }
    }
}
