/*
 * Handles a geoprocessing task URL and the operations beneath it. service resolves the task from
 * the URL, stores it as "taskInfo", then dispatches on the operation token to execute, submitJob
 * or metadata, falling back to gptask for the task description. execute and submitJob trim
 * whitespace from GPString parameter values before forwarding them to the server, and submitJob
 * redirects HTML clients to the new job's page. gptaskMetadata fetches the task's metadata XML and
 * always runs it through a "filter" transform. It can then convert it to a requested format and,
 * optionally, an output rendering.
 */
package com.esri.client.app.gpserver;

import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.ClientFactory;
import com.esri.client.app.metadata.MetadataTransformer;
import com.esri.client.app.metadata.MetadataTransformerConfig;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.gpserver.GPServiceClient;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

public class GPTaskHandler implements RHandler {

  /**
   * Built once at class load from the "metadata-transform-mappings" client property and shared by
   * every request that reaches gptaskMetadata.
   */
  static MetadataTransformerConfig metadataTransformConfig = new MetadataTransformerConfig(ClientFactory.getClientProperties().getProperty("metadata-transform-mappings"));
  
  static MetadataTransformer metadataTransformer = new MetadataTransformer(metadataTransformConfig);
  
  public GPTaskHandler() {
  }

  public void service(final RRequest rreq) throws IOException, ServletException {
    final String serviceName = rreq.getNamedToken("serviceName");
    final String taskName = rreq.getNamedToken("taskName");
    final String baseUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
    JSONObject task = null;
    
    if (!RUtil.isEmptyString(taskName)) {
      final GPServiceClient client = new GPServiceClient(serviceName, baseUrl);
      task = client.getTask(taskName);
      rreq.throwInvalidUrlHE(task == null);
      rreq.set("taskInfo", task);
    }
    
    // Any operation other than the three named ones, including none at all, shows the task
    // description.
    if (rreq.isOperation("execute")) {
      execute(rreq, serviceName, taskName, task);
    } else if (rreq.isOperation("submitJob")) {
      submitJob(rreq, serviceName, taskName, task);
    } else if (rreq.isOperation("metadata")) {
      gptaskMetadata(rreq, serviceName, taskName, task);
    } else {
      gptask(rreq, serviceName, taskName, task);
    }
  }
  
  private void submitJob(final RRequest rreq, String serviceName, final String taskName, final JSONObject task) throws IOException, ServletException {
    final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/gpserver/gpsubmit.jsp"), "Submit Job (" + taskName + ")");
    final String baseUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
    final GPServiceClient client = new GPServiceClient(serviceName, baseUrl);
    final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.GEOJSON);
    cfg.paramsErrorMessage("Unable to perform submit job operation");
    cfg.executionErrorMessage("Error performing submit job operation");
    
    new OperationTemplate(cfg) {
      @Override
      protected AGSResponse doOperation(final JSONObject params) {
        // Values of GPString parameters already present in params are re-read from the raw request
        // and replaced trimmed. For example, " Roads " is sent as "Roads". Parameters absent from
        // the request are not added.
        if (task != null && task.has("parameters")) {
          final JSONArray parameters = task.optJSONArray("parameters");
          
          if (parameters != null && parameters.length() > 0) {
            for (int index=0; index < parameters.length(); index++) {
              final JSONObject parameterObj = parameters.optJSONObject(index);
              if (parameterObj != null) {
                final String parameterName = parameterObj.optString("name");
                final String parameterType = parameterObj.optString("dataType");
                if (parameterName != null && parameterType != null && parameterType.equalsIgnoreCase("GPString")) {
                  // Don't handle arrays of strings for now.
                  if (params.has(parameterName)) {
                    String value = rreq.param(parameterName);
                    if (value != null) {
                      params.put(parameterName, value.trim());
                    }
                  }
                }
              }
            }
          }
        }
        // submitJob returns a job description rather than results; for KMZ, the job resource is
        // fetched again with the same params, and response becomes null if no job id came back.
        AGSResponse response = client.handleRequest("tasks/"+taskName, "submitJob", params, ClientAppUtil.createAGSInput(rreq));
        // Handle KMZ format here
        if (rreq.getFormat() == RFormat.KMZ) {
          final JSONObject job = response.toResponseJson();
          final String jobId = job.getString("jobId");
          response = null;
          
          // Use job id to get request KMZ
          if (!RUtil.isEmptyString(jobId)) {
            response = client.handleRequest("/jobs/"+jobId, "", params, ClientAppUtil.createAGSInput(rreq));
          }
        }
        return response;
      }
      @Override
      protected Map<String, Object> requestAttributes(final AGSResponse response) {
        // No extra attributes are needed because HTML output is handled by the redirect below, not
        // by the view.
        return null;
      }
      @Override
      protected void handleHtmlResponse(final AGSResponse response) throws ServletException, IOException {
        // HTML clients are sent to the job's page built from the returned jobId instead of
        // rendering gpsubmit.jsp.
        final JSONObject job = response.toResponseJson();
        final String jobId = job.getString("jobId");
        rreq.redirect(ClientUrlUtil.job(rreq, jobId));
      }
    }.execute();
  }
  
  private void execute(final RRequest rreq, String serviceName, final String taskName, final JSONObject task) throws IOException, ServletException {
    final RView view = RView.newInstance(ClientAppUtil.clientFilePath("/gpserver/gpexecute.jsp"), "Execute Task (" + taskName + ")");
    final String baseUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
    final GPServiceClient client = new GPServiceClient(serviceName, baseUrl);
    final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.GEOJSON);
    cfg.paramsErrorMessage("Unable to perform execute operation");
    cfg.executionErrorMessage("Error performing execute operation");
    
    new OperationTemplate(cfg) {
      @Override
      protected AGSResponse doOperation(final JSONObject params) {
        // The same GPString trimming as in submitJob, applied before the synchronous execute call.
        if (task != null && task.has("parameters")) {
          final JSONArray parameters = task.optJSONArray("parameters");
          
          if (parameters != null && parameters.length() > 0) {
            for (int index=0; index < parameters.length(); index++) {
              final JSONObject parameterObj = parameters.optJSONObject(index);
              if (parameterObj != null) {
                final String parameterName = parameterObj.optString("name");
                final String parameterType = parameterObj.optString("dataType");
                if (parameterName != null && parameterType != null && parameterType.equalsIgnoreCase("GPString")) {
                  // Don't handle arrays of strings for now.
                  if (params.has(parameterName)) {
                    String value = rreq.param(parameterName);
                    if (value != null) {
                      params.put(parameterName, value.trim());
                    }
                  }
                }
              }
            }
          }
        }
        return client.handleRequest("tasks/"+taskName, "execute", params, ClientAppUtil.createAGSInput(rreq));
      }
      @Override
      protected Map<String, Object> requestAttributes(final AGSResponse response) {
        return RUtil.toMap("gpServiceClient", client, "executeResponse", response.toResponseJson());
      }
    }.execute();
  }
  
  
  /**
   * Serves the task object already fetched by service; it carries the service-level ETag, so task
   * pages revalidate together with the service.
   */
  private void gptask(final RRequest rreq, String serviceName, final String taskName, final JSONObject task) throws IOException, ServletException {
    final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/gpserver/gptask.jsp"), "Task: " +taskName);
    final String baseUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
    final GPServiceClient client = new GPServiceClient(serviceName, baseUrl);
    final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.etag(client.getServiceETag());
    
    new StaticResourceTemplate(cfg) {
      @Override
      protected Map<String, Object> requestAttributes(final JSONObject response) {
        return RUtil.toMap("gpServiceClient", client, "taskInfo", response);
      }
      @Override
      protected JSONObject doResource() {
        return task;
      }
    }.execute();
  }
  
  private void gptaskMetadata(final RRequest rreq, String serviceName, final String taskName, final JSONObject task) throws IOException, ServletException {
    final String baseUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
    final GPServiceClient client = new GPServiceClient(serviceName, baseUrl);
    // The metadata request is made outside the try block, so an exception thrown while fetching it
    // is not turned into the invalid-format error below.
    final AGSResponse agsResponse = client.handleRequest("tasks/"+taskName+"/metadata", "", null, ClientAppUtil.createAGSInput(rreq));
    try {
      String format = rreq.param("format");
      String output = rreq.param("output");
      // When output is empty, an f parameter containing "html" (e.g. "html" or "xhtml") selects
      // HTML output.
      if(RUtil.isEmptyString(output)){
        String fParam = rreq.param("f");
        if(fParam != null && fParam.matches("(?i).*html.*")){
          output = "html"; // fall back to the f param when output is not set
        }
      }
      String mimeType = "text/xml;charset=UTF-8";
      byte[] bytes = agsResponse.getResponse();
      // An empty metadata response ends the request as not found.
      if (bytes == null) {
        RUtil.logger().log(Level.WARNING, "Error in getting Metadata for the task " +  taskName);
        rreq.throwNotFoundHE(true);
      }
      // The "filter" transform always runs first, so every response, even with no format given, is
      // filtered XML.
      String xmlout = metadataTransformer.transformDocToXML(new ByteArrayInputStream(bytes), "filter", null);
      if(xmlout == null){
        RUtil.logger().log(Level.WARNING, "Error in filtering Metadata for the task " +  taskName);
        rreq.throwInvalidFormatHE("Error transforming metadata for the task");
      }
      bytes = xmlout.getBytes("UTF-8");
      if (!RUtil.isEmptyString(format)) {
        // The format "default" is swapped for the portal account's default format only under
        // portal-token authentication; otherwise "default" is passed to the transformer as given.
        if (format.equalsIgnoreCase("default") && SecurityFactory.getSecurityConfig().getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) {
          format = ClientAppUtil.getPortalAccountDefaultMetadataFormat(rreq);
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        // Without an output, one transform yields XML in the requested format. With an output, the
        // XML is first converted to the format, then that result is transformed again with the
        // output, and the MIME type switches to HTML.
        if(RUtil.isEmptyString(output)){
          xmlout = metadataTransformer.transformDocToXML(bis, format, null);
        } else {
          // if output is set, then get the proper format first
          xmlout = metadataTransformer.transformDocToXML(bis, format, null);
          if(RUtil.isEmptyString(xmlout)){
            RUtil.logger().log(Level.WARNING, "Error transforming metadata for the task " +  taskName + " for format " + format);
            rreq.throwInvalidFormatHE("Error transforming metadata for the task");
          }
          xmlout = metadataTransformer.transformDocToXML(new ByteArrayInputStream(xmlout.getBytes("UTF-8")), format, output);
          mimeType = "text/html;charset=UTF-8";
        }
        if(xmlout == null){
          RUtil.logger().log(Level.WARNING, "Error in transforming Metadata for the task " +  taskName + " for format " + format + " and output " + output);
          rreq.throwInvalidFormatHE("Error transforming metadata for the task");
        }
        bytes = xmlout.getBytes("UTF-8");
      }
      rreq.writeByteArrayResponse(bytes, RUtil.toMap("Content-Type", mimeType));
    } catch(HttpException e) {
      throw e;
    } catch(Exception e) {
      RUtil.logger().log(Level.WARNING, "Error in transforming Metadata for the task " +  taskName, e);
      rreq.throwInvalidFormatHE("Error transforming metadata for the task");
    }  
  }
}
