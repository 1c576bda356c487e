/*
 * Dispatches requests for a knowledge service's meta resource by operation name. query, search and
 * applyEdits are forwarded to the service through a KnowledgeServiceClient built from the
 * serviceName path token, and any other operation renders a static meta page. Each forwarded
 * operation builds a JSP view and configures an OperationTemplate with its allowed formats and
 * error messages. It then overrides doOperation to call the client, requestAttributes to pass the
 * client and result to the view, and handleResponse to set Cache-Control from the service's max
 * age before rendering. ClientAppUtil.verifyAndAddOwnerRole runs once per request, before any
 * branch is chosen.
 */
package com.esri.client.app.knowledgeserver;

import org.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.knowledgeserver.KnowledgeServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.ServletException;

public class MetaHandler implements RHandler {
    
    /**
     * Root folder of the JSP views, resolved through ClientAppUtil.clientFilePath.
     */
    private static final String BASE_DIRECTORY = "/knowledgeserver/meta";
    /**
     * Resource path handed to KnowledgeServiceClient.handleRequest by each of the three forwarded
     * operations.
     */
    private static final String META_RESOURCE_PATH = "/meta/";
    
    public MetaHandler() {
    }
    
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        // Called ahead of the operation checks, so every branch, including the static meta page,
        // goes through it.
        ClientAppUtil.verifyAndAddOwnerRole(rreq);
        if (rreq.isOperation("query")) {
            query(rreq, serviceName);
        } else if (rreq.isOperation("search")) {
            search(rreq, serviceName);
        } else if (rreq.isOperation("applyEdits")) {
            applyEdits(rreq, serviceName);
        } else {
            // Any operation other than query, search or applyEdits ends up on the static meta
            // page.
            getMetaResource(rreq, serviceName);
        }
    
    }
    
    private void applyEdits(RRequest rreq, String serviceName) throws jakarta.servlet.ServletException, java.io.IOException {
        final KnowledgeServiceClient ksclient = new KnowledgeServiceClient(serviceName);
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath(BASE_DIRECTORY+"/applyedits.jsp"), "ApplyEdits: ("+serviceName+")");
        // applyEdits is the only operation configured as postOnly.
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view).
                supportedFormats(RFormat.HTML, RFormat.PBF).
                postOnly(true).
                paramsErrorMessage("Unable to apply edits").
                executionErrorMessage("Unable to apply edits");
        new OperationTemplate(cfg) {
            @Override protected AGSResponse doOperation(JSONObject params) {
                AGSResponse response;
            
                // HTML and JSON requests never reach the service here; they receive a fixed
                // message instead of having their edits applied, and only other formats such as
                // PBF are forwarded.
                if (rreq.getFormat() == RFormat.HTML || rreq.getFormat() == RFormat.JSON) {
                    // HTML and JSON formats only get a generic message
                    JSONObject json = new JSONObject("{\"message\":\"this format is currently not supported.\"}");
                    response = AGSResponse.newInstance(json.toString().getBytes(), "");
                } else {
                    response = ksclient.handleRequest(META_RESOURCE_PATH, "applyEdits", params, ClientAppUtil.createAGSInput(rreq));
                }
                return response;
            }
            
            @Override protected Map<String, Object> requestAttributes(AGSResponse response) {
                // The view gets the client and the response converted with toResponseJson under
                // the key applyEditsResponse.
                return RUtil.toMap("knowledgeServiceClient", ksclient, "applyEditsResponse", response.toResponseJson());
            }
            
            @Override
            protected void handleResponse(AGSResponse response) throws jakarta.servlet.ServletException, java.io.IOException {
                // The header is only added when the service reports a max age; a max age of 300
                // yields "max-age=300". It is set before super.handleResponse so it is already on
                // the request when rendering starts.
                if (ksclient.getServiceMaxAge() != null) {
                    rreq.set("Cache-Control", "max-age="+ksclient.getServiceMaxAge());
                }
                super.handleResponse(response);
            }
        }.execute();
    }
    
    private void getMetaResource(RRequest rreq, String serviceName) throws jakarta.servlet.ServletException, java.io.IOException {
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath(BASE_DIRECTORY)+"/meta.jsp", "Meta ("+serviceName+")");
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        // No KnowledgeServiceClient is created on this path: doResource returns null and
        // requestAttributes is empty, so the meta page is rendered without any data from the
        // service.
        new StaticResourceTemplate(cfg) {
            @Override
            protected JSONObject doResource() {
                return null;
            }
            
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return new HashMap<String, Object>();
            }
        }.execute();
    }
    
    private void search(RRequest rreq, String serviceName) throws jakarta.servlet.ServletException, java.io.IOException {
        final KnowledgeServiceClient ksclient = new KnowledgeServiceClient(serviceName);
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY+"/search.jsp"), "Search : ("+serviceName+")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view).
                supportedFormats(RFormat.HTML, RFormat.PBF).
                paramsErrorMessage("Unable to perform search operation").
                executionErrorMessage("Error performing search operation");
        new OperationTemplate(cfg) {
            @Override protected AGSResponse doOperation(JSONObject params) {
                // Unlike query, search builds its AGS input from the request alone, without
                // passing the format name.
                return ksclient.handleRequest(META_RESOURCE_PATH, "search", params, ClientAppUtil.createAGSInput(rreq));
            }
            
            @Override protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("knowledgeServiceClient", ksclient, "searchResponse", response.toResponseJson());
            }
            
            @Override
            protected void handleResponse(AGSResponse response) throws jakarta.servlet.ServletException, java.io.IOException {
                if (ksclient.getServiceMaxAge() != null) {
                    rreq.set("Cache-Control", "max-age="+ksclient.getServiceMaxAge());
                }
                // Only a streamed response requested as PBF is written out by StreamUtils,
                // bypassing the template's rendering; every other case goes through
                // super.handleResponse and the search view.
                if (response.isStreamResponse() && rreq.getFormat() == RFormat.PBF ) {
                    StreamUtils.handleStreamResponse(rreq, response);
                } else {
                    super.handleResponse(response);
                }
            }
        }.execute();
    }
    
    private void query(RRequest rreq, String serviceName) throws jakarta.servlet.ServletException, java.io.IOException {
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY +"/query.jsp"), "Query: ("+serviceName+")");
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view).
                supportedFormats(RFormat.HTML, RFormat.PBF).
                paramsErrorMessage("Unable to perform query operation").
                executionErrorMessage("Error performing query operation");
        new OperationTemplate(cfg) {
            // Holds the response body as text for the view under queryResponse. It is filled only
            // on the non-stream path, just before super.handleResponse, and stays null when a
            // streamed PBF response is handled.
            private String htmlResponse;
            
            @Override protected AGSResponse doOperation(JSONObject params) {
                // The request's format name is passed to createAGSInput, so the service call
                // reflects the format the client asked for.
                return ksClient.handleRequest(META_RESOURCE_PATH, "query", params, ClientAppUtil.createAGSInput(rreq, rreq.getFormat().getName()));
            }
            
            @Override protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Exposes the decoded text rather than toResponseJson, which differs from the
                // search and applyEdits handlers.
                return RUtil.toMap("knowledgeServiceClient", ksClient, "queryResponse", htmlResponse
            
                );
            }
            
            @Override
            protected void handleResponse(AGSResponse response) throws jakarta.servlet.ServletException, java.io.IOException {
                
                if (ksClient.getServiceMaxAge() != null) {
                    rreq.set("Cache-Control", "max-age="+ksClient.getServiceMaxAge());
                }
                if (response.isStreamResponse() && rreq.getFormat() == RFormat.PBF) {
                    StreamUtils.handleStreamResponse(rreq, response);
                } else {
                    // The body bytes are decoded as UTF-8. This must happen before
                    // super.handleResponse so that htmlResponse is set when the view is built.
                    htmlResponse = new String(response.getResponse(), StandardCharsets.UTF_8);
                    super.handleResponse(response);
                }
            }
            
        }.execute();
    }
}
