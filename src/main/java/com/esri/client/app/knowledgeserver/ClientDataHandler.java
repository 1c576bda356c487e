package com.esri.client.app.knowledgeserver;

import org.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.knowledgeserver.KnowledgeServiceClient;
import com.esri.kgs.util.Utils;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
  * Client Data Handler. Dispatches client data requests to the matching operation.
  */
public final class ClientDataHandler implements RHandler {

    // Define some strings to be used for storing common strings.
    private static final String BASE_DIRECTORY = "/knowledgeserver/clientdata";
    /**
     * Resource path shared by every Knowledge service call in this handler. The operation name
     * passed with it selects upsert, delete or fetch, and an empty name selects the resource
     * itself.
     */
    private static final String CLIENT_DATA_RESOURCE_PATH = "/clientdata/";

    /**
     * The owner role check runs before dispatch, so every branch is covered, including the default
     * resource view. Named operations are tested first. Only a missing or empty operation token
     * reaches the resource view, and any other name is rejected as an invalid URL.
     */
    @Override
    public void service (RRequest rreq) throws IOException, ServletException {		
    	
        // 1. Get the service name.
        String serviceName = rreq.getNamedToken("serviceName");
        
        // 2. Make sure user has "owner" role
        ClientAppUtil.verifyAndAddOwnerRole(rreq);
        
        // 3. Process appropriate request types.
        if (rreq.isOperation("upsert")) {
            upsert(rreq,serviceName);
        } else if (rreq.isOperation("delete")) {
            delete(rreq,serviceName);           
        }else if (rreq.isOperation("fetch")) {
            fetch(rreq,serviceName);           
        } else if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) {
            clientDataResource(rreq,serviceName);
        } else {
            //If unknown pass this to throwInvalidUrlHE
            rreq.throwInvalidUrlHE(true);
        }
    }

    /**
     * Client Data Resource
     * 
     * Here request attributes are set and jsp is rendered.
     * @param rreq 
     * @throws java.io.IOException 
     * @throws jakarta.servlet.ServletException 
     */
    private void clientDataResource(RRequest rreq,String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS Client Data");
        // 1. Create client with a new view.
        final KnowledgeServiceClient ksclient = new KnowledgeServiceClient(serviceName);
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/clientdata.jsp"), "Client Data (" + serviceName + ")");
        
        // 2. Build the template.
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // Only PBF and HTML are offered. The HTML page is built from the service's own response
        // bytes.
        cfg.supportedFormats(RFormat.PBF, RFormat.HTML);
        // An empty query string is allowed. 
        cfg.emptyQueryStringAllowed(true);
        
        // 3. Create the template in an anonymous class.
        OperationTemplate template = new OperationTemplate(cfg) {

            // Assigned in handleResponse before super.handleResponse is called, and read by
            // requestAttributes. For PBF it is never assigned, so clientDataKeysResponse is null.
            private String htmlResponse;
            
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // An empty operation name addresses the resource itself. Unlike the operations
                // below, the request's format name is handed to createAGSInput.
                return ksclient.handleRequest(CLIENT_DATA_RESOURCE_PATH, "", params, 
                        ClientAppUtil.createAGSInput(rreq, rreq.getFormat().getName()));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Set the view's attributes.
                return RUtil.toMap(new Object[]{
                    "knowledgeServiceClient",ksclient,
                    "clientDataKeysResponse",htmlResponse});
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
        		// Set the cache control headers.
        		ClientAppUtil.setCacheControlHeaders(ksclient,rreq);
                // Only HTML responses are decoded, as UTF-8, for the JSP; PBF bytes are left as
                // they are.
                if (rreq.getFormat() == RFormat.HTML) {
                    // A poor man's translator...byte[] --> String
                    htmlResponse = new String(response.getResponse(), StandardCharsets.UTF_8);
                }
                // Must stay after the assignment above, so htmlResponse is already set when the
                // template continues.
                super.handleResponse(response);
            }
        };
        
        // 4. Execute the template.
        template.execute();
    }
    
    /**
     * Upsert Client Data
     * @param rreq
     * @throws IOException
     * @throws ServletException 
     */
    private void upsert(RRequest rreq,String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS Client Data Upsert");
        // 1. Create client with a new view.
        final KnowledgeServiceClient ksclient = new KnowledgeServiceClient(serviceName);
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/upsert.jsp"), "Upsert Client Data : (" + serviceName + ")");
        
        // 2. Build the template.
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.PBF, RFormat.HTML);
        // Upsert accepts POST only; fetch does not set this.
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform upsert client data operation");
        cfg.executionErrorMessage("Error performing upsert client data operation");
        // 3. Create the template in an anonymous class.
        OperationTemplate template = new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // createAGSInput is called without a format name here, unlike the resource
                // request.
                return ksclient.handleRequest(CLIENT_DATA_RESOURCE_PATH, "upsert", params, 
                        ClientAppUtil.createAGSInput(rreq));
            }

            // The service's response JSON is exposed to upsert.jsp as upsertClientDataResponse.
            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Set the view's attributes.
                return RUtil.toMap(new Object[]{"knowledgeServiceClient",ksclient,
                        "upsertClientDataResponse",response.toResponseJson()});
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
        		// Set the cache control headers.
        		ClientAppUtil.setCacheControlHeaders(ksclient,rreq);
                super.handleResponse(response);
            }
        };
        
        // 4. Execute the template.
        template.execute();
    }
    
    /**
     * Delete Client Data
     * @param rreq
     * @throws IOException
     * @throws ServletException 
     */
    private void delete(RRequest rreq,String serviceName) throws IOException, ServletException{
        RUtil.logger().finest("In KGS Client Data Delete");
        // 1. Create client with a new view.
        final KnowledgeServiceClient ksclient = new KnowledgeServiceClient(serviceName);
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/delete.jsp"), "Delete Client Data : (" + serviceName + ")");
        
        // 2. Build the template.
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.PBF, RFormat.HTML);
        // Delete accepts POST only, like upsert.
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform delete client data operation");
        cfg.executionErrorMessage("Error performing delete client data operation");
        // 3. Create the template in an anonymous class.
        OperationTemplate template = new OperationTemplate(cfg) {
            
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return ksclient.handleRequest(CLIENT_DATA_RESOURCE_PATH,"delete",params,
                        ClientAppUtil.createAGSInput(rreq));
            }
            
            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Set the view's attributes.
                return RUtil.toMap(new Object[]{"knowledgeServiceClient",ksclient,
                        "deleteClientDataResponse",response.toResponseJson()});
            }
            
            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
        		// Set the cache control headers.
        		ClientAppUtil.setCacheControlHeaders(ksclient,rreq);
                super.handleResponse(response);
            }
        };
        
        // 4. Execute the template.
        template.execute();
    }
    
    /**
     * Client Data Fetch
     * 
     * @param rreq 
     * @throws java.io.IOException 
     * @throws jakarta.servlet.ServletException 
     */
    private void fetch (RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS Client Data Fetch");
        
        // 1. Create client with a new view.
        final KnowledgeServiceClient ksclient = new KnowledgeServiceClient(serviceName);
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/fetch.jsp"), "Fetch Client Data : (" + serviceName + ")");
        
        // 2. Build the template.
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // No postOnly here, unlike upsert and delete.
        cfg.supportedFormats(RFormat.PBF, RFormat.HTML);
        cfg.paramsErrorMessage("Unable to perform fetch operation");
        cfg.executionErrorMessage("Error performing fetch operation");
        
        // 3. Create the template in an anonymous class.
        OperationTemplate template = new OperationTemplate(cfg) {
            
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return ksclient.handleRequest(CLIENT_DATA_RESOURCE_PATH,"fetch",params,
                        ClientAppUtil.createAGSInput(rreq));
            }
            
            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Set the view's attributes.
                return RUtil.toMap(new Object[]{"knowledgeServiceClient",ksclient,
                        "fetchClientDataResponse",response.toResponseJson()});
            }
            
            // Cache headers are set first because headers cannot be added once streamed output has
            // committed the response.
            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
        		// Set the cache control headers.
        		ClientAppUtil.setCacheControlHeaders(ksclient,rreq);

        		// Returning a stream from the KS
        		if (response.isStreamResponse() && (rreq.getFormat() == RFormat.PBF)) {
                    	// A streamed PBF result is written directly and super.handleResponse is
                    	// skipped, so fetch.jsp is not rendered. A stream requested as HTML, and
                    	// every non-stream response, go through the template.
                    	StreamUtils.handleStreamResponse(rreq,response);
                    } else
                		super.handleResponse(response);
                }
        };
        // 4. Execute the template.
        template.execute();
    }
}
