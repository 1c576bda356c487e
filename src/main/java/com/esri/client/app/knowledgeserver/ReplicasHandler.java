/*
 * Routes a knowledge service's replica requests: create, unregister and trimChangeLog act on the
 * replicas collection, synchronize and the no-operation definition view act on one replica named
 * by a UUID-shaped replicaId, and a URL with neither lists the replicas. service applies the
 * owner-role check and then picks a branch. Each branch builds a KnowledgeServiceClient for the
 * service name and a JSP view, configures an OperationTemplate, and runs it with execute. The
 * anonymous templates send the params to the server in doOperation, set cache headers in
 * handleResponse before delegating, and pass the client and response to the view through
 * requestAttributes.
 */
package com.esri.client.app.knowledgeserver;

import org.json.JSONObject;
import com.esri.arcgis.discovery.util.Utils;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.knowledgeserver.KnowledgeServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Handles the Replicas operations
 *
 */
public class ReplicasHandler implements RHandler {
    /**
     * Root for the JSP views; each operation appends its own page, so create renders
     * /knowledgeserver/replicas/create.jsp through ClientAppUtil.clientFilePath.
     */
    private static final String BASE_DIRECTORY = "/knowledgeserver/replicas";
    /**
     * Resource path handed to KnowledgeServiceClient; collection calls use it as is, while
     * per-replica calls append the ID, giving /replicas/ followed by the ID.
     */
    private static final String REPLICAS_RESOURCE_PATH = "/replicas/";

    private static final String INVALID_OPERATION = "Invalid operation: ";
    /**
     * Filled with MessageFormat.format; with create these yield "Unable to perform create
     * operation" and "Error performing create operation".
     */
    private static final String PARAMS_ERROR_MSG = "Unable to perform {0} operation";
    private static final String EXECUTION_ERROR_MSG = "Error performing {0} operation";

    /**
     * Accepts 32 hex digits in 8-4-4-4-12 groups, with each hyphen optional and an optional brace
     * at either end; matched without regard to case through the compiled pattern below.
     */
    private static final String UUID_PATTERN = "^\\{?[0-9a-f]{8}-?[0-9a-f]{4}-?[0-9a-f]{4}-?[0-9a-f]{4}-?[0-9a-f]{12}}?$";

    /**
     * Holder class: the JVM initializes LazyUUID, and so compiles the pattern, only on first
     * access to PATTERN, and class initialization runs once even when several threads reach it
     * together.
     */
    private static class LazyUUID {
        static final Pattern PATTERN = Pattern.compile(UUID_PATTERN, Pattern.CASE_INSENSITIVE);
    }

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        // Both tokens come from the URL route; replicaId is null when the URL names no particular
        // replica.
        String serviceName = rreq.getNamedToken("serviceName");
        String replicaID = rreq.getNamedToken("replicaId");

        // Runs before any dispatch, so every branch below, including the invalid-operation branch,
        // first passes through the owner-role check.
        ClientAppUtil.verifyAndAddOwnerRole(rreq);

        // Collection operations are tested before replicaId, so they win when both are present; a
        // synchronize request without a replicaId matches none of the first four branches and ends
        // in the invalid-operation branch.
        if (rreq.isOperation("create")) {
            createReplica(rreq, serviceName);
        } else if (rreq.isOperation("unregister")) {
            unregisterReplica(rreq, serviceName);
        } else if (rreq.isOperation("trimChangeLog")) {
            trimChangeLog(rreq, serviceName);
        } else if (null != replicaID) {
            serviceReplicaIdOperations(rreq, serviceName, replicaID);
        } else if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) { // REPLICAS ENDPOINT
            replicasResource(rreq, serviceName);
        } else {
            rreq.addErrorMessage(INVALID_OPERATION + rreq.getNamedToken(RRequest.OPERATION_TOKEN));
            rreq.throwInvalidUrlHE(true);
        }
    }

    /**
     * Handles URLs that name one replica: checks the ID's shape, then either synchronizes the
     * replica or shows its definition.
     */
    private void serviceReplicaIdOperations(RRequest rreq, String serviceName, String replicaID) throws ServletException, IOException {
        // The ID is later joined into the server path, so it must have the UUID shape first; for
        // example 12345678-9abc-def0-1234-56789abcdef0 passes while abc is reported as an invalid
        // URL.
        if (!LazyUUID.PATTERN.matcher(replicaID).matches()) {
            rreq.addErrorMessage("Invalid replica ID: "+replicaID);
            rreq.throwInvalidUrlHE(true);
        }
        if (rreq.isOperation("synchronize")) { // SYNCHRONIZE OPERATION
            synchronizeReplica(rreq, serviceName, replicaID);
        } else if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) { // REPLICA DEFINITION
            replicaDefinition(rreq, serviceName, replicaID);
        } else {
            rreq.addErrorMessage(INVALID_OPERATION + rreq.getNamedToken(RRequest.OPERATION_TOKEN));
            rreq.throwInvalidUrlHE(true);
        }
    }

    /**
     * Create replica
     *
     * @param rreq
     * @param serviceName
     * @throws IOException
     * @throws ServletException
     */
    private void createReplica(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS Replicas Create");
        final String createStr = "create";
        // One client per request, bound to the service name from the URL; the anonymous template
        // captures this instance for the server call, the view attributes and the cache headers.
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);

        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/create.jsp"), "Create Replica : (" + serviceName + ")");

        // Accepts POST only, with PBF or HTML output; the two messages are the template's texts
        // for unusable parameters and for a failed call.
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view)
                .supportedFormats(RFormat.PBF, RFormat.HTML)
                .postOnly(true)
                .paramsErrorMessage(MessageFormat.format(PARAMS_ERROR_MSG, createStr))
                .executionErrorMessage(MessageFormat.format(EXECUTION_ERROR_MSG, createStr));
        
        // Entry point of the request for replicas capability
        new OperationTemplate(cfg) {
            // Set in postGatherParams and read by doOperation in place of its params argument, so
            // the create call depends on postGatherParams having run first; the field holds null
            // until then.
            private JSONObject sanitizedParams;

            @Override
            protected void postGatherParams(JSONObject params) {
                // Only form-encoded bodies go through JSONParamUtils.sanitizeCreateReplicaRequest;
                // a JSON or other body, or a missing Content-Type header, passes unchanged. The
                // match is exact apart from case, so a value carrying a charset parameter is not
                // sanitized.
                String contentType = RUtil.getHeaderIgnoreCase("Content-Type", rreq.getRequest());
                if (null != contentType && contentType.equalsIgnoreCase("application/x-www-form-urlencoded")) {
                    sanitizedParams = JSONParamUtils.sanitizeCreateReplicaRequest(params);
                } else {
                    sanitizedParams = params;
                }
            }

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // Unlike the other operations, create builds its AGS input with the request format
                // name as well.
                return ksClient.handleRequest(REPLICAS_RESOURCE_PATH, createStr, sanitizedParams, ClientAppUtil.createAGSInput(rreq, rreq.getFormat().getName()));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // Gives the create.jsp view the client and the response JSON under these two keys.
                return RUtil.toMap("knowledgeServiceClient", ksClient, "createReplicaResponse", response.toResponseJson());
            }

            @Override
            protected void handleHtmlResponse(AGSResponse response) throws ServletException, IOException {
                super.handleHtmlResponse(response);
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                // Cache headers are set before delegating to the superclass, which handles the
                // rest of the response.
                setCacheControl(ksClient, rreq);
                super.handleResponse(response);
            }
        }.execute();
    }

    /**
     * Unregister replica
     *
     * @param rreq
     * @param serviceName
     * @throws IOException
     * @throws ServletException
     */
    private void unregisterReplica(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS Replicas Unregister");

        final String unregisterStr = "unregister";
        // Same POST-only flow as create, but here the params reach the server exactly as gathered,
        // with no sanitizing by Content-Type.
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);

        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/unregister.jsp"), "Unregister Replica : (" + serviceName + ")");

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view)
                .supportedFormats(RFormat.PBF, RFormat.HTML)
                .postOnly(true)
                .paramsErrorMessage(MessageFormat.format(PARAMS_ERROR_MSG, unregisterStr))
                .executionErrorMessage(MessageFormat.format(EXECUTION_ERROR_MSG, unregisterStr));

        // Unregister the replica
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // Targets the collection path with operation unregister; the replica to unregister
                // is identified only by what the params carry.
                return ksClient.handleRequest(REPLICAS_RESOURCE_PATH, unregisterStr, params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("knowledgeServiceClient", ksClient, "unregisterReplicaResponse", response.toResponseJson());
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                setCacheControl(ksClient, rreq);
                super.handleResponse(response);
            }
        }.execute();
    }

    /**
     * Trim change log for replica
     *
     * @param rreq
     * @param serviceName
     * @throws IOException
     * @throws ServletException
     */
    private void trimChangeLog(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS Replicas Trim Change Log");
        final String trimChangeLogStr = "trimChangeLog";
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);

        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/trimChangeLog.jsp"), "Trim Change Log : (" + serviceName + ")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view)
                .supportedFormats(RFormat.PBF, RFormat.HTML)
                .postOnly(true)
                .paramsErrorMessage(MessageFormat.format(PARAMS_ERROR_MSG, trimChangeLogStr))
                .executionErrorMessage(MessageFormat.format(EXECUTION_ERROR_MSG, trimChangeLogStr));

        // Trim the change log on the replica
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // Also a collection-level call: the path carries no replica ID, only the
                // trimChangeLog operation and the gathered params.
                return ksClient.handleRequest(REPLICAS_RESOURCE_PATH, trimChangeLogStr, params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("knowledgeServiceClient", ksClient, "trimChangeLogResponse", response.toResponseJson());
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                setCacheControl(ksClient, rreq);
                super.handleResponse(response);
            }
        }.execute();
    }

    /**
     * Synchronize replica
     *
     * @param rreq
     * @param serviceName
     * @throws IOException
     * @throws ServletException
     */
    private void synchronizeReplica(RRequest rreq, String serviceName, String replicaID) throws IOException, ServletException {
        RUtil.logger().finest("In KGS Replicas Synchronize");
        final String synchronizeStr = "synchronize";
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);

        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/synchronize.jsp"), "Synchronize Replica : (" + serviceName + ")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view)
                .supportedFormats(RFormat.PBF, RFormat.HTML)
                .postOnly(true)
                .paramsErrorMessage(MessageFormat.format(PARAMS_ERROR_MSG, synchronizeStr))
                .executionErrorMessage(MessageFormat.format(EXECUTION_ERROR_MSG, synchronizeStr));

        // Synchronize the replica
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // Collection path plus the validated ID, so /replicas/ and
                // 12345678-9abc-def0-1234-56789abcdef0 become
                // /replicas/12345678-9abc-def0-1234-56789abcdef0; only synchronize and the
                // definition call address a single replica.
                return ksClient.handleRequest(REPLICAS_RESOURCE_PATH + replicaID, synchronizeStr, params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("knowledgeServiceClient", ksClient, "synchronizeReplicaResponse", response.toResponseJson());
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                setCacheControl(ksClient, rreq);
                super.handleResponse(response);
            }
        }.execute();
    }

    /**
     * Replica definition
     *
     * @param rreq
     * @param serviceName
     * @throws IOException
     * @throws ServletException
     */
    private void replicaDefinition(RRequest rreq, String serviceName, String replicaID) throws IOException, ServletException {
        RUtil.logger().finest("In KGS Replicas Definition");

        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);

        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/replicaDefinition.jsp"), "Replica Definition : (" + serviceName + ")");

        // postOnly is left unset and an empty query string is allowed, so the bare replica URL
        // with no parameters renders the definition.
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view)
                .supportedFormats(RFormat.PBF, RFormat.HTML)
                .emptyQueryStringAllowed(true);

        // Entry point of the request for replicas capability
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject p) {
                // Passes an empty operation name, matching the dispatch case where the URL carries
                // no operation token.
                return ksClient.handleRequest(REPLICAS_RESOURCE_PATH + replicaID, "", p, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("knowledgeServiceClient", ksClient, "replicaDefinitionResponse", response.toResponseJson());
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                setCacheControl(ksClient, rreq);
                super.handleResponse(response);
            }
        }.execute();
    }

    /**
     * Show the get replicas page
     *
     * @param rreq
     * @param serviceName
     * @throws IOException
     * @throws ServletException
     */
    private void replicasResource(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS Replicas");
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/replicas.jsp"), "Replicas : (" + serviceName + ")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view)
                .supportedFormats(RFormat.PBF, RFormat.HTML)
                .emptyQueryStringAllowed(true);

        // Entry point of the request for replicas capability
        new OperationTemplate(cfg) {
            // Holds the raw response body decoded as UTF-8, filled for HTML requests only; for PBF
            // it stays null.
            private String htmlResponse; // handle HTML and JSON differently

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return ksClient.handleRequest(REPLICAS_RESOURCE_PATH, "", params, ClientAppUtil.createAGSInput(rreq));
            }

            // Unlike the other operations, the view receives the raw body string rather than
            // response.toResponseJson(), and null when the format is not HTML.
            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // send html mapped to replicasResponse key
                return RUtil.toMap("knowledgeServiceClient", ksClient, "replicasResponse", htmlResponse);
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException{
                setCacheControl(ksClient, rreq);
                // handle HTML and JSON differently
                if(rreq.getFormat() == RFormat.HTML) {
                    // Must run before super.handleResponse, since requestAttributes reads this
                    // field and nothing else assigns it.
                    this.htmlResponse = new String(response.getResponse(), StandardCharsets.UTF_8);
                }
                super.handleResponse(response);
            }
        }.execute();
    }

    /**
     @param ksClient Client created via server name, request object
     @see ClientAppUtil#setCacheControlHeaders
     */
    private void setCacheControl(KnowledgeServiceClient ksClient, RRequest rreq) {
        // Single place for the cache headers set by every operation's handleResponse; the headers
        // are computed from both the service client and the request.
        ClientAppUtil.setCacheControlHeaders(ksClient,rreq);
    }
}
