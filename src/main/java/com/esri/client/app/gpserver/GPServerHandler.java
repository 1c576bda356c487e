/*
 * Renders the root resource of a geoprocessing service as HTML or JSON. service hands the
 * serviceName token to gpserver, which builds a view carrying a SOAP WSDL link and adds a WPS
 * capabilities link only when the service supports the WPSServer extension. A
 * StaticResourceTemplate then serves the service description from GPServiceClient, tagged with the
 * service ETag so clients can revalidate cached copies.
 */
package com.esri.client.app.gpserver;

import org.json.JSONObject;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.gpserver.GPServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RLink;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

public class GPServerHandler implements RHandler {

  public GPServerHandler() {
  }

  public void service(final RRequest rreq) throws IOException, ServletException {
    final String serviceName = rreq.getNamedToken("serviceName");
    gpserver(rreq, serviceName);
  }

  private void gpserver(final RRequest rreq, String serviceName) throws IOException, ServletException {
    RUtil.logger().finest("In gpserver");
    final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/gpserver/gpserver.jsp"), serviceName + " (GPServer)");
    view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq) + "?wsdl"));
    
    final String baseUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
    final GPServiceClient client = new GPServiceClient(serviceName, baseUrl);
    // The WPS link is added only when the extension is enabled, so the view never points at a WPS
    // endpoint that is absent.
    if (client.supportsExtension("WPSServer")) {
      view.addLink(new RLink("WPS", ClientUrlUtil.soapService(rreq) + "/WPSServer?request=GetCapabilities&service=WPS"));
    }
    
    final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.etag(client.getServiceETag());
    
    new StaticResourceTemplate(cfg) {
      @Override
      protected Map<String, Object> requestAttributes(final JSONObject response) {
        // The JSP reads the client and the service description under these two attribute names.
        return RUtil.toMap("gpServiceClient", client, "serviceInfo", response);
      }
      @Override
      protected JSONObject doResource() {
        return client.gpServiceResource();
      }
    }.execute();
  }


}
