// Stand-in for the client library's geoprocessing service client and the GIS server's
// geoprocessing engine: a GPServer of the site folder, its tasks stored as resources
// "tasks/<name>" and their metadata as properties.taskMetadata.<name>. execute runs a task at once;
// submitJob runs it too and keeps the job in memory (id, status, the inputs received); answers come
// in the format asked for, as the engine's other operations do. An output parameter takes the value
// of the first input of its data type (else its default); the "Export Cache" task instead writes a
// small package file into the exported service's outputDir at the temp_output_path it receives (an
// estimate writes nothing).
package com.esri.client.gpserver;

import com.esri.client.AGSResponse;
import com.esri.client.Engine;
import com.esri.client.ServiceClient;
import com.esri.client.ags.AGSInput;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GPServiceClient extends ServiceClient {
  private static final Pattern JOB_PATH = Pattern.compile("(?:tasks/([^/]+)/)?jobs/([^/]+)(?:/(results|inputs)(?:/([^/]+))?)?");
  private static final Pattern TASK_PATH = Pattern.compile("tasks/([^/]+)(/metadata)?");
  private static final Map<String, Job> JOBS = new ConcurrentHashMap<String, Job>();
  private final String baseUrl;

  public GPServiceClient(String serviceName, String baseUrl) {
    super(serviceName, "GPServer");
    this.baseUrl = baseUrl;
  }

  public JSONObject gpServiceResource() {
    return resource();
  }

  /** The task's resource; null when the service has no such task. */
  public JSONObject getTask(String taskName) {
    return getResource("tasks/" + taskName);
  }

  /** The service resource with its configuration under "config". */
  public JSONObject getAggregatedResource() {
    return resource().put("config", getServiceConfig());
  }

  /** The number of jobs of the service that have not run yet. */
  public static long countOutstandingJobs(String serviceName) {
    return JOBS.values().stream().filter(j -> j.service.equalsIgnoreCase(serviceName) && j.status.equals("esriJobSubmitted")).count();
  }

  @Override
  public AGSResponse handleRequest(String resourcePath, String operation, JSONObject params, AGSInput input) {
    String path = resourcePath == null ? "" : resourcePath.replaceAll("^/+|/+$", "");
    String op = operation == null ? "" : operation;
    Matcher job = JOB_PATH.matcher(path);
    Matcher task = TASK_PATH.matcher(path);
    if (job.matches() && (op.isEmpty() || op.equals("cancel") && job.group(3) == null)) {
      Object answer = job(job.group(1), job.group(2), job.group(3), job.group(4));
      // An error answer stays JSON, so the handler turns it into its HTTP error.
      return Engine.format(path, answer, answer instanceof JSONObject && ((JSONObject) answer).has("error") ? null : input);
    }
    if (task.matches() && task.group(2) != null && op.isEmpty()) {
      String metadata = properties().optJSONObject("taskMetadata", new JSONObject()).optString(task.group(1), null);
      return AGSResponse.newInstance(metadata == null ? null : metadata.getBytes(StandardCharsets.UTF_8), "{\"Content-Type\":\"text/xml\"}");
    }
    if (task.matches() && (op.equals("execute") || op.equals("submitJob"))) {
      JSONObject definition = getTask(task.group(1));
      if (definition == null) {
        return AGSResponse.json(Engine.error(404, "Task " + task.group(1) + " not found"));
      }
      Job j = new Job(serviceName, definition, params == null ? new JSONObject() : params, input == null ? baseUrl : input.getRequestContextUrl());
      j.run();
      if (op.equals("submitJob")) {
        JOBS.put(j.id, j);
        // For KMZ the handler reads the job id as JSON, then asks for the job itself as KMZ.
        boolean kmz = input != null && "kmz".equals(input.getFormat());
        return Engine.format(op, new JSONObject().put("jobId", j.id).put("jobStatus", j.status), kmz ? null : input);
      }
      return j.status.equals("esriJobSucceeded") ? Engine.format(op, new JSONObject().put("results", j.results).put("messages", j.messages), input)
          : AGSResponse.json(Engine.error(400, j.messages.getJSONObject(j.messages.length() - 1).getString("description")));
    }
    return super.handleRequest(resourcePath, operation, params, input);
  }

  /** A job's status (cancel's answer too: the job has run), results or inputs (all, or the named one). */
  private Object job(String taskName, String id, String part, String name) {
    Job j = JOBS.get(id);
    if (j == null || !j.service.equalsIgnoreCase(serviceName) || taskName != null && !taskName.equals(j.task.getString("name"))) {
      return Engine.error(404, "Job " + id + " not found");
    }
    synchronized (j) {
      if (part == null) {
        return j.status();
      }
      if (part.equals("results") && !j.status.equals("esriJobSucceeded")) {
        return Engine.error(400, "Job " + id + " has no results: " + j.status);
      }
      JSONArray values = part.equals("results") ? j.results : j.inputs;
      for (int i = 0; i < values.length(); i++) {
        if (values.getJSONObject(i).getString("paramName").equals(name)) {
          return values.getJSONObject(i);
        }
      }
      return name == null ? values : Engine.error(404, "Parameter " + name + " not found");
    }
  }

  private static final class Job {
    final String id = "j" + UUID.randomUUID().toString().replace("-", "");
    final String service;
    final JSONObject task;
    final String baseUrl;
    final JSONArray inputs = new JSONArray();
    final JSONArray results = new JSONArray();
    final JSONArray messages = new JSONArray();
    String status = "esriJobSubmitted";

    Job(String service, JSONObject task, JSONObject params, String baseUrl) {
      this.service = service;
      this.task = task;
      this.baseUrl = baseUrl;
      for (JSONObject p : parameters("esriGPParameterDirectionInput")) {
        Object value = params.opt(p.getString("name"));
        if (value instanceof String && ((String) value).trim().matches("(?s)[\\[{].*")) {
          value = ((String) value).trim().startsWith("[") ? new JSONArray((String) value) : new JSONObject((String) value);
        }
        inputs.put(result(p, value != null ? value : p.opt("defaultValue")));
      }
      message("Submitted.");
    }

    JSONObject[] parameters(String direction) {
      JSONArray all = task.optJSONArray("parameters", new JSONArray());
      return java.util.stream.IntStream.range(0, all.length()).mapToObj(all::getJSONObject)
          .filter(p -> direction.equals(p.optString("direction"))).toArray(JSONObject[]::new);
    }

    static JSONObject result(JSONObject parameter, Object value) {
      return new JSONObject().put("paramName", parameter.getString("name")).put("dataType", parameter.optString("dataType"))
          .put("value", value == null ? JSONObject.NULL : value);
    }

    void message(String description) {
      messages.put(new JSONObject().put("type", "esriJobMessageTypeInformative").put("description", description));
    }

    /** Runs the job if it has not run yet: computes its results, or fails with the reason. */
    synchronized void run() {
      if (!status.equals("esriJobSubmitted")) {
        return;
      }
      try {
        JSONObject[] in = parameters("esriGPParameterDirectionInput");
        for (int i = 0; i < in.length; i++) {
          if ("esriGPParameterTypeRequired".equals(in[i].optString("parameterType")) && input(in[i].getString("name")).isEmpty()) {
            throw new IllegalArgumentException("Parameter " + in[i].getString("name") + " is required");
          }
        }
        for (JSONObject p : parameters("esriGPParameterDirectionOutput")) {
          results.put(result(p, task.getString("name").equals("Export Cache") ? exportCache(p.getString("name")) : sameType(p)));
        }
        status = "esriJobSucceeded";
        message("Succeeded.");
      } catch (RuntimeException | IOException e) {
        results.clear();
        status = "esriJobFailed";
        message("Failed: " + e.getMessage());
      }
    }

    Object sameType(JSONObject output) {
      for (int i = 0; i < inputs.length(); i++) {
        if (inputs.getJSONObject(i).getString("dataType").equals(output.optString("dataType"))) {
          return inputs.getJSONObject(i).get("value");
        }
      }
      return output.opt("defaultValue");
    }

    String input(String name) {
      for (int i = 0; i < inputs.length(); i++) {
        if (inputs.getJSONObject(i).getString("paramName").equals(name)) {
          return inputs.getJSONObject(i).isNull("value") ? "" : inputs.getJSONObject(i).get("value").toString();
        }
      }
      return "";
    }

    /**
     * Export Cache: out_estimate is the size of the package the export writes; out_service_url the
     * URL of the package written at outputDir/service_type/temp_output_path (a cache that is not a
     * package, or a package without that path, goes to a folder named by the job id).
     */
    Object exportCache(String output) throws IOException {
      String[] service = input("service_url").split(":");
      JSONObject options = new JSONObject(input("export_options").isEmpty() ? "{}" : input("export_options"));
      if (!Boolean.parseBoolean(input("export_tiles_allowed"))) {
        throw new IllegalArgumentException("Export tiles is not allowed on " + service[0]);
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
        zip.putNextEntry(new ZipEntry("export.json"));
        zip.write(new JSONObject().put("inputs", inputs).toString().getBytes(StandardCharsets.UTF_8));
      }
      boolean estimate = "EstimateExportTilesSize".equals(options.optString("requestType"));
      if (estimate || !output.equals("out_service_url")) {
        return estimate && output.equals("out_estimate") ? bytes.size() : JSONObject.NULL;
      }
      String outputDir = new ServiceClient(service[0], service[1]).getServiceConfig().optString("outputDir");
      boolean vector = service[1].equalsIgnoreCase("VectorTileServer");
      boolean pack = vector || Boolean.parseBoolean(input("tile_package"));
      String folder = service[0] + "_" + service[1] + "/" + (pack && !input("temp_output_path").isEmpty() ? input("temp_output_path") : id);
      String file = new File(service[0]).getName() + (vector ? ".vtpk" : pack ? ".tpkx" : ".zip");
      File dir = new File(outputDir + "/" + folder);
      if (outputDir.isEmpty() || !dir.mkdirs() && !dir.isDirectory()) {
        throw new IOException("No output directory for " + service[0]);
      }
      Files.write(new File(dir, file).toPath(), bytes.toByteArray());
      return baseUrl + "/rest/directories/" + new File(outputDir).getName() + "/" + folder + "/" + file;
    }

    JSONObject status() {
      return new JSONObject().put("jobId", id).put("jobStatus", status).put("messages", messages)
          .put("inputs", urls(inputs, "inputs/")).put("results", urls(results, "results/"));
    }

    static JSONObject urls(JSONArray parameters, String prefix) {
      JSONObject urls = new JSONObject();
      for (int i = 0; i < parameters.length(); i++) {
        String name = parameters.getJSONObject(i).getString("paramName");
        urls.put(name, new JSONObject().put("paramUrl", prefix + name));
      }
      return urls;
    }
  }
}
