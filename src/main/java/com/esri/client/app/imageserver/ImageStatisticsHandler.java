/*
 * Serves the statistics resource of a named image service, either as an HTML page rendered by
 * statistics.jsp or as JSON. service reads the serviceName token and passes it to imageStatistics.
 * imageStatistics builds the view, a client and a StaticResourceTemplate configuration carrying
 * the service ETag. doResource requests "statistics" from the service, and requestAttributes
 * exposes the client and the result to the JSP.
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

public class ImageStatisticsHandler implements RHandler {

    public void service(RRequest rreq) throws IOException, ServletException {
        /*-------------------------------------------------
        parse out the name token of the service
        -------------------------------------------------*/
        String serviceName = rreq.getNamedToken("serviceName");

        /*-------------------------------------------------
        statistics
        -------------------------------------------------*/
        imageStatistics(rreq, serviceName);
    }

    private void imageStatistics(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In imageserver statistics");
        // The title is the service name plus " (ImageServer)".
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/statistics.jsp"),
                serviceName + " (ImageServer)");

        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        // Only HTML and JSON are accepted for statistics.
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.etag(isclient.getServiceETag());

        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("imageServiceClient", isclient, "statistics", response);
            }

            @Override
            protected JSONObject doResource() {
                // Request parameters go as JSON to the service-level "statistics" path. No
                // catalog-item variant exists here, and the AGS input uses the three-argument form
                // (null, false).
                return isclient.handleRequest("statistics", "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq, null, false)).toResponseJson();
            }
        }.execute();
    }
}
