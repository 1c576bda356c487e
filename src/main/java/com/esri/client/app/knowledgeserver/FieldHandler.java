/*
 * Handles the fields of a knowledge service's data model: it lists them, and it adds, updates or
 * deletes the fields of one named type. service reads the serviceName and NamedType URL tokens,
 * runs the owner-role check and then dispatches on the operation token. Each edit method builds a
 * view, a new KnowledgeServiceClient for the service and an OperationTemplate whose doOperation
 * forwards the request parameters to the service. The three edit paths differ only in the JSP
 * page, the title and the operation name they send. Unknown operations fail as invalid URLs.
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

public final class FieldHandler implements RHandler {
    /**
     * Folder of the JSP pages under the client file path; every view in this class resolves a page
     * inside it.
     */
    private static final String baseDirectory = "/knowledgeserver/datamodel";

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        String namedType = rreq.getNamedToken("NamedType");
        // The role check comes before dispatch, so it covers the plain listing as well as each
        // edit operation.
        ClientAppUtil.verifyAndAddOwnerRole(rreq);

        if (rreq.isOperation("add")) {
            addField(rreq, serviceName, namedType);
        } else if (rreq.isOperation("update")) {
            updateField(rreq, serviceName, namedType);
        } else if (rreq.isOperation("delete")) {
            deleteField(rreq, serviceName, namedType);
        } else if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) {
            fields(rreq, serviceName);
        } else {
            rreq.throwInvalidUrlHE(true);
        }
    }

    /**
     * Adds fields to the named type. The template is set up as post-only, with HTML or PBF output.
     */
    private void addField(RRequest rreq, String serviceName, String namedType)
            throws IOException, ServletException {
        RUtil.logger().finest("In KGS DataModel Add Field");
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(baseDirectory + "/addFields.jsp"),
                "Add Field: (" + serviceName + ")");
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);

        new OperationTemplate(new OperationTemplate.Config(rreq, view)
                .supportedFormats(RFormat.HTML, RFormat.PBF)
                .postOnly(true)
                .paramsErrorMessage("Unable to perform add field operation")
                .executionErrorMessage("Error performing add field operation")) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // The path embeds the NamedType token: for namedType "Person" the request goes to
                // "/namedTypes/Person/fields" with operation "add". A null token would be
                // concatenated as the text "null".
                return ksClient.handleRequest("/namedTypes/" + namedType + "/fields",
                        "add", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Exposes the client and the reply JSON to the view under the keys
                // knowledgeServiceClient and fieldsResponse.
                return RUtil.toMap(
                        "knowledgeServiceClient", ksClient,
                        "fieldsResponse", response.toResponseJson());
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                // Cache headers are set from the client before the superclass writes the response,
                // because servlet headers cannot change once the response body is committed.
                ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
                super.handleResponse(response);
            }
        }.execute();
    }

    /**
     * Same flow as addField, but it sends operation "update" and renders updateFields.jsp.
     */
    private void updateField(RRequest rreq, String serviceName, String namedType)
            throws IOException, ServletException {
        RUtil.logger().finest("In KGS DataModel Update Field");
        RView view = RView.newInstance(
                ClientAppUtil.clientFilePath(baseDirectory + "/updateFields.jsp"),
                "Update Field: (" + serviceName + ")");
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);

        new OperationTemplate(new OperationTemplate.Config(rreq, view)
                .supportedFormats(RFormat.HTML, RFormat.PBF)
                .postOnly(true)
                .paramsErrorMessage("Unable to perform add field operation")
                .executionErrorMessage("Error performing add field operation")) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // Targets the same /namedTypes/{namedType}/fields path as addField; only the
                // operation name differs.
                return ksClient.handleRequest("/namedTypes/" + namedType + "/fields",
                        "update", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(
                        "knowledgeServiceClient", ksClient,
                        "fieldsResponse", response.toResponseJson());
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                // As in addField, the headers go out before the superclass writes the body.
                ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
                super.handleResponse(response);
            }
        }.execute();
    }

    /**
     * Same flow again, with operation "delete" and deleteFields.jsp; the path and the attribute
     * keys match the other edit paths.
     */
    private void deleteField(RRequest rreq, String serviceName, String namedType)
            throws IOException, ServletException {
        RUtil.logger().finest("In KGS DataModel Delete Field");
        RView view = RView.newInstance(
                ClientAppUtil.clientFilePath(baseDirectory + "/deleteFields.jsp"),
                "Delete Field: (" + serviceName + ")");
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);

        new OperationTemplate(new OperationTemplate.Config(rreq, view)
                .supportedFormats(RFormat.HTML, RFormat.PBF)
                .postOnly(true)
                .paramsErrorMessage("Unable to perform add field operation")
                .executionErrorMessage("Error performing add field operation")) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return ksClient.handleRequest("/namedTypes/" + namedType + "/fields",
                        "delete", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(
                        "knowledgeServiceClient", ksClient,
                        "fieldsResponse", response.toResponseJson());
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                // Headers are set before delegating, for the same reason as in the add and update
                // paths.
                ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
                super.handleResponse(response);
            }
        }.execute();
    }

    /**
     * Renders the fields page for the service. namedType is not passed in, and the template
     * returns no JSON and no request attributes, so the page gets only its view and title.
     */
    private void fields(RRequest rreq, String serviceName)
            throws IOException, ServletException {
        RUtil.logger().finest("In KGS DataModel Fields");
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(baseDirectory + "/fields.jsp"),
                "Fields: (" + serviceName + ")");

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
