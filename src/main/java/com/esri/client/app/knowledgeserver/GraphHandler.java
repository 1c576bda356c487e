/*
 * Routes graph requests for one knowledge service: the graph resource page plus the query,
 * reserveObjectIds, applyEdits and search operations. service reads serviceName, runs the
 * owner-role check and dispatches on the operation token. Each operation creates its own
 * KnowledgeServiceClient and an OperationTemplate that forwards the request parameters to the
 * service. The reply then goes to a JSP view, except that streamed PBF replies to query and search
 * are passed on through StreamUtils. Unknown operations fail as invalid URLs.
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
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class GraphHandler implements RHandler {
    /**
     * Folder of the graph JSP pages; every view in this class resolves a page inside it.
     */
    private static final String BASE_DIRECTORY = "/knowledgeserver/graph";
    /**
     * Service path shared by query, applyEdits and search; reserveObjectIds uses the empty path
     * instead.
     */
    private static final String GRAPH_RESOURCE_PATH = "/graph/";

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        // The role check runs before dispatch, so it covers the resource page and all four
        // operations.
        ClientAppUtil.verifyAndAddOwnerRole(rreq);

        if (rreq.isOperation("query")) {
            query(rreq, serviceName);
        } else if (rreq.isOperation("reserveObjectIds")) {
            reserveObjectIDs(rreq, serviceName);
        } else if (rreq.isOperation("applyEdits")) {
            applyEdits(rreq, serviceName);
        } else if (rreq.isOperation("search")) {
            search(rreq, serviceName);
        } else if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) {
            getGraphResource(rreq, serviceName);
        } else {
            rreq.throwInvalidUrlHE(true);
        }
    }

    /**
     * Builds its view with newInstanceWithDefaultJsonUrl, unlike query and search, and supplies no
     * JSON or request attributes of its own.
     */
    private void getGraphResource(RRequest rreq, String serviceName) throws IOException, ServletException {
        RView view = RView.newInstanceWithDefaultJsonUrl(
                ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/graph.jsp"), "Graph (" + serviceName + ")");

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

    /**
     * Query is not configured as post-only, unlike reserveObjectIds and applyEdits, and it accepts
     * HTML or PBF output.
     */
    private void query(RRequest rreq, String serviceName) throws IOException, ServletException {
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/query.jsp"),
                "Query : (" + serviceName + ")");
        final KnowledgeServiceClient ksclient = new KnowledgeServiceClient(serviceName);

        new OperationTemplate(new OperationTemplate.Config(rreq, view)
                .supportedFormats(RFormat.HTML, RFormat.PBF)
                .paramsErrorMessage("Unable to perform query operation")
                .executionErrorMessage("Error performing query operation")) {

            // Decoded text of a non-streamed reply. It stays null when the reply is streamed to a
            // PBF client. requestAttributes reads it in place of the JSON form that the other
            // operations pass.
            private String htmlResponse;

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // Only query passes the requested format's name into the AGS input; the other
                // operations use the one-argument createAGSInput.
                return ksclient.handleRequest(GRAPH_RESOURCE_PATH, "query", params,
                        ClientAppUtil.createAGSInput(rreq, rreq.getFormat().getName()));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(
                        "knowledgeServiceClient", ksclient,
                        "queryResponse", htmlResponse);
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                ClientAppUtil.setCacheControlHeaders(ksclient, rreq);

                // Both conditions must hold. A streamed PBF reply goes straight to StreamUtils and
                // skips the view, while a streamed HTML reply or any buffered reply goes through
                // the template.
                if (response.isStreamResponse() && rreq.getFormat() == RFormat.PBF) {
                    StreamUtils.handleStreamResponse(rreq, response);
                } else {
                    // The reply is decoded as UTF-8 and stored before super.handleResponse, so
                    // requestAttributes finds the text if the superclass calls it while rendering.
                    htmlResponse = new String(response.getResponse(), StandardCharsets.UTF_8);
                    super.handleResponse(response);
                }
            }
        }.execute();
    }

    /**
     * Reserves object IDs: a post-only call with HTML or JSON output, and no cache-header
     * override.
     */
    private void reserveObjectIDs(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS Graph reserveObjectIDs");
        final KnowledgeServiceClient ksclient = new KnowledgeServiceClient(serviceName);
        RView view = RView.newInstanceWithDefaultJsonUrl(
                ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/reserveobjectids.jsp"),
                "ReserveObjectIds: (" + serviceName + ")");

        new OperationTemplate(new OperationTemplate.Config(rreq, view)
                .supportedFormats(RFormat.HTML, RFormat.JSON)
                .postOnly(true)
                .paramsErrorMessage("Unable to reserve objectIDs")
                .executionErrorMessage("Error reserving objectIDs")) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // The path is empty here, so this operation is not placed under
                // GRAPH_RESOURCE_PATH like the other graph operations.
                return ksclient.handleRequest("", "reserveObjectIds", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // There is no handleResponse override, so unlike the other operations no
                // cache-control headers are set from the client here.
                return RUtil.toMap("knowledgeServiceClient", ksclient, "response", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Post-only. The template accepts HTML and PBF, but doOperation forwards only requests that
     * are neither HTML nor JSON, so of the accepted formats only PBF reaches the service.
     */
    private void applyEdits(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS Graph applyEdits");
        final KnowledgeServiceClient ksclient = new KnowledgeServiceClient(serviceName);
        RView view = RView.newInstanceWithDefaultJsonUrl(
                ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/applyedits.jsp"),
                "ApplyEdits: (" + serviceName + ")");

        new OperationTemplate(new OperationTemplate.Config(rreq, view)
                .supportedFormats(RFormat.HTML, RFormat.PBF)
                .postOnly(true)
                .paramsErrorMessage("Unable to apply edits")
                .executionErrorMessage("Unable to apply edits")) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // Edits are only forwarded for binary formats; HTML and JSON get a notice instead
                if (rreq.getFormat() == RFormat.HTML || rreq.getFormat() == RFormat.JSON) {
                    JSONObject messageJson = new JSONObject("{\"message\":\"this format is currently not supported.\"}");
                    // The notice is wrapped as an AGSResponse with an empty second argument and
                    // returned in place of a service reply.
                    return AGSResponse.newInstance(messageJson.toString().getBytes(), "");
                }
                return ksclient.handleRequest(GRAPH_RESOURCE_PATH, "applyEdits", params,
                        ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // The view gets the reply JSON under applyEditsResponse, whether it came from the
                // service or is the format notice.
                return RUtil.toMap(
                        "knowledgeServiceClient", ksclient,
                        "applyEditsResponse", response.toResponseJson());
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                ClientAppUtil.setCacheControlHeaders(ksclient, rreq);
                super.handleResponse(response);
            }
        }.execute();
    }

    /**
     * Search, like query, is not post-only and streams PBF replies. Unlike query, it passes no
     * format name and keeps no decoded text.
     */
    private void search(RRequest rreq, String serviceName) throws IOException, ServletException {
        RUtil.logger().finest("In KGS Graph search");
        final KnowledgeServiceClient ksclient = new KnowledgeServiceClient(serviceName);
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/search.jsp"),
                "Search : (" + serviceName + ")");

        new OperationTemplate(new OperationTemplate.Config(rreq, view)
                .supportedFormats(RFormat.HTML, RFormat.PBF)
                .paramsErrorMessage("Unable to perform search operation")
                .executionErrorMessage("Error performing search operation")) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return ksclient.handleRequest(GRAPH_RESOURCE_PATH, "search", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(
                        "knowledgeServiceClient", ksclient,
                        "searchResponse", response.toResponseJson());
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                ClientAppUtil.setCacheControlHeaders(ksclient, rreq);

                // Same test as in query: only a streamed reply in PBF format bypasses the
                // template.
                if (response.isStreamResponse() && rreq.getFormat() == RFormat.PBF) {
                    StreamUtils.handleStreamResponse(rreq, response);
                } else {
                    super.handleResponse(response);
                }
            }
        }.execute();
    }
}
