/*
 * Serves geoprocessing job inputs through OperationTemplate. An empty gpInputParamName token means
 * the whole list; otherwise one named input is served. The client comes from GPJobHandler.client,
 * which also checks any task named in the URL, and the path is GPJobHandler.jobPath with /inputs
 * appended. The response reaches the view as an array for the list and as an object for one input.
 */
package com.esri.client.app.gpserver;

import org.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientAppUtil;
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
 * Serves an input parameter of a geoprocessing job (inputs/name: the value the job received), or
 * the list of all its inputs.
 */
public class GPInputHandler implements RHandler {

  public GPInputHandler() {
  }

  public void service(final RRequest rreq) throws IOException, ServletException {
    final String paramName = rreq.getNamedToken("gpInputParamName");
    // This one flag sets the title, the path suffix and whether the response is read as an array
    // or an object.
    final boolean all = RUtil.isEmptyString(paramName);
    final GPServiceClient client = GPJobHandler.client(rreq);
    final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/gpserver/gpinput.jsp"),
        (all ? "Input Parameters" : "Input Parameter: " + paramName) + GPJobHandler.taskSuffix(rreq));
    final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    // The job and input are named entirely by the URL, so a request with no query parameters must
    // still run.
    cfg.emptyQueryStringAllowed(true);
    cfg.executionErrorMessage("Error getting input parameter");

    new OperationTemplate(cfg) {
      @Override
      protected AGSResponse doOperation(final JSONObject params) {
        // For task T, job j1 and input x the path is tasks/T/jobs/j1/inputs/x. With no task it is
        // /jobs/j1/inputs/x, and for the whole list /jobs/j1/inputs.
        return client.handleRequest(GPJobHandler.jobPath(rreq) + "/inputs" + (all ? "" : "/" + paramName), "", params, ClientAppUtil.createAGSInput(rreq));
      }
      @Override
      protected Map<String, Object> requestAttributes(final AGSResponse response) {
        return RUtil.toMap("gpServiceClient", client, "gpInput", all ? response.toResponseJSONArray() : response.toResponseJson());
      }
    }.execute();
  }
}
