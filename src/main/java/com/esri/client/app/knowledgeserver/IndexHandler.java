/*
 * Handles the indexes of a knowledge service's data model: it shows the indexes page, and it adds
 * and deletes indexes on one named type. service reads the serviceName and NamedType URL tokens,
 * runs the owner-role check and dispatches on the operation token; update is not an operation
 * here. Each edit builds a view, a new KnowledgeServiceClient and a post-only OperationTemplate.
 * That template forwards the request parameters to /namedTypes/{namedType}/indexes, sets cache
 * headers and renders the reply.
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

public final class IndexHandler implements RHandler {

    /**
     * Same data-model page folder as the field pages; every index page here resolves inside it.
     */
    private static final String baseDirectory = "/knowledgeserver/datamodel";

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        String namedType = rreq.getNamedToken("NamedType");
        // Applied before dispatch, so the listing and both edit operations share the owner-role
        // check.
        ClientAppUtil.verifyAndAddOwnerRole(rreq);

        if (rreq.isOperation("add")) {
            addIndex(rreq, serviceName, namedType);
        } else if (rreq.isOperation("delete")) {
            deleteIndex(rreq, serviceName, namedType);
        } else if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) {
            index(rreq, serviceName);
        } else {
            rreq.throwInvalidUrlHE(true);
        }
    }

    /**
     * Adds an index to the named type, with HTML or PBF output.
     */
    private void addIndex(RRequest rreq, String serviceName, String namedType)
            throws IOException, ServletException {
        RUtil.logger().finest("In KGS DataModel Add Index");
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(baseDirectory + "/addIndex.jsp"),
                "Add Index: (" + serviceName + ")");
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);

        new OperationTemplate(new OperationTemplate.Config(rreq, view)
                .supportedFormats(RFormat.HTML, RFormat.PBF)
                .postOnly(true)
                .paramsErrorMessage("Unable to perform add index operation")
                .executionErrorMessage("Error performing add index operation")) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // For namedType "Road" the call goes to "/namedTypes/Road/indexes" with operation
                // "add"; a null token would appear in the path as the text "null".
                return ksClient.handleRequest("/namedTypes/" + namedType + "/indexes",
                        "add", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Exposes the client and the reply JSON to the view under knowledgeServiceClient
                // and indexResponse.
                return RUtil.toMap(
                        "knowledgeServiceClient", ksClient,
                        "indexResponse", response.toResponseJson());
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                // Headers are set before the superclass writes the body, because servlet headers
                // cannot change after the response is committed.
                ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
                super.handleResponse(response);
            }
        }.execute();
    }

    /**
     * Mirrors addIndex with operation "delete" and deleteIndex.jsp; the service path and the
     * attribute keys are the same.
     */
    private void deleteIndex(RRequest rreq, String serviceName, String namedType)
            throws IOException, ServletException {
        RUtil.logger().finest("In KGS DataModel Delete Index");
        RView view = RView.newInstance(
                ClientAppUtil.clientFilePath(baseDirectory + "/deleteIndex.jsp"),
                "Delete Index: (" + serviceName + ")");
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);

        new OperationTemplate(new OperationTemplate.Config(rreq, view)
                .supportedFormats(RFormat.HTML, RFormat.PBF)
                .postOnly(true)
                .paramsErrorMessage("Unable to perform add index operation")
                .executionErrorMessage("Error performing add index operation")) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return ksClient.handleRequest("/namedTypes/" + namedType + "/indexes",
                        "delete", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(
                        "knowledgeServiceClient", ksClient,
                        "indexResponse", response.toResponseJson());
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                // Same ordering as in addIndex: cache headers first, then the superclass writes
                // the reply.
                ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
                super.handleResponse(response);
            }
        }.execute();
    }

    /**
     * Lists the indexes for the service. namedType is not used, and the template supplies no JSON
     * or attributes, so the page gets only its view and title.
     */
    private void index(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS DataModel Indexes");
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(baseDirectory + "/indexes.jsp"),
                "Indexes: (" + serviceName + ")");

        new StaticResourceTemplate(new StaticResourceTemplate.Config(rreq, view)
                .supportedFormats(RFormat.HTML, RFormat.JSON)) {

            @Override
            protected JSONObject doResource() {
                return null;
            }

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return null;
            }
        }.execute();
    }
}
