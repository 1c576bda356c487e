/*
 * Serves the HTML pages for a stream service: an info page, a broadcast form and a subscribe form,
 * selected by the request's operation. Each page reads the folder, service name and type tokens,
 * builds a StreamServiceClient, and runs an anonymous StaticResourceTemplate whose doResource
 * fetches the service JSON through doTransform and whose requestAttributes passes values to a JSP.
 * canBroadcast decides whether the broadcast form may be shown and sets the matching flag on the
 * info page. getOperationEndpoint turns the service JSON's WebSocket URLs into the address that
 * the broadcast or subscribe form connects to.
 */
package com.esri.client.app.streamserver;

import com.esri.arcgis.discovery.admin.security.Resource;
import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.streamserver.StreamServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class StreamServerHandler implements RHandler
{

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    // Any request that is neither broadcast nor subscribe gets the info page.
    if (rreq.isOperation("broadcast")) {
      broadcast(rreq);
    }
    else if (rreq.isOperation("subscribe")) {
      subscribe(rreq);
    }
    else {      
      streamserver(rreq);
    }
  }

  /*
   * Displays information about a Stream Service, including a web socket URL and a link to use a broadcast app.
   */ 
  private void streamserver(RRequest rreq) throws IOException, ServletException {
    final String serviceName = rreq.getNamedToken("serviceName");
    final String folder = rreq.getNamedToken("folderName");
    final String type = rreq.getNamedToken("serviceType");

    RUtil.logger().finest("In streamserver");

    // The page title is the service name followed by " (StreamServer)".
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/streamserver/streamserver.jsp"), serviceName + " (StreamServer)");
    StreamServiceClient client = new StreamServiceClient(folder, serviceName, type, rreq.getRequest(), rreq.getResponse());

    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    // The info page is the only one offering JSON and the JavaScript viewer format besides HTML.
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.JSAPI); 
    new StaticResourceTemplate(cfg) {
      @Override
      protected Map<String, Object> requestAttributes(final JSONObject response) {
        // Runs the permission check again for each page render; the broadcast and subscribe links
        // are the service URL with "/broadcast" or "/subscribe" appended.
        return RUtil.toMap(
            "streamServiceClient", client,
            "serviceInfo", response,
            "canBroadcast", canBroadcast(folder, serviceName, type, rreq),
            "broadcastJSPUrl", ClientUrlUtil.service(rreq) + "/broadcast",
            "subscribeJSPUrl", ClientUrlUtil.service(rreq) + "/subscribe",
            "jsViewerURL", RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.service(rreq) +"?f=jsapi",
            "arcgisViewerURL", "https://www.arcgis.com/apps/mapviewer/index.html?url=" + RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.service(rreq)            
        );
      }

      @Override
      protected JSONObject doResource() {
        return doTransform(rreq, client.streamServiceResource());
      }
      
      @Override
      protected void handleOtherResponse(final JSONObject response) throws ServletException, IOException {
        // The switch has only a default, so every format that reaches here is forwarded to the
        // JavaScript viewer page.
        switch (rreq.getFormat()) {
          
          default:  /* not JSON, not HTML, not unsupported, so JSAPI */
            rreq.getRequest().getRequestDispatcher(ClientAppUtil.clientFilePath("/streamserver/streamserverJSAPI.jsp")).forward(rreq.getRequest(), rreq.getResponse());
        }        
      }

    }.execute();    
  }

  /*
   * Displays a web form for broadcasting features.
   */
  private void broadcast(RRequest rreq) throws IOException, ServletException {
    final String serviceName = rreq.getNamedToken("serviceName");
    final String folder = rreq.getNamedToken("folderName");
    final String type = rreq.getNamedToken("serviceType");
    
    // Checked before any client is built; callers without permission get a RuntimeException
    // instead of the form.
    if (!canBroadcast(folder, serviceName, type, rreq)) {
      throw new RuntimeException("Cannot broadcast");
    }
    
    final StreamServiceClient client = new StreamServiceClient(folder, serviceName, type, rreq.getRequest(), rreq.getResponse());

    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/streamserver/streambroadcast.jsp"), serviceName + " (StreamServer)");
    
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    // Only HTML is accepted for the form pages.
    cfg.supportedFormats(RFormat.HTML);
    
    new StaticResourceTemplate(cfg) {
      @Override
      protected Map<String, Object> requestAttributes(final JSONObject response) {
        // The WebSocket URL comes from the fetched service JSON, so it reflects what the service
        // reports at request time.
        return RUtil.toMap(
            "streamServiceClient", client,
            "serviceInfo", response,
            "broadcastUrl", getOperationEndpoint(rreq, response, "broadcast")
        );
      }

      @Override
      protected JSONObject doResource() {
        return doTransform(rreq, client.streamServiceResource());
      }
      
    }.execute();
        
  }

  /*
   * Displays a webform that prints out broadcasted features.
   */
  private void subscribe(RRequest rreq) throws IOException, ServletException {
    final String serviceName = rreq.getNamedToken("serviceName");
    final String folder = rreq.getNamedToken("folderName");
    final String type = rreq.getNamedToken("serviceType");
    
    final StreamServiceClient client = new StreamServiceClient(folder, serviceName, type, rreq.getRequest(), rreq.getResponse());

    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/streamserver/streamsubscribe.jsp"), serviceName + " (StreamServer)");
    
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML);
    
    new StaticResourceTemplate(cfg) {
      @Override
      protected Map<String, Object> requestAttributes(final JSONObject response) {
        return RUtil.toMap(
            "streamServiceClient", client,
            "serviceInfo", response,
            "subscribeUrl", getOperationEndpoint(rreq, response, "subscribe")
        );
      }

      @Override
      protected JSONObject doResource() {
        return doTransform(rreq, client.streamServiceResource());
      }
                
    }.execute();
        
  }

  /**
   * Returns true only when authentication and authorization both complete without throwing and the
   * user is an administrator or super user; any exception gives false.
   */
  private boolean canBroadcast(String folder, String serviceName, String type, RRequest rreq) {
    boolean canBroadcast = false;
    
    try {
      Resource res = new Resource(folder, serviceName, type);
      WebSecurityManager wsmgr = new WebSecurityManager(rreq.getRequest(), rreq.getResponse());
      wsmgr.authenticate(new String[] {"agstoken"});
      wsmgr.authorize(res, null);
      
      // An authenticated user who is neither administrator nor super user falls through to false.
      if (wsmgr.isUserAdmin() || wsmgr.isSuperUser()) 
        return true;
    
    } catch (Exception e) {
      // user can't broadcast if anything went wrong
    }
        
    return canBroadcast;
  }


  private String getOperationEndpoint(RRequest rreq, JSONObject serviceInfo, String opName ) {
      try {
          // Only the scheme of the incoming request is used, to choose between plain and secure
          // WebSocket.
          String protocol = new URL(rreq.getRequest().getRequestURL().toString()).getProtocol();
          // Only the first entry of streamUrls is read.
          JSONObject wsEndPointJson = serviceInfo.getJSONArray("streamUrls").getJSONObject(0);
          Map<String, String> urls = new HashMap<>();
          JSONArray allWsUrls = wsEndPointJson.getJSONArray("urls");
          for (int i=0; i<allWsUrls.length(); i++) {
              String theUrl = allWsUrls.getString(i);
              // "wss" is tested first because every "wss" URL also starts with "ws"; a later URL
              // with the same prefix replaces an earlier one.
              if (theUrl.startsWith("wss")) {
                  urls.put("wss", theUrl);
              } else if (theUrl.startsWith("ws")) {
                  urls.put("ws", theUrl);
              }
          }
          // An https request with opName "subscribe" and a token "abc" yields the wss entry +
          // "/subscribe?token=abc".
          String wsUrl = protocol.equals("http") ? urls.get("ws") : urls.get("wss");
          switch (opName.toString()) {
              case "broadcast":
                  wsUrl = wsUrl + "/broadcast";
                  break;
              case "subscribe":
                  wsUrl = wsUrl + "/subscribe";
                  break;
          }
          // optString returns "" for a missing token, so the query is added only when the token is
          // present and non-empty.
          if (!wsEndPointJson.optString("token").equals(""))
              wsUrl = wsUrl + "?token=" + wsEndPointJson.getString("token");

          return wsUrl;
      } catch (Exception ex) {
          // Missing JSON keys or a malformed request URL surface as a RuntimeException wrapping
          // the cause.
          throw new RuntimeException(ex);
      }
  }

  /**
   * Returns the same JSONObject it receives; keepLatestArchive is put back with its featuresUrl
   * only when both are present.
   */
  private JSONObject doTransform(RRequest rreq, JSONObject serviceInfo) {
    JSONObject archiveJson = serviceInfo.optJSONObject("keepLatestArchive");
    if (archiveJson != null) {
        String featuresUrl = archiveJson.optString("featuresUrl", null);
        if (featuresUrl != null) {
            archiveJson.put("featuresUrl", featuresUrl);
            serviceInfo.put("keepLatestArchive", archiveJson);
        }
    }

    return serviceInfo;
  }

}
