/*
 * Routes knowledge service search requests for one service: the update operation posts to the
 * service's searchIndex resource, and a URL with no operation renders a search page without
 * contacting the server. service reads the service name, applies the owner-role check, then picks
 * a branch; any other operation name is rejected as an invalid URL without an added error message.
 * Both branches build a JSP view under the datamodel directory and hand control to a template's
 * execute.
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

/**
 * Handles the DataModel Indexes operations
 *
 */
public class SearchHandler implements RHandler {

    /**
     * Pages for search live under the datamodel view directory, so the two JSP paths here resolve
     * there.
     */
    public static final String BASE_DIRECTORY = "/knowledgeserver/datamodel";
    public static final String SEARCH_RESOURCE_PATH = "/searchIndex/";

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");

        ClientAppUtil.verifyAndAddOwnerRole(rreq);

        // Only update is recognized; a missing or empty operation token selects the search page.
        if (rreq.isOperation("update")) {
            updateSearchIndex(rreq, serviceName);
        }  else if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) {
            search(rreq, serviceName);
        } else {
            rreq.throwInvalidUrlHE(true);
        }
    }

    /**
     * Update search index
     *
     * @param rreq
     * @param serviceName
     * @throws ServletException
     * @throws IOException
     */
    private void updateSearchIndex(RRequest rreq, String serviceName) throws ServletException, IOException {
        RUtil.logger().finest("In KGS Data Model Update Search Index");

        final String updateStr = "update";
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/updateSearchIndex.jsp"), "Update Search Index : (" + serviceName + ")");
        final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);

        // Accepts POST only, with HTML or PBF output, and uses fixed error texts rather than
        // formatted templates.
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view)
                .supportedFormats(RFormat.HTML, RFormat.PBF)
                .postOnly(true)
                .paramsErrorMessage("Unable to perform update search index operation")
                .executionErrorMessage("Error performing update search index operation");

        // Update search index to apply changes
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject p) {
                // Sends the gathered params to /searchIndex/ with operation update through a
                // client created for this request.
                return ksClient.handleRequest(SEARCH_RESOURCE_PATH, updateStr, p, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("knowledgeServiceClient", ksClient, "searchIndexResponse", response.toResponseJson());
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                // Cache headers are set before the superclass handles the response, as in the
                // replica handler.
                ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
                super.handleResponse(response);
            }
        }.execute();
    }

    /**
     * Show the search page
     *
     * @param rreq
     * @param serviceName
     * @throws ServletException
     * @throws IOException
     */
    private void search(RRequest rreq, String serviceName) throws ServletException, IOException {
        RUtil.logger().finest("In KGS DataModel Search");

        RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/search.jsp"), "Search: (" + serviceName + ")");

        // Supports HTML and JSON but not PBF, unlike the update branch; other formats get the
        // template's error page, per the comment below.
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view)
                .supportedFormats(RFormat.HTML, RFormat.JSON);

        // Show Error page if format does not match the supported formats.
        new StaticResourceTemplate(cfg) {
            @Override
            protected JSONObject doResource() {
                // No server call to make. Just return null.
                return null;
            }

            @Override
            protected Map<String, Object> requestAttributes(JSONObject responseJson) {
                // Returns no attributes, so the search view gets nothing from this handler beyond
                // the title and path given to RView.
                return null;
            }
        }.execute();
    }
}
