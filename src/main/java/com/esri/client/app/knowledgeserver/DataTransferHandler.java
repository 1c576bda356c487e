package com.esri.client.app.knowledgeserver;

import org.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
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
  * Data Transfer Handler. Dispatches data transfer requests to the matching operation.
  */
public final class DataTransferHandler implements RHandler {

    // Define some strings to be used for storing common strings.
    private static final String BASE_DIRECTORY = "/knowledgeserver/datatransfer";
    /**
     * Resource path used only by the export call; the data transfer page itself does not contact
     * the service.
     */
    private static final String DATA_TRANSFER_RESOURCE_PATH = "/datatransfer/";

    /**
     * The owner role is checked before dispatch. Export is the only named operation. A missing or
     * empty operation token shows the page, and anything else is rejected as an invalid URL.
     */
    @Override
    public void service (RRequest rreq) throws IOException, ServletException {		
    	
        // 1. Get the service name.
        String serviceName = rreq.getNamedToken("serviceName");
        
        // 2. Make sure user has "owner" role
        ClientAppUtil.verifyAndAddOwnerRole(rreq);
        
        // 3. Process appropriate request types.
        if (rreq.isOperation("export")) {
            export(rreq,serviceName);
        } else if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) {
            dataTransferResource(rreq,serviceName);
        } else {
            //If unknown pass this to throwInvalidUrlHE
            rreq.throwInvalidUrlHE(true);
        }
    }

    /**
     * Data Transfer Resource
     * 
     * Here request attributes are set and jsp is rendered.
     * @param rreq 
     * @throws java.io.IOException 
     * @throws jakarta.servlet.ServletException 
     */
    private void dataTransferResource(RRequest rreq,String serviceName) throws IOException, ServletException {
        // 1. Create the view.
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/datatransfer.jsp"), "Data Transfer (" + serviceName + ")");
        
        // 2. Build the template.
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        // HTML only; no JSON form of this page is offered.
        cfg.supportedFormats(RFormat.HTML);
        
        // 3. Create the template in an anonymous class.
        StaticResourceTemplate template = new StaticResourceTemplate(cfg) {
            
            // Returns null and no client is created; datatransfer.jsp gets no attributes from this
            // handler.
            @Override
            protected JSONObject doResource() {
                return null;
            }
            
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return null;
            }
        };
        
        // 4. Execute the template.
        template.execute();
    }
    
    /**
     * Export
     * @param rreq
     * @throws IOException
     * @throws ServletException 
     */
    private void export(RRequest rreq,String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS Export");
        // 1. Create client with a new view.
        final KnowledgeServiceClient ksclient = new KnowledgeServiceClient(serviceName);
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/export.jsp"), "Export : (" + serviceName + ")");
        
        // 2. Build the template.
        OperationTemplate.Config cfg = (new OperationTemplate.Config(rreq, view))
                .postOnly(true)
                .supportedFormats(RFormat.PBF, RFormat.HTML)
                .paramsErrorMessage("Unable to perform export operation")
                .executionErrorMessage("Error performing export operation");
        
        // 3. Create the template in an anonymous class.
        OperationTemplate template = new OperationTemplate(cfg) {

            // Set only for HTML, before super.handleResponse. For PBF, exportResponse stays null.
            private String htmlResponse;
            
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // The request's format name is passed to createAGSInput.
                return ksclient.handleRequest(DATA_TRANSFER_RESOURCE_PATH, "export", params, 
                        ClientAppUtil.createAGSInput(rreq,rreq.getFormat().getName()));
            }
            
            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Set the view's attributes.
                return RUtil.toMap(new Object[]{"knowledgeServiceClient",ksclient,
                        "exportResponse",htmlResponse});
            }
            
            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
        		// Set the cache control headers.
        		ClientAppUtil.setCacheControlHeaders(ksclient,rreq);
                // HTML bytes are decoded as UTF-8; PBF bytes are left untouched.
                if (rreq.getFormat() == RFormat.HTML) {
                    // A poor man's translator...byte[] --> String
                    htmlResponse = new String(response.getResponse(), StandardCharsets.UTF_8);
                }
                super.handleResponse(response);
            }
        };
        
        // 4. Execute the template.
        template.execute();
    }
    
}
