/*
 * Serves the root description of an image service in several formats: HTML, JSON, KMZ, JSAPI and
 * LAYER. imageserverView reads the optional viewId and builds the view with links to SOAP, and to
 * WMS, WCS and WMTS when the service supports them. It creates a client bound to that view id and
 * runs a StaticResourceTemplate. doResource returns a copy of the service description without
 * "cacheDirectory". handleOtherResponse produces the KMZ, the layer file, or a forward to the
 * JSAPI page.
 */
package com.esri.client.app.imageserver;

import org.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.imageserver.ImageServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RLink;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

public class ImageServerViewHandler implements RHandler {

    public void service(RRequest rreq) throws IOException, ServletException {
        /*-------------------------------------------------
        parse out the name token of the service
        -------------------------------------------------*/
        String serviceName = rreq.getNamedToken("serviceName");

        /*-------------------------------------------------
        imageserver view
        -------------------------------------------------*/
        imageserverView(rreq, serviceName);
    }

    private void imageserverView(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        // viewId is optional and stays null when absent. It is passed to the client and echoed in
        // the WMS and WCS links and in the layer request.
        String viewID = rreq.param("viewId", null);
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/imageserver.jsp"),
                serviceName + " (ImageServer)");
        // The SOAP link is always added, whatever extensions the service has.
        view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq) + "?wsdl"));
        
        ImageServiceClient isclient = new ImageServiceClient(serviceName, viewID);
        if (isclient.supportsExtension("WMSServer")) {
            view.addLink(new RLink("WMS", ClientUrlUtil.soapService(rreq) +
                    "/WMSServer?request=GetCapabilities&service=WMS&viewId="+viewID));
        } 
        if (isclient.supportsExtension("WCSServer")) {
            view.addLink(new RLink("WCS", ClientUrlUtil.soapService(rreq) +
                    "/WCSServer?request=GetCapabilities&service=WCS&viewId="+viewID));
        }
        // The WMTS capabilities link is offered only for cached services, and it is built from the
        // service URL rather than the SOAP URL.
        if (isclient.isCached()) {
            view.addLink(new RLink("WMTS", ClientUrlUtil.service(rreq)+"/WMTS/1.0.0/WMTSCapabilities.xml")); 
        }

        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.JSAPI, RFormat.LAYER);
        // An ETag is attached only when security is enabled and the requested format is not HTML.
        // Otherwise the configuration has no ETag.
        if (rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML) {
            cfg.etag(isclient.getServiceETag());
        }

        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("imageServiceClient", isclient, "serviceInfo", response, "viewId", viewID);
            }

            @Override
            protected JSONObject doResource() {
                JSONObject jsonObject = isclient.imageServiceResource();
                // Rebuilding the object from its string form gives a separate copy, so removing
                // "cacheDirectory" does not alter the object the client returned.
                jsonObject = new JSONObject(jsonObject.toString());
                if (jsonObject != null) {
                    // The cache directory entry is dropped from what is returned, so it does not
                    // appear in the output.
                    jsonObject.remove("cacheDirectory");
                }
                return jsonObject;
            }
            
            @Override
            protected void handleOtherResponse(JSONObject response) throws ServletException, IOException {
                String fname = null;
                // Chooses the output by requested format: KMZ renders a JSP, LAYER fetches a
                // binary layer file, and every other format forwards to the JSAPI page.
                switch(rreq.getFormat()) {
                    case KMZ:
                        // Slashes and spaces both become underscores, so "folder/my dem" yields
                        // "folder_my_dem.kmz".
                        fname = serviceName.replace('/','_').replace(' ','_');
                        ClientAppUtil.writeKmzResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/imageserver/imageserverKMZ.jsp"), fname+".kmz");
                        break;
                    case LAYER:
                        // The layer request carries "v" only when given, "secure" as "true" or
                        // "false" depending on whether a user is present, and "viewId" only when
                        // it is non-empty.
                        JSONObject json = new JSONObject();
                        if (!RUtil.isEmptyString(rreq.param("v"))) {
                            json.put("v", rreq.param("v"));
                        }
                        if (ClientAppUtil.isUserPresentInRequest(rreq)) {
                            json.put("secure", "true");
                        } else {
                            json.put("secure", "false");
                        }
                        if (!RUtil.isEmptyString(viewID)) {
                            json.put("viewId", viewID);
                        }
                        // Empty operation and path strings target the service root with the
                        // parameters built above.
                        AGSResponse agsResponse = isclient.handleRequest("", "", json, ClientAppUtil.createAGSInput(rreq));
                        fname = serviceName.replace('/','_').replace(' ','_');
                        // The raw response bytes are sent as an attachment, for example
                        // "folder_my_dem.lyr", with a generic binary content type.
                        rreq.writeByteArrayResponse(
                            agsResponse.getResponse(),
                            RUtil.toMap("Content-Type", "application/octet-stream", 
                                        "Content-Disposition", "attachment; filename=\"" + fname + ".lyr\""));
                        break;
                    default:
                        // The forward passes the raw servlet request and response, so the JSP sees
                        // the attributes that were set on the request.
                        rreq.getRequest().getRequestDispatcher(ClientAppUtil.clientFilePath("/imageserver/imageserverJSAPI.jsp")).forward(rreq.getRequest(), rreq.getResponse());
                        break;
                }
            }
        }.execute();
    }
}
