/*
 * Handles the named-type part of a knowledge graph service's data model. service reads the
 * serviceName and NamedType tokens, checks the owner role, and dispatches on the operation. Add,
 * update and delete each run a POST-only OperationTemplate that forwards the request to the
 * service's /namedTypes/ resource and hands the JSON form of the response to a JSP. A request with
 * no operation shows the namedTypes.jsp listing. Update and delete append the NamedType token to
 * the resource path, whereas add posts to the collection path itself.
 */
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

public final class NamedTypeHandler implements RHandler {

    /**
     * Folder under the client file path that holds the data model JSPs; each view path below is
     * built by appending a file name to it.
     */
    private static final String BASE_DIRECTORY = "/knowledgeserver/datamodel";
    /**
     * Service-relative path of the named types collection. Its trailing slash lets a type name be
     * appended directly, e.g. /namedTypes/ + Person gives /namedTypes/Person.
     */
    private static final String NAMED_TYPE_RESOURCE_PATH = "/namedTypes/";

    public void service(final RRequest rreq) throws IOException, ServletException {
        final String serviceName = rreq.getNamedToken("serviceName");
        // Read for every request but used only by update and delete; add and the listing ignore
        // it.
        final String namedType = rreq.getNamedToken("NamedType");
        ClientAppUtil.verifyAndAddOwnerRole(rreq);
        if (rreq.isOperation("add")) {
            addNamedType(rreq, serviceName);
        } else if (rreq.isOperation("update")) {
            updateNamedType(rreq, serviceName, namedType);
        } else if (rreq.isOperation("delete")) {
            deleteNamedType(rreq, serviceName, namedType);
        } else if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) {
            namedType(rreq, serviceName);
        } else {
            rreq.throwInvalidUrlHE(true);
        }
    }

    private void addNamedType(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS DataModel Add Named Type");

        final RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/addNamedType.jsp"),
                "Add Named Types : (" + serviceName + ")");

        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);

        cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
        // All three modifying operations are configured POST-only, unlike the listing.
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform add named type operation");
        cfg.executionErrorMessage("Error performing add named type operation");


        new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(final JSONObject params) {
                // Add targets the collection path with no type name, so the NamedType token plays
                // no part here.
                return ksClient.handleRequest(NAMED_TYPE_RESOURCE_PATH, "add",
                        params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(final AGSResponse response) {
                // The JSP receives the response converted by toResponseJson under
                // namedTypesResponse, along with the client. Update and delete use the same
                // attribute names, so the three JSPs read the same keys.
                return RUtil.toMap(new Object[]{"knowledgeServiceClient", ksClient, "namedTypesResponse", response.toResponseJson()});
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                // Cache-control headers are set before super.handleResponse, because servlet
                // headers added after the body has been committed are not sent.
                ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
                super.handleResponse(response);
            }
        }.execute();
    }

    private void updateNamedType(final RRequest rreq, final String serviceName,
            final String namedType) throws IOException, ServletException {

        RUtil.logger().finest("In KGS Update Named Type");

        final RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/updateNamedType.jsp"),
                "Update Named Types : (" + serviceName + ")");

        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);

        cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform update named type operation");
        cfg.executionErrorMessage("Error performing update named type operation");

        new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(final JSONObject params) {
                // The type name from the URL is appended to /namedTypes/; if the token is null,
                // Java string concatenation yields /namedTypes/null.
                return ksClient.handleRequest(NAMED_TYPE_RESOURCE_PATH + namedType, "update",
                        params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(final AGSResponse response) {
                return RUtil.toMap(new Object[]{"knowledgeServiceClient", ksClient, "namedTypesResponse", response.toResponseJson()});
            }
            
            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
                super.handleResponse(response);
            }            
        }.execute();
    }

    private void deleteNamedType(final RRequest rreq, final String serviceName,
            final String namedType) throws IOException, ServletException {

        RUtil.logger().finest("In KGS Delete Named Type");

        final RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/deleteNamedType.jsp"),
                "Delete Named Types : (" + serviceName + ")");

        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);

        cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform delete named type operation");
        cfg.executionErrorMessage("Error performing delete named type operation");

        new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(final JSONObject params) {
                // Delete builds the same per-type path as update and differs only in the operation
                // name passed to handleRequest.
                return ksClient.handleRequest(NAMED_TYPE_RESOURCE_PATH + namedType, "delete",
                        params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(final AGSResponse response) {
                return RUtil.toMap(new Object[]{"knowledgeServiceClient", ksClient, "namedTypesResponse", response.toResponseJson()});
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
                super.handleResponse(response);
            }
        }.execute();
    }

    private void namedType(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS DataModel Named Types");

        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/namedTypes.jsp"),
                "Named Types : (" + serviceName + ")");

        // The listing offers HTML and JSON, whereas the modifying operations offer HTML and PBF.
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);

        new StaticResourceTemplate(cfg) {
            @Override
            protected JSONObject doResource() {
                // Both hooks return null: this handler fetches nothing from the service for the
                // listing, and the page gets no request attributes from it.
                return null;
            }

            @Override
            protected Map<String, Object> requestAttributes(final JSONObject response) {
                return null;
            }
        }.execute();
    }

}
