/*
 * Serves a big data catalog service, either as its manifest or as a dataset page for the path held
 * in the tokens list given at construction. Both paths build a BigDataCatalogServiceClient from
 * the service name and tokens and fetch its resource. A null resource is reported as an invalid
 * URL. Both then run a StaticResourceTemplate that renders HTML or JSON. The dataset page also
 * adds a breadcrumb for each token and stores the joined path for the view.
 */
package com.esri.client.app.bigdatacatalogserver;

import org.json.JSONObject;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.bigdatacatalogserver.BigDataCatalogServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class BigDataCatalogServerHandler implements RHandler {
  
  /**
   * Holds the dataset path segments, one list for every request this handler serves. It is set
   * only in the constructor.
   */
  private List<String> tokens;

  public BigDataCatalogServerHandler(List<String> tokens) {
    this.tokens = tokens;
    // Calling toString on the list means a null tokens list fails here, at construction.
    System.out.println("Tokens: " + tokens.toString());
  }

  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");    

    // The return keeps a manifest request from also running the dataset page.
    if (rreq.isOperation("manifest")) {
      manifest(rreq, serviceName);
      return;
    }
    
    System.out.println(rreq.getRequest().getRequestURL().toString());

    bigdataCatalogServer(rreq, serviceName);
  }

  public void manifest(RRequest rreq, String serviceName) throws IOException, ServletException {
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/bigdatacatalogserver/manifest.jsp"), "Manifest");
    
    final BigDataCatalogServiceClient dsClient = new BigDataCatalogServiceClient(serviceName, tokens);
    
    JSONObject resource = dsClient.resource();    
    // The manifest is served only if the client returns a resource for this service.
    rreq.throwInvalidUrlHE(resource== null);
    
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    new StaticResourceTemplate(cfg) {
      @Override
      protected Map<String,Object> requestAttributes(JSONObject response) {
        // The view gets the manifest under "manifest". It is fetched here separately from the one
        // doResource returns.
        return RUtil.toMap(new Object[] {
          "manifest", dsClient.manifest()
        });
      }
      @Override
      protected JSONObject doResource() {
        return dsClient.manifest();
      }
    }.execute();  

  }
  
  private void bigdataCatalogServer(RRequest rreq, String serviceName) throws IOException, ServletException {
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/bigdatacatalogserver/bigdatacatalogserver.jsp"), serviceName + " (BigDataCatalogServer)");
    
    final BigDataCatalogServiceClient dsClient = new BigDataCatalogServiceClient(serviceName, tokens);
    
    JSONObject resource = dsClient.resource();    
    rreq.throwInvalidUrlHE(resource == null);
    
    // Breadcrumbs build up the path one segment at a time. For tokens ["a","b"] the links are
    // service URL + "/a" labelled "a", then service URL + "/a/b" labelled "b".
    if (tokens.size() > 0) {
      String uri = "";
      for (String token : tokens) {
        uri = uri + "/" + token;
        rreq.addResourceBreadcrumb(ClientUrlUtil.service(rreq) + uri, token);
      } 
    }
    
    // For the same tokens, DATASET_PATH is "a/b".
    rreq.set("DATASET_PATH", RUtil.joinStrings(tokens, "/"));


    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    new StaticResourceTemplate(cfg) {
      @Override
      protected Map<String,Object> requestAttributes(JSONObject response) {
        // The view gets the dataset resource, the service config and the item info as three
        // separate attributes.
        return RUtil.toMap(new Object[] {
          "datasetResource", resource,
          "serviceConfig", dsClient.serviceConfig(),
          "itemInfo", dsClient.itemInfo()
        });
      }
      @Override
      protected JSONObject doResource() {
        // The resource fetched and checked above is returned, not fetched again, so the JSON body
        // matches "datasetResource".
        return resource;
      }
    }.execute();  

  }

}
