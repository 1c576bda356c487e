/*
 * Serves stored resources of an image service through StaticResourceTemplate. service asks for one
 * catalog item, and the static resource method is also called by the image support data, info and
 * attribute table handlers with their own path and key. The key picks both the JSP under
 * /imageserver and the attribute name the response is stored under. The service ETag is set on the
 * config for the template.
 */
package com.esri.client.app.imageserver;

import org.json.JSONObject;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.imageserver.ImageServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

/**
 * Serves one raster catalog item of an image service (its attributes and footprint) as an HTML
 * page or as JSON.
 */
public class RasterCatalogItemHandler implements RHandler {

    public void service(RRequest rreq) throws IOException, ServletException {
        // For raster id 7 the path is rasterCatalogItems/7 and the view is
        // /imageserver/rasterCatalogItem.jsp.
        resource(rreq, "rasterCatalogItems/" + rreq.getNamedToken("rasterId"), "rasterCatalogItem");
    }

    /** Serves a stored resource of the image service with the view "key".jsp, which gets it under key. */
    static void resource(final RRequest rreq, final String path, final String key) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/" + key + ".jsp"),
                serviceName + " (ImageServer)");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        // The ETag belongs to the whole service, not to the item, so every resource served this
        // way shares it.
        cfg.etag(isclient.getServiceETag());

        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("imageServiceClient", isclient, key, response);
            }

            @Override
            protected JSONObject doResource() {
                // All request parameters are passed on as JSON with an empty operation, so the
                // resource at the path is read as it is.
                return isclient.handleRequest(path, "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq)).toResponseJson();
            }
        }.execute();
    }
}
