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
import java.util.Map;

/**
 * Handler for Domain operations
 */
public final class DomainHandler implements RHandler {

    // Define some strings to be used for storing common strings.
    private static final String baseDirectory = "/knowledgeserver/datamodel";  

    /**
     * The owner role is checked before dispatch, so add, update, delete and the domains page are
     * all covered. Unknown operation names are rejected as an invalid URL. Domain JSPs are loaded
     * from the datamodel directory, the same one DataModelHandler uses.
     */
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        // 1. Get the service name and domain name .
        String serviceName = rreq.getNamedToken("serviceName");
        // The token is named "DomainName" with a capital D. It is read for every request but
        // passed only to update and delete.
        String domainName = rreq.getNamedToken("DomainName");

        // 2. Make sure user has "owner" role
        ClientAppUtil.verifyAndAddOwnerRole(rreq);

        // 3. Process appropriate request types.
        if (rreq.isOperation("add")) {
            // Add takes no domain name; it targets the domains collection.
            addDomain(rreq,serviceName);
        } else if (rreq.isOperation("update")) {
            updateDomain(rreq, serviceName, domainName);
        } else if (rreq.isOperation("delete")) {
            deleteDomain(rreq, serviceName, domainName);
        } else if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) {
            domains(rreq,serviceName);
        } else {
            //If unknown pass this to throwInvalidUrlHE
            rreq.throwInvalidUrlHE(true);
        }
    }

    /**
     * Add Domain Operation
     * 
     * Here request attributes are set and jsp is rendered.
     * @param rreq
     * @throws java.io.IOException
     * @throws jakarta.servlet.ServletException 
     */
    private void addDomain(RRequest rreq,String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS DataModel Add Domain");

        // 1. Create the view.
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(baseDirectory + "/addDomain.jsp"), "Add Domain: (" + serviceName + ")");

        // 2. Create client.
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);

        // 3. Build the template config.
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML,RFormat.PBF);
        // Add, update and delete all accept POST only.
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform add domain operation");
        cfg.executionErrorMessage("Error performing add domain operation");

        // 4. Create the template in an anonymous class.
        OperationTemplate template = new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // Path "domains" has no leading slash, whereas update and delete build "/domains/"
                // followed by a name.
                return ksClient.handleRequest("domains", "add", params, ClientAppUtil.createAGSInput(rreq));
            }

            // All three domain operations expose their result under the same key, domainsResponse.
            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Set the view's attributes.
                return RUtil.toMap(new Object[]{
                        "knowledgeServiceClient", ksClient,
                    "domainsResponse", response.toResponseJson()});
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
     * Update Domain Operation
     * 
     * Here request attributes are set and jsp is rendered.
     * @param rreq - request
     * @param serviceName - KS service name
     * @param domainName - domain name
     * @throws java.io.IOException
     * @throws jakarta.servlet.ServletException 
     */
    private void updateDomain(RRequest rreq, String serviceName, final String domainName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS Update Domain");

        // 1. Create the view.
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(baseDirectory + "/updateDomain.jsp"), "Update Domain : (" + serviceName + ")");
        
        // 2. Create the client.
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
        
        // 3. Build the template config.
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform update domain operation");
        cfg.executionErrorMessage("Error performing update domain operation");
        
        // 4. Create the template in an anonymous class.
        OperationTemplate template = new OperationTemplate(cfg) {
            
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // The path is plain concatenation: a domainName of "Status" gives
                // "/domains/Status". No encoding is applied here.
                return ksClient.handleRequest("/domains/" + domainName, "update", params, ClientAppUtil.createAGSInput(rreq));
            }
            
            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Set the view's attributes.
                return RUtil.toMap(new Object[]{"knowledgeServiceClient", ksClient,"domainsResponse",response.toResponseJson()});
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
     * Delete Domain Operation
     * 
     * Here request attributes are set and jsp is rendered.
     * @param rreq - request
     * @param serviceName - KS service name
     * @param domainName - domain name
     * @throws java.io.IOException
     * @throws jakarta.servlet.ServletException 
     */
    private void deleteDomain(RRequest rreq, String serviceName, final String domainName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS Delete Domain");

        // 1. Create the view.
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(baseDirectory + "/deleteDomain.jsp"), "Delete Domain : (" + serviceName + ")");
        
        // 2. Create the client.
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
        
        // 3. Build the template config.
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform delete domain operation");
        cfg.executionErrorMessage("Error performing delete domain operation");
        
        // 4. Create the template in an anonymous class.
        OperationTemplate template = new OperationTemplate(cfg) {
            
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // Same path form as update; only the operation name differs.
                return ksClient.handleRequest("/domains/" + domainName, "delete", params, ClientAppUtil.createAGSInput(rreq));
            }
            
            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Set the view's attributes.
                return RUtil.toMap(new Object[]{"knowledgeServiceClient", ksClient,"domainsResponse",response.toResponseJson()});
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
     * Domain Resource
     * 
     * Here request attributes are set and jsp is rendered.
     * @param rreq 
     * @throws java.io.IOException 
     * @throws jakarta.servlet.ServletException 
     */
    private void domains(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS DataModel Domains");

        // 1. Create the view.
        final RView view = RView.newInstance(ClientAppUtil.clientFilePath(baseDirectory + "/domains.jsp"), "Domains: (" + serviceName + ")");
        
        // 2. Build the template config.
        final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        // JSON is offered beside HTML. No client is created and the service is not called for this
        // page.
        cfg.supportedFormats(RFormat.HTML,RFormat.JSON);
        
        // 3. Create the template.
        StaticResourceTemplate template = new StaticResourceTemplate(cfg) {
            
            @Override
            protected JSONObject doResource() {
                // Nothing to do here.
                return null;
            }
            
            // Null attributes: domains.jsp receives nothing from this handler.
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                // Nothing to do here.
                return null;
            }
        };
        // 4. Execute the template.
        template.execute();
    }
}
