/*
 * Serves histograms for a whole image service or for one raster catalog item, as HTML or JSON.
 * service parses the optional rasterId token, using -1 to mean absent, and passes it with the
 * service name to histograms. histograms sets up the view, client and ETag-tagged template
 * configuration. Inside the template, doResource picks the service-level or item-level path from
 * rasterId, and requestAttributes exposes the client and result to the JSP under "histograms".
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

public class ImageHistogramsHandler implements RHandler {

    public void service(RRequest rreq) throws IOException, ServletException {
        /*-------------------------------------------------
        parse out the name token of the service
        -------------------------------------------------*/
        String serviceName = rreq.getNamedToken("serviceName");
        // -1 marks a missing or empty rasterId token. A token that is not numeric makes
        // Long.parseLong throw NumberFormatException before any service call is made.
        long rasterId  = -1;
        if (!RUtil.isEmptyString(rreq.getNamedToken("rasterId"))) {
            rasterId = Long.parseLong(rreq.getNamedToken("rasterId"));
        }

        /*-------------------------------------------------
        histograms
        -------------------------------------------------*/
        histograms(rreq, serviceName, rasterId);
    }

    private void histograms(final RRequest rreq, final String serviceName, 
                final long rasterId) throws ServletException, IOException {
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/histograms.jsp"),
                serviceName + " (ImageServer)");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.etag(isclient.getServiceETag());

        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("imageServiceClient", isclient, "histograms", response);
            }

            @Override
            protected JSONObject doResource() {
                AGSResponse agsResponse = null;
                // A rasterId of -1 queries the service-level "histograms" operation. Any other id,
                // such as 7, queries "rasterCatalogItems/7/info/histograms" and builds the AGS
                // input with the one-argument createAGSInput instead.
                if (rasterId == -1) {
                    agsResponse = isclient.handleRequest("histograms", "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq, null, false));
                } else {
                    agsResponse = isclient.handleRequest("rasterCatalogItems/" + rasterId + "/info/histograms", 
                            "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq));
                }
                // One of the two branches above always assigns agsResponse before this line runs.
                return agsResponse.toResponseJson();
            }
        }.execute();
    }
}
