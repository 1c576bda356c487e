/*
 * Serves three related image-service resources, "ics", "icstopixel" and "sensor", each for the
 * whole service or for one raster catalog item, as HTML or JSON. service parses the optional
 * rasterId, using -1 when the token is absent or empty. It then dispatches on the request's
 * operation. The three private methods share one pattern: build a JSP view, create a client for
 * the service, and configure a StaticResourceTemplate with HTML and JSON formats and the service
 * ETag. Each runs doResource against either the service path or
 * "rasterCatalogItems/<id>/info/<operation>".
 */
package com.esri.client.app.imageserver;

import org.json.JSONObject;
import com.esri.client.AGSResponse;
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

public class ImageICSHandler implements RHandler {

    public void service(RRequest rreq) throws IOException, ServletException {
        /*-------------------------------------------------
        parse out the name token of the service
        -------------------------------------------------*/
        String serviceName = rreq.getNamedToken("serviceName");
        // -1 means no catalog item was named. A non-numeric token throws NumberFormatException
        // here, before any dispatch.
        long rasterId  = -1;
        if (!RUtil.isEmptyString(rreq.getNamedToken("rasterId"))) {
            rasterId = Long.parseLong(rreq.getNamedToken("rasterId"));
        }

        // The operation checks run in order, and any other operation, including none, falls
        // through to the plain ics resource.
        if (rreq.isOperation("icsToPixel")) {
            icsToPixel(rreq, serviceName, rasterId);
        } else if (rreq.isOperation("sensor")) {
            sensor(rreq, serviceName, rasterId);
        } else {
            ics(rreq, serviceName, rasterId);
        }
    }

    /**
     * Returns the ics resource through ics.jsp. The result is exposed to the page under the
     * attribute name "ics".
     */
    private void ics(final RRequest rreq, final String serviceName, 
                final long rasterId) throws ServletException, IOException {
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/ics.jsp"),
                serviceName + " (ImageServer)");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.etag(isclient.getServiceETag());

        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("imageServiceClient", isclient, "ics", response);
            }

            @Override
            protected JSONObject doResource() {
                AGSResponse agsResponse = null;
                // When rasterId is -1, the service-level "ics" path is used with
                // createAGSInput(rreq, null, false). Otherwise an id such as 12 gives
                // "rasterCatalogItems/12/info/ics" with the one-argument input.
                if (rasterId == -1) {
                    agsResponse = isclient.handleRequest("ics", "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq, null, false));
                } else {
                    agsResponse = isclient.handleRequest("rasterCatalogItems/" + rasterId + "/info/ics", 
                            "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq));
                }
                return agsResponse.toResponseJson();
            }
        }.execute();
    }

    /**
     * Renders through ics_pixel.jsp. The service path is spelled "icstopixel" in lowercase, while
     * the JSP attribute key is "icsToPixel", so changing one does not change the other.
     */
    private void icsToPixel(final RRequest rreq, final String serviceName, 
                final long rasterId) throws ServletException, IOException {
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/ics_pixel.jsp"),
                serviceName + " (ImageServer)");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.etag(isclient.getServiceETag());

        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("imageServiceClient", isclient, "icsToPixel", response);
            }

            @Override
            protected JSONObject doResource() {
                AGSResponse agsResponse = null;
                if (rasterId == -1) {
                    // With rasterId 12, the item path becomes
                    // "rasterCatalogItems/12/info/icstopixel".
                    agsResponse = isclient.handleRequest("icstopixel", "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq, null, false));
                } else {
                    agsResponse = isclient.handleRequest("rasterCatalogItems/" + rasterId + "/info/icstopixel", 
                            "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq));
                }
                return agsResponse.toResponseJson();
            }
        }.execute();
    }

    /**
     * Renders through sensor.jsp and exposes the result under "sensor". Apart from that, it
     * follows the same service-or-item choice as the two methods above.
     */
    private void sensor(final RRequest rreq, final String serviceName, 
                final long rasterId) throws ServletException, IOException {
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/sensor.jsp"),
                serviceName + " (ImageServer)");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.etag(isclient.getServiceETag());

        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("imageServiceClient", isclient, "sensor", response);
            }

            @Override
            protected JSONObject doResource() {
                AGSResponse agsResponse = null;
                if (rasterId == -1) {
                    // With rasterId 12, the item path becomes "rasterCatalogItems/12/info/sensor".
                    agsResponse = isclient.handleRequest("sensor", "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq, null, false));
                } else {
                    agsResponse = isclient.handleRequest("rasterCatalogItems/" + rasterId + "/info/sensor", 
                            "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq));
                }
                return agsResponse.toResponseJson();
            }
        }.execute();
    }
}
