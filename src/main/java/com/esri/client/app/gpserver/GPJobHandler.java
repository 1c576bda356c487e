/*
 * Serves a geoprocessing job's status, or cancels the job when the request is the cancel
 * operation. That one flag picks the view, title, error message, remote operation and the
 * attribute name of the result. The static helpers are shared with GPInputHandler: client
 * validates a task named in the URL, jobPath builds the job's path and taskSuffix builds the task
 * part of the title. The service resource is stored as serviceInfo before the template runs.
 */
package com.esri.client.app.gpserver;

import org.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.gpserver.GPServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

/**
 * Serves a geoprocessing job's status, or cancels the job, at service level (GPServer/jobs/id) or
 * below its task.
 */
public class GPJobHandler implements RHandler {

  public GPJobHandler() {
  }

  public void service(final RRequest rreq) throws IOException, ServletException {
    final String jobId = rreq.getNamedToken("jobId");
    final boolean cancel = rreq.isOperation("cancel");
    final GPServiceClient client = client(rreq);
    final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath(cancel ? "/gpserver/gpjobcancel.jsp" : "/gpserver/gpjob.jsp"),
        (cancel ? "Job Details: " : "Job Status: ") + jobId + taskSuffix(rreq));
    // Set before execute, so it is present even when the job request itself fails.
    rreq.set("serviceInfo", client.gpServiceResource());
    final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.emptyQueryStringAllowed(true);
    cfg.executionErrorMessage(cancel ? "Error canceling job" : "Error getting job status");

    new OperationTemplate(cfg) {
      @Override
      protected AGSResponse doOperation(final JSONObject params) {
        // The empty operation reads the job resource itself; cancel is sent as an operation on the
        // same path.
        return client.handleRequest(jobPath(rreq), cancel ? "cancel" : "", params, ClientAppUtil.createAGSInput(rreq));
      }
      @Override
      protected Map<String, Object> requestAttributes(final AGSResponse response) {
        return RUtil.toMap("gpServiceClient", client, cancel ? "jobCancelResponse" : "jobInfo", response.toResponseJson());
      }
    }.execute();
  }

  /** The service's client. A task in the URL must exist (else invalid URL); it becomes taskInfo. */
  static GPServiceClient client(final RRequest rreq) {
    final GPServiceClient client = new GPServiceClient(rreq.getNamedToken("serviceName"), RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq));
    final String taskName = rreq.getNamedToken("taskName");
    // The lookup runs only when a task is named. A service-level job URL skips it and leaves
    // taskInfo unset.
    if (!RUtil.isEmptyString(taskName)) {
      final JSONObject task = client.getTask(taskName);
      rreq.throwInvalidUrlHE(task == null);
      rreq.set("taskInfo", task);
    }
    return client;
  }

  /** The job's resource path, below its task when the URL names one. */
  static String jobPath(final RRequest rreq) {
    final String taskName = rreq.getNamedToken("taskName");
    // For task Buffer and job j1 this gives tasks/Buffer/jobs/j1; without a task it gives
    // /jobs/j1, with a leading slash.
    return (RUtil.isEmptyString(taskName) ? "" : "tasks/" + taskName) + "/jobs/" + rreq.getNamedToken("jobId");
  }

  /**
   * For task Buffer the suffix is " (Buffer)", and it is empty without a task, so a title reads,
   * for example, "Job Status: j1 (Buffer)".
   */
  static String taskSuffix(final RRequest rreq) {
    final String taskName = rreq.getNamedToken("taskName");
    return RUtil.isEmptyString(taskName) ? "" : " (" + taskName + ")";
  }
}
