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
 * Handler for the data model page of one Knowledge service and its queryDataModel and
 * syncDataModel operations.
 */
public final class DataModelHandler implements RHandler {

    // Define some strings to be used for storing common strings.
    private static final String baseDirectory = "/knowledgeserver/datamodel";  

    /**
     * The owner role is checked before dispatch, covering every branch. A missing or empty
     * operation token shows the data model page. Any other unknown operation name is rejected as
     * an invalid URL.
     */
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        // 1. Get the service name.
        String serviceName = rreq.getNamedToken("serviceName");

        // 2. Make sure user has "owner" role
        ClientAppUtil.verifyAndAddOwnerRole(rreq);

        // 3. Process appropriate request types.
        if (rreq.isOperation("queryDataModel")) {
            queryDataModel(rreq,serviceName);
        }else if (rreq.isOperation("syncDataModel")) {
            syncDataModel(rreq,serviceName);
        } else if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) {
            dataModel(rreq,serviceName);
        } else {
            //If unknown pass this to throwInvalidUrlHE
            rreq.throwInvalidUrlHE(true);
        }
    }

    /**
     * Query Data Model Operation
     * 
     * Here request attributes are set and jsp is rendered.
     * @param rreq
     * @throws java.io.IOException
     * @throws jakarta.servlet.ServletException 
     */
    private void queryDataModel(RRequest rreq,String serviceName) throws IOException, ServletException {

        // 1. Create the view.
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(baseDirectory + "/querydatamodel.jsp"), "Query Data Model : (" + serviceName + ")");

        // 2. Create client.
        final KnowledgeServiceClient ksclient = new KnowledgeServiceClient(serviceName);

        // 3. Build the template config.
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML,RFormat.PBF);
        cfg.paramsErrorMessage("Unable to perform query operation");
        cfg.executionErrorMessage("Error performing query operation");

        // 4. Create the template in an anonymous class.
        OperationTemplate template = new OperationTemplate(cfg) {

            // Set only for HTML in handleResponse, before super.handleResponse runs. For PBF it
            // stays null, so queryDataModelResponse is null.
            private String htmlResponse;

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // An empty resource path sends the operation to the service root rather than a
                // subresource. The request's format name is passed to createAGSInput, which
                // syncDataModel does not do.
                return ksclient.handleRequest("", "queryDataModel", params, 
                        ClientAppUtil.createAGSInput(rreq, rreq.getFormat().getName()));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Set the view's attributes.
                return RUtil.toMap(new Object[]{
                        "knowledgeServiceClient", ksclient,
                    "queryDataModelResponse", htmlResponse});
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
        		// Set the cache control headers.
        		ClientAppUtil.setCacheControlHeaders(ksclient,rreq);
                // Only HTML bytes are decoded, as UTF-8, for the JSP.
                if (rreq.getFormat() == RFormat.HTML) {
                    // A poor man's translator...byte[] --> String
                    htmlResponse = new String(response.getResponse(), StandardCharsets.UTF_8);
                }
                // Must follow the assignment, so htmlResponse is set when the template proceeds.
                super.handleResponse(response);
            }
        };

        // 5. Execute the template.
        template.execute();
    }

     /**
     * Sync Data Model Operation
     * 
     * Here request attributes are set and jsp is rendered.
     * @param rreq - request
     * @param serviceName - KS service name
     * @throws java.io.IOException
     * @throws jakarta.servlet.ServletException 
     */
    private void syncDataModel (RRequest rreq, String serviceName) throws ServletException, IOException {
        
        // 1. Create the view.
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(baseDirectory + "/syncDataModel.jsp"), "Sync Data Model : (" + serviceName + ")");
        
        // 2. Create the client.
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
        
        // 3. Build the template config.
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view)
                .supportedFormats(RFormat.HTML, RFormat.PBF)
                .paramsErrorMessage("Unable to perform Sync data model operation")
                .executionErrorMessage("Error performing Sync data model operation");
        
        // 4. Create the template in an anonymous class.
        OperationTemplate template = new OperationTemplate(cfg) {
            
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // Neither postOnly nor a format name is set for sync, unlike the domain edits.
                return ksClient.handleRequest("", "syncDataModel", params, ClientAppUtil.createAGSInput(rreq));
            }
            
            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Set the view's attributes.
                return RUtil.toMap(new Object[]{"knowledgeServiceClient", ksClient,"syncDataModelResponse",response.toResponseJson()});
            }
            
            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
        		// Set the cache control headers.
        		ClientAppUtil.setCacheControlHeaders(ksClient,rreq);
                super.handleResponse(response);
            }
        };
        
        // 5. Execute the template.
        template.execute();
    }

     /**
     * Data Model Resource
     * 
     * Here request attributes are set and jsp is rendered.
     * @param rreq 
     * @throws java.io.IOException 
     * @throws jakarta.servlet.ServletException 
     */
    private void dataModel(RRequest rreq, String serviceName) throws IOException, ServletException {
        // 1. Create the view.
        // For HTML the jsp content is used, so doResource returns null.
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath(baseDirectory + "/datamodel.jsp"), "Data Model (" + serviceName + ")");

        // 2. Build the template config.
        StaticResourceTemplate.Config cfg = 
                new StaticResourceTemplate.Config(rreq, view);
        // JSON is offered as well as HTML, unlike the data transfer page, and the view is created
        // with newInstanceWithDefaultJsonUrl.
        cfg.supportedFormats(RFormat.HTML,RFormat.JSON);

        // 3. Create the template in an anonymous class.
        StaticResourceTemplate template = new StaticResourceTemplate(cfg) {

            // No Knowledge service client is created or called for this page.
            @Override
            protected JSONObject doResource() {
                return null;
            }

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                // No request attributes are supplied to datamodel.jsp.
                return null;
            }
        };

        // 4. Execute the template.
        template.execute();

    }
}
