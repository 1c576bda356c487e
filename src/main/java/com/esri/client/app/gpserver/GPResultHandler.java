/*
 * Serves the results of a geoprocessing job, either a single output parameter or the whole result
 * list. service first resolves the task named in the URL, when there is one, and stores it as the
 * "taskInfo" request attribute. It then routes to gpresult when a result parameter name is
 * present, or to gpresults otherwise. gpresult can hand the request to MapServerHandler as an
 * export of the job's result map. Apart from that path, both methods run an OperationTemplate that
 * fetches results through GPServiceClient and exposes the client and the parsed response to the
 * gpresult.jsp view.
 */
package com.esri.client.app.gpserver;

import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.mapserver.MapServerHandler;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.gpserver.GPServiceClient;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.client.util.ClientUtil;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

public class GPResultHandler implements RHandler {

  public GPResultHandler() {
  }
  
  public void service(final RRequest rreq) throws IOException, ServletException {
    final String serviceName = rreq.getNamedToken("serviceName");
    final String taskName = rreq.getNamedToken("taskName");
    final String jobId = rreq.getNamedToken("jobId");
    final String baseUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
    final String paramName = rreq.getNamedToken("gpResultParamName");
    JSONObject task = null;
    
    // Task lookup only happens when the URL names a task; an unknown task name fails the request
    // here, before any result is fetched, and a missing name leaves task null.
    if (!RUtil.isEmptyString(taskName)) {
      final GPServiceClient client = new GPServiceClient(serviceName, baseUrl);
      task = client.getTask(taskName);
      rreq.throwInvalidUrlHE(task == null);
      rreq.set("taskInfo", task);
    }
    
    // The gpResultParamName token picks the single-parameter path; without it the whole results
    // list for the job is returned.
    if (!RUtil.isEmptyString(paramName)) {
      gpresult(rreq, serviceName, taskName, jobId, paramName, task);
    } else {
      gpresults(rreq, serviceName, taskName, jobId, task);
    }
  }

  private void gpresult(final RRequest rreq, String serviceName, final String taskName, final String jobId, final String paramName, final JSONObject task) throws IOException, ServletException {
    final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/gpserver/gpresult.jsp"), "Result Parameter: " + paramName + " (" + taskName + ")");
    final String baseUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
    final GPServiceClient client = new GPServiceClient(serviceName, baseUrl);
    
    final JSONObject serviceInfo = client.gpServiceResource();
    final String resultMapServerName = serviceInfo.optString("resultMapServerName", null);
    final String returnType = rreq.param("returnType");

    // The map path is taken only below a task, when the service has a result map server and returnType does not
    // match "data" in any case. When returnType is absent, the map path is taken.
    if (task != null && !RUtil.isEmptyString(resultMapServerName) && !"data".matches("(?i)"+returnType)) {
      // Each task parameter's name is used as a case-insensitive pattern against paramName, and
      // only output-direction parameters qualify. For example, paramName "Output_Features" matches
      // a parameter named "output_features".
      final JSONArray taskParams = task.optJSONArray("parameters");
      for (int ii=0; ii < taskParams.length(); ii++) {
        final JSONObject taskParam = taskParams.getJSONObject(ii);
        final String name = taskParam.optString("name");
        final String direction = taskParam.optString("direction");
        if (paramName.matches("(?i)"+name) && "esriGPParameterDirectionOutput".matches("(?i)"+direction)) {
          final String dataType = taskParam.optString("dataType", "");
          rreq.set("gpParamName", paramName);
          rreq.set("gpDataType", dataType);
          final String displayName = taskParam.optString("displayName", "");
          // Only feature-set and raster layer outputs are drawn by the result map server; other
          // data types leave the loop and fall through to the plain result fetch below.
          if (dataType.matches("(?i)(GPFeatureRecordSetLayer|GPRasterDataLayer)")) {
            // find matching job layer id
            final MapServiceClient msclient = new MapServiceClient(serviceName);
            // Reads the job from the map service of the same name and looks for the layer whose
            // name equals the parameter's displayName. If none matches, gpResultLayerId stays
            // unset and the export still proceeds.
            final AGSResponse jobResponse = msclient.handleRequest("jobs/"+jobId, "", new JSONObject(), ClientAppUtil.createAGSInput(rreq, null, false));
            final JSONObject job = jobResponse == null ? null : jobResponse.toResponseJson();
            if (job != null) {
              final JSONArray layers = job.optJSONArray("layers");
              if (!ClientUtil.isEmptyJSONArray(layers)) {
                for (int jj=0; jj < layers.length(); jj++) {
                  final JSONObject layer = layers.getJSONObject(jj);
                  if (displayName.equalsIgnoreCase(layer.optString("name"))) {
                    rreq.set("gpResultLayerId", layer.optLong("id"));
                    break;
                  }
                }
              }
            }
            
            // Rewriting the tokens makes MapServerHandler treat this request as an export
            // operation, and the return keeps the template below from writing a second response.
            rreq.setNamedToken("serviceType", "MapServer");
            rreq.setNamedToken(RRequest.OPERATION_TOKEN, "export");
            new MapServerHandler().service(rreq);
            return;
          }
        }
      }
    }
    
    // Reached when the map path is not taken or no output parameter matched; KMZ is offered here
    // but not for the full results list.
    final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.GEOJSON, RFormat.PBF);
    cfg.emptyQueryStringAllowed(true);
    cfg.kmzFileName("result.kmz");
    cfg.executionErrorMessage("Error getting result parameter");
    
    new OperationTemplate(cfg) {
      @Override
      protected AGSResponse doOperation(final JSONObject params) {
        return client.handleRequest("/jobs/"+jobId+"/results/"+paramName, "", params, ClientAppUtil.createAGSInput(rreq));
      }
      @Override
      protected Map<String, Object> requestAttributes(final AGSResponse response) {
        // A single result parameter is parsed as a JSON object, whereas gpresults parses an array.
        return RUtil.toMap("gpServiceClient", client, "gpResult", response.toResponseJson());
      }
    }.execute();
  }

  private void gpresults(final RRequest rreq, String serviceName, final String taskName, final String jobId, final JSONObject task) throws IOException, ServletException {
    final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/gpserver/gpresult.jsp"), "Result Parameters:");
    final String baseUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
    final GPServiceClient client = new GPServiceClient(serviceName, baseUrl);
    final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.GEOJSON);
    cfg.emptyQueryStringAllowed(true);
    cfg.executionErrorMessage("Error getting result parameters");
    
    new OperationTemplate(cfg) {
      @Override
      protected AGSResponse doOperation(final JSONObject params) {
        // Unlike gpresult, the path ends at "results" with no parameter name, so the server
        // returns every result parameter of the job.
        return client.handleRequest("/jobs/"+jobId+"/results", "", params, ClientAppUtil.createAGSInput(rreq));
      }
      @Override
      protected Map<String, Object> requestAttributes(final AGSResponse response) {
        return RUtil.toMap("gpServiceClient", client, "gpResult", response.toResponseJSONArray());
      }
    }.execute();
  }
}
