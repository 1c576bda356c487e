/*
 * Produces a KMZ download for a named image service. It fetches the service description and its
 * geographic initial and full extents, stores them as request attributes, and renders
 * rastersKMZ.jsp into a file named after the service.
 */
package com.esri.client.app.imageserver;

import org.json.JSONObject;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.imageserver.ImageServiceClient;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;

import jakarta.servlet.ServletException;

import java.io.IOException;

public class ImageServerKMZHandler implements RHandler {
    
    public void service(RRequest rreq) throws IOException, ServletException {
        /*-------------------------------------------------
        parse out the name token of the service
        -------------------------------------------------*/
        String serviceName = rreq.getNamedToken("serviceName");
       
       /*-------------------------------------------------
        Handle imageServerKMZ Services
        -------------------------------------------------*/
        imageServerKMZ(rreq, serviceName);
    }
       
    private void imageServerKMZ(RRequest rreq, String serviceName) throws ServletException, IOException {
        ImageServiceClient isclient = new ImageServiceClient(serviceName);
        JSONObject serviceInfo = isclient.imageServiceResource();
        // These three attributes must be set before writeKmzResponseFromJsp runs, because the JSP
        // reads them from the request.
        rreq.set("serviceInfo", serviceInfo);
        rreq.set("geogInitExtent", isclient.getGeogInitialExtent() );
        rreq.set("geogFullExtent", isclient.getGeogFullExtent());
        // Slashes in the service name become underscores, so "folder/dem" downloads as
        // "folder_dem.kmz".
        String fileName = serviceName.replace("/", "_") + ".kmz";
        ClientAppUtil.writeKmzResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/imageserver/rastersKMZ.jsp"), fileName); 
    }
}
