/*
 * Returns the key properties of an image service, or of one raster catalog item, directly as a
 * JSON body. It uses no view or template. service parses the optional rasterId, with -1 meaning
 * absent, and keyProperties calls the matching path. Only the "properties" string of the service's
 * reply is written out; a missing or empty value becomes an HTTP 500.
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

public class ImageKeyPropertiesHandler implements RHandler {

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
        key properties
        -------------------------------------------------*/
        keyProperties(rreq, serviceName, rasterId);
    }
    private void keyProperties(final RRequest rreq, final String serviceName, 
                final long rasterId) throws IOException, ServletException {
        RUtil.logger().finest("In keyProperties");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        AGSResponse response = null;
        // Both branches use the one-argument createAGSInput. The item branch builds a path such as
        // "rasterCatalogItems/5/info/keyProperties".
        if (rasterId == -1) {
            response = isclient.handleRequest("keyProperties", "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq));
        } else {
            response = isclient.handleRequest("rasterCatalogItems/" + rasterId + "/info/keyProperties", 
                            "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq));
        }
        // All three conditions must hold to write a body. optString returns an empty string when
        // "properties" is missing, so a missing key and an empty value both take the error branch.
        if ((response != null) && (response.toResponseJson() != null) && 
            (!RUtil.isEmptyString(response.toResponseJson().optString("properties")))) {
            // The "properties" string is encoded as UTF-8 and sent as-is as the JSON response
            // body, with no further parsing.
            rreq.jsonBytesResponse(response.toResponseJson().optString("properties").getBytes("UTF-8"));
        } else {
            // error retrieving info - throw error
            throw new HttpException(500, "Error retrieving keyProperties");
        }
    }
}
