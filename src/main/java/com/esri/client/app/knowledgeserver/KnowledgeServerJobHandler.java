/*
 * Routes requests for one asynchronous job of a knowledge graph service to its status, results or
 * cancel operation. service reads the serviceName and jobId URL tokens, checks the owner role,
 * rejects any job id that is not a 'j' followed by a UUID, and dispatches on the operation name.
 * Each of the three operation methods builds a view titled with the HTML-encoded job id. It then
 * forwards the request to the service path jobs/{jobId}/{operation} through KnowledgeServiceClient
 * inside an OperationTemplate. For HTML requests it keeps the raw response body as UTF-8 text for
 * the JSP.
 */
package com.esri.client.app.knowledgeserver;

import org.json.JSONObject;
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
import java.util.Map;
import java.util.UUID;

public class KnowledgeServerJobHandler implements RHandler {

    @Override
    public void service(final RRequest rreq) throws IOException, ServletException {

        String serviceName = rreq.getNamedToken("serviceName");
        String jobIdToken = rreq.getNamedToken("jobId");
        // A missing token becomes the empty string, which then fails isValidJobId because it does
        // not start with 'j'.
        String jobId = jobIdToken != null ? jobIdToken : "";

        ClientAppUtil.verifyAndAddOwnerRole(rreq);

        // Each operation pastes the job id straight into the service path, so validation runs
        // before dispatch. An id such as j123e4567-e89b-12d3-a456-426614174000 passes, while
        // 123e4567-e89b-12d3-a456-426614174000 (no prefix) or jabc does not.
        if (!isValidJobId(jobId)) {
            rreq.throwInvalidUrlHE(true);
        }

        if (rreq.isOperation("status")) {
            kgsJobStatus(rreq, serviceName, jobId);
        } else if (rreq.isOperation("results")) {
            kgsJobResults(rreq, serviceName, jobId);
        } else if (rreq.isOperation("cancel")) {
            kgsJobCancel(rreq, serviceName, jobId);
        } else {
            // Any operation other than status, results or cancel is rejected as an invalid URL.
            rreq.throwInvalidUrlHE(true);
        }
    }

    private void kgsJobStatus(final RRequest rreq, String serviceName, final String jobId) throws IOException, ServletException {
        RUtil.logger().finest("In kgs job status");

        final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/knowledgeserver/kgsjobstatus.jsp"),
                RUtil.isEmptyString(jobId) ? "" : "Job Status: " + RUtil.encodeHtml(jobId));

        final KnowledgeServiceClient knowledgeServiceClient = new KnowledgeServiceClient(serviceName);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        // Only HTML and PBF are offered; the HTML branch in handleResponse below is what feeds the
        // JSP.
        cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
        cfg.executionErrorMessage("Error getting job status - use {job_id}/status end point");

        new OperationTemplate(cfg) {
            // Decoded HTML body for the JSP; it stays null for PBF requests because handleResponse
            // only fills it when the format is HTML.
            private String htmlResponse;

            @Override
            protected AGSResponse doOperation(final JSONObject params) {
                // The caller's format name is passed explicitly into the AGS input built for the
                // service call.
                return knowledgeServiceClient.handleRequest("jobs/" + jobId + "/status", "status", params,
                        ClientAppUtil.createAGSInput(rreq, rreq.getFormat().getName()));
            }

            @Override
            protected Map<String, Object> requestAttributes(final AGSResponse response) {
                return RUtil.toMap(new Object[]{"knowledgeServiceClient", knowledgeServiceClient, "jobStatus", htmlResponse});
            }

            @Override
            protected void handleResponse(final AGSResponse response) throws ServletException, IOException {
                if (rreq.getFormat() == RFormat.HTML) {
                    // The body is decoded as UTF-8 before delegating to super.handleResponse, so
                    // the field already holds the text by the time the template continues.
                    htmlResponse = new String(response.getResponse(), StandardCharsets.UTF_8);
                }
                super.handleResponse(response);
            }
        }.execute();
    }

    private void kgsJobResults(final RRequest rreq, String serviceName, final String jobId) throws IOException, ServletException {
        RUtil.logger().finest("In kgs job results");

        // Same flow as kgsJobStatus; only the service path, JSP, error text and the jobResults
        // attribute name differ.
        final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/knowledgeserver/kgsjobresults.jsp"),
                RUtil.isEmptyString(jobId) ? "" : "Job Results: " + RUtil.encodeHtml(jobId));

        final KnowledgeServiceClient knowledgeServiceClient = new KnowledgeServiceClient(serviceName);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
        cfg.executionErrorMessage("Error getting job results - use {job_id}/results end point");

        new OperationTemplate(cfg) {
            private String htmlResponse;

            @Override
            protected AGSResponse doOperation(final JSONObject params) {
                return knowledgeServiceClient.handleRequest("jobs/" + jobId + "/results", "results", params,
                        ClientAppUtil.createAGSInput(rreq, rreq.getFormat().getName()));
            }

            @Override
            protected Map<String, Object> requestAttributes(final AGSResponse response) {
                // jobResults is the attribute name the results JSP receives; it carries
                // htmlResponse, not the AGSResponse itself.
                return RUtil.toMap(new Object[]{"knowledgeServiceClient", knowledgeServiceClient, "jobResults", htmlResponse});
            }

            @Override
            protected void handleResponse(final AGSResponse response) throws ServletException, IOException {
                if (rreq.getFormat() == RFormat.HTML) {
                    htmlResponse = new String(response.getResponse(), StandardCharsets.UTF_8);
                }
                super.handleResponse(response);
            }
        }.execute();
    }

    private void kgsJobCancel(final RRequest rreq, String serviceName, final String jobId) throws IOException, ServletException {
        RUtil.logger().finest("In kgs cancel job");

        final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/knowledgeserver/kgsjobcancel.jsp"),
                RUtil.isEmptyString(jobId) ? "" : "Cancel job: " + RUtil.encodeHtml(jobId));

        final KnowledgeServiceClient knowledgeServiceClient = new KnowledgeServiceClient(serviceName);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.PBF);
        // Unlike status and results, cancel is configured to accept POST requests only.
        cfg.postOnly(true);
        cfg.executionErrorMessage("Error cancelling job - use {job_id}/cancel end point");

        new OperationTemplate(cfg) {
            private String htmlResponse;

            @Override
            protected AGSResponse doOperation(final JSONObject params) {
                return knowledgeServiceClient.handleRequest("jobs/" + jobId + "/cancel", "cancel", params,
                        ClientAppUtil.createAGSInput(rreq, rreq.getFormat().getName()));
            }

            @Override
            protected Map<String, Object> requestAttributes(final AGSResponse response) {
                return RUtil.toMap(new Object[]{"knowledgeServiceClient", knowledgeServiceClient, "jobCancelResponse", htmlResponse});
            }

            @Override
            protected void handleResponse(final AGSResponse response) throws ServletException, IOException {
                if (rreq.getFormat() == RFormat.HTML) {
                    htmlResponse = new String(response.getResponse(), StandardCharsets.UTF_8);
                }
                super.handleResponse(response);
            }
        }.execute();
    }

    /**
     * Returns true only for 'j' followed by text that UUID.fromString accepts. The null check
     * covers direct callers, since service already maps a null token to the empty string.
     */
    private boolean isValidJobId(String jobId) {
        // Check if the jobId starts with 'j' and is followed by a valid UUID
        if (jobId == null || !jobId.startsWith("j")) {
            return false;
        }

        // Remove the 'j' prefix and validate the remainder as a UUID
        String uuidPart = jobId.substring(1);
        try {
            UUID.fromString(uuidPart);
            return true;
        } catch (IllegalArgumentException e) {
            // A malformed remainder, e.g. 'jnot-a-uuid' leaving 'not-a-uuid', makes
            // UUID.fromString throw; the exception is turned into false rather than propagated.
            return false;
        }
    }
}
