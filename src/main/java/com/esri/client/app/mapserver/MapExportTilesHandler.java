/*
 * Serves the export-tiles and estimate-tiles endpoints of a map, image or vector tile service by
 * forwarding each operation to a caching geoprocessing task and reshaping its requests and
 * replies. service() picks the operation from the request and calls one of six private methods,
 * each of which builds a GPServiceClient and runs an OperationTemplate whose doOperation talks to
 * the task. Job ids sent back to callers carry the EXPORT_JOBID_KEY suffix, which service() strips
 * on the way back in. For non-KMZ requests, submitJob hashes the job parameters into a folder
 * name; when that folder under the service's output directory already holds a package file, it
 * answers with a synthetic job whose id ends in EXPORT_CACHE_KEY. Status and results then answer
 * such ids from the file system instead of the task.
 */
package com.esri.client.app.mapserver;

import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.client.AGSResponse;
import com.esri.client.VectorTileServer.VectorTileServiceClient;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.gpserver.GPServiceClient;
import com.esri.client.imageserver.ImageServiceClient;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.regex.Pattern;

public class MapExportTilesHandler implements RHandler {
	/**
	 * Geoprocessing service and task that every operation targets; the constructor switches only
	 * the service name for vector tiles, while the task name is the same in both cases.
	 */
	String gpServiceName = "System/CachingControllers";
	String gpServiceTaskName = "Export Cache";
	/**
	 * Input parameters the handler fills in itself; matches() requires the whole name to match,
	 * case-insensitively, so "THREAD_COUNT" is hidden but "thread_count_x" is not.
	 */
	private static final Pattern excludedTaskParameters = Pattern
			.compile("(?i)(thread_count|export_options|service_url|copy_data_from_server|temp_output_path|target_cache|replace_existing_tiles)");
	/**
	 * Chooses between estimating the export size and exporting; it drives the task-name token, the
	 * display name, the compression options and the requestType in export_options.
	 */
	private final boolean estimateOnly;

	/**
	 * Appended to every job id handed to callers and removed again in service(), so a job id "abc"
	 * goes out as "abc_et" and comes back in as "abc".
	 */
	public static final String EXPORT_JOBID_KEY = "_et";

	/**
	 * Ends the folder name built in submitJob and marks a job id as cache-based, so status and
	 * results answer it from disk instead of asking the task.
	 */
	public static final String EXPORT_CACHE_KEY = "_ch";

	/**
	 * Used only in submitJob, to count outstanding jobs against the task's configured limit.
	 */
	public AdminClient adminClient = null;
	
	/**
	 * Package file names that count as a finished export in checkExportCacheFileExists; whole
	 * name, any case, e.g. "tiles.TPKX" matches.
	 */
	private static Pattern exportFilePattern = Pattern.compile(".*\\.(tpkx|tpk|vtpk)$", Pattern.CASE_INSENSITIVE);

	/**
	 * A failure to create the AdminClient aborts construction with an unchecked exception, so a
	 * handler never exists without one.
	 */
	public MapExportTilesHandler(boolean estimate, boolean isVectorTiles) {
		if (isVectorTiles) {
			gpServiceName = "System/CachingTools";
			gpServiceTaskName = "Export Cache";
		}
		estimateOnly = estimate;
		try {
			adminClient = new AdminClient();
		} catch (AdminClientException e) {
			throw new RuntimeException("Failed to initialize the Admin Client object.");
		}

	}

	/**
	 * Reads serviceName, serviceType and jobId from named tokens and dispatches on the operation;
	 * any unrecognised operation falls through to submitJob.
	 */
	public void service(RRequest rreq) throws IOException, ServletException {
		String serviceName = rreq.getNamedToken("serviceName");
		String serviceType = rreq.getNamedToken("serviceType");
		String jobId = rreq.getNamedToken("jobId");

		// replace removes every occurrence of "_et", not only a trailing one; a cache id
		// "_ags42_ch_et" becomes "_ags42_ch", which the status and results branches recognise by
		// its "_ch" ending.
		if (jobId != null) {
			jobId = jobId.replace(EXPORT_JOBID_KEY, "");
		}

		// set the task name for export
		if (estimateOnly) {
			// The token is read later for view titles in cancel and jobInputs; exportStatus and
			// the HTML redirect in submitJob clear it again.
			rreq.setNamedToken("taskName", "estimateExportTilesSize");
		} else {
			rreq.setNamedToken("taskName", "exportTiles");
		}

		// support all operations on the endpoint
		if (rreq.isOperation("status")) {
			exportStatus(rreq, serviceName, serviceType, jobId);
		} else if (rreq.isOperation("cancel")) {
			cancel(rreq, serviceName, serviceType, jobId);
		} else if (rreq.isOperation("packages")) {
			exportPackages(rreq, serviceName, serviceType, jobId);
		} else if (rreq.isOperation("submitJob")) {
			submitJob(rreq, serviceName, serviceType);
		} else if (rreq.isOperation("results")) {
			// results and inputs each take the parameter name from their own token, which then
			// becomes the last path segment of the job resource.
			String paramName = rreq.getNamedToken("gpResultParamName");
			jobResults(rreq, serviceName, serviceType, jobId, paramName);
		} else if (rreq.isOperation("inputs")) {
			String paramName = rreq.getNamedToken("gpInputParamName");
			jobInputs(rreq, serviceName, serviceType, jobId, paramName);
		} else {
			// default the request to submitJob
			submitJob(rreq, serviceName, serviceType);
		}

	}

	/**
	 * @param rreq
	 * @param serviceName
	 * @param serviceType
	 * @param jobId
	 * @exclude
	 */
	private void cancel(final RRequest rreq, final String serviceName,
			final String serviceType, final String jobId) throws ServletException,
			IOException {
		// Cancels the job by calling the cancel operation on the job resource of the caching task;
		// the jobId has already had its suffix removed by service().
		RUtil.logger().finest("In exportTiles cancel");

		RView view = RView.newInstanceWithDefaultJsonUrl(
				ClientAppUtil.clientFilePath("/gpserver/gpjobcancel.jsp"),
				"Job Details: " + RUtil.encodeHtml(jobId) + " (" + RUtil.encodeHtml(rreq.getNamedToken("taskName")) + ")");

		String requestContextUrl = RUtil.absoluteBaseUrl(rreq)
				+ ClientUrlUtil.baseContextUrl(rreq);
		// The client targets the geoprocessing service chosen in the constructor, not the service
		// named in the request path.
		final GPServiceClient client = new GPServiceClient(gpServiceName,
				requestContextUrl);

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.emptyQueryStringAllowed(true);
		cfg.executionErrorMessage("Error canceling job");
		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return client.handleRequest("tasks/" + gpServiceTaskName
						+ "/jobs/" + jobId, "cancel", params,
						ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// The cancel reply is exposed to the view as jobCancelResponse.
				return RUtil.toMap("jobCancelResponse",
						response.toResponseJson());
			}
		}.execute();
	}

	/**
	 * @param rreq
	 * @param serviceName
	 * @param serviceType
	 * @param jobId
	 * @param paramName
	 * @throws IOException
	 * @throws ServletException
	 * @exclude
	 */
	private void jobInputs(final RRequest rreq, final String serviceName,
			final String serviceType, final String jobId,
			final String paramName) throws IOException, ServletException {
		// Fetches one input parameter of a job from the caching task and renders it with the
		// generic geoprocessing input page.
		RUtil.logger().finest("In jobInput");

		RView view = RView.newInstanceWithDefaultJsonUrl(
				ClientAppUtil.clientFilePath("/gpserver/gpinput.jsp"),
				"Input Parameter: " + RUtil.encodeHtml(paramName) + " (" + RUtil.encodeHtml(rreq.getNamedToken("taskName")) + ")");

		String requestContextUrl = RUtil.absoluteBaseUrl(rreq)
				+ ClientUrlUtil.baseContextUrl(rreq);

		final GPServiceClient client = new GPServiceClient(gpServiceName,
				requestContextUrl);

		// The raw task description is stored so the view can describe the parameter; unlike
		// submitJob it is not filtered.
		JSONObject task = client.getTask(gpServiceTaskName);
		rreq.set("taskInfo", task);
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.emptyQueryStringAllowed(true);
		cfg.executionErrorMessage("Error getting input parameter");
		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return client.handleRequest("tasks/" + gpServiceTaskName
						+ "/jobs/" + jobId + "/inputs/" + paramName, "",
						params, ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// The client is handed to the view together with the parameter JSON.
				return RUtil.toMap("gpServiceClient", client, "gpInput",
						response.toResponseJson());
			}
		}.execute();
	}

	/**
	 * request to get the results of an asynchronous job parameter
	 * 
	 * @param rreq
	 * @param serviceName
	 * @param serviceType
	 * @param jobId
	 * @param paramName
	 * @throws IOException
	 * @throws ServletException
	 * @exclude
	 */
	private void jobResults(final RRequest rreq, final String serviceName,
			final String serviceType, final String jobId,
			final String paramName) throws IOException, ServletException {
		// Returns one result parameter of a job; cache-based ids get a locally built result that
		// points at the package folder, all others are forwarded to the task.
		RUtil.logger().finest("In jobResults");

		RView view = RView
				.newInstanceWithDefaultJsonUrl(
						ClientAppUtil.clientFilePath("/gpserver/gpresult.jsp"),
						"Result Parameter: " + RUtil.encodeHtml(paramName) + " (exportTiles)");

		String requestContextUrl = RUtil.absoluteBaseUrl(rreq)
				+ ClientUrlUtil.baseContextUrl(rreq);
		final GPServiceClient client = new GPServiceClient(gpServiceName,
				requestContextUrl);

		JSONObject task = client.getTask(gpServiceTaskName);
		rreq.set("taskInfo", task);

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.emptyQueryStringAllowed(true);
		cfg.executionErrorMessage("Error getting result parameter");
		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// A cache id has no job on the task, so the result URL is rebuilt from the
				// service's output directory.
				if (jobId != null && jobId.endsWith(EXPORT_CACHE_KEY)) {

					String outputDir = getOutputDirectory(serviceName,
							serviceType);
					// Finds the last path separator, trying the platform one first, then
					// backslash, then slash; e.g. "C:\srv\directories\arcgisoutput" on a slash
					// platform falls through to the backslash search and keeps "arcgisoutput".
					int idx = outputDir.lastIndexOf(File.separator);
					if (idx == -1) {
						idx = outputDir.lastIndexOf("\\");
						if (idx == -1) {
							idx = outputDir.lastIndexOf("/");
						}
					}

					if (idx != -1) {
						outputDir = outputDir.substring(idx + 1);
					} else {
						// An empty or separator-free output directory, including the empty string
						// optString gives for a missing key, falls back to this folder name.
						outputDir = "arcgisoutput";
					}
					// Mirrors the on-disk layout outputDir/serviceName_serviceType/jobId used by
					// the cache checks; e.g. service "Roads", type "MapServer", id "_ags42_ch"
					// gives .../directories/arcgisoutput/Roads_MapServer/_ags42_ch.
					String url = RUtil.absoluteBaseUrl(rreq) + RUtil.baseUrl(rreq) + "/directories/" + outputDir 
							+ "/" + serviceName + "_" + serviceType + "/" + jobId;
					JSONObject jsonObj = getGPJobResultsResponse(jobId, url);
					return AGSResponse.newInstance(jsonObj.toString()
							.getBytes(), null);
				} else {
					// Non-cache ids are forwarded to the task's results resource for the named
					// parameter.
					return client.handleRequest("tasks/" + gpServiceTaskName
							+ "/jobs/" + jobId + "/results/" + paramName, "",
							params, ClientAppUtil.createAGSInput(rreq));

				}
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("gpServiceClient", client, "gpResult",
						response.toResponseJson());
			}
		}.execute();

	}

	/**
	 * @param rreq
	 * @param serviceName
	 * @param serviceType
	 * @exclude
	 */
	private void submitJob(RRequest rreq, final String serviceName,
			final String serviceType) throws IOException, ServletException {
		// Renders the export form and submits the job; it first enforces the outstanding-job
		// limit, then builds task parameters, reuses an existing package when one matches, and
		// otherwise calls submitJob on the task.
		RUtil.logger().finest("In exportTiles");
		RView view = RView.newInstance(
				ClientAppUtil.clientFilePath("/mapserver/exporttiles/exportTiles.jsp"),
				getDisplayTaskName());

		String requestContextUrl = RUtil.absoluteBaseUrl(rreq)
				+ ClientUrlUtil.baseContextUrl(rreq);

		final GPServiceClient client = new GPServiceClient(gpServiceName,
				requestContextUrl);

		// Task description used both for the parameter check below and, filtered, for the view.
		JSONObject task = client.getTask(gpServiceTaskName);

		final JSONObject serviceConfig;	
		// The service's own resource supplies tileInfo, spatialReference, exportTilesAllowed and
		// mapExportTilesCount; the type match ignores case and anything other than the two named
		// types is treated as a map service.
		if ("ImageServer".equalsIgnoreCase(serviceType)) {
			ImageServiceClient isClient = new ImageServiceClient(serviceName);		
			serviceConfig = isClient.imageServiceResource();			
		} else if ("VectorTileServer".equalsIgnoreCase(serviceType)) {
			VectorTileServiceClient vsClient = new VectorTileServiceClient(serviceName);		
			serviceConfig = vsClient.vectorTileServiceResource();			
		} else {
			MapServiceClient mapClient = new MapServiceClient(serviceName);
			serviceConfig = mapClient.mapServiceResource();
		}
		
		// check the job queue if exceed the limit
		synchronized (this) {
			// Holding this handler's lock makes concurrent submits on the same instance read the
			// limit and count one after another.
			JSONObject gpServiceConfig = client.getAggregatedResource();
			// getJSONObject requires a "config" object; a missing maximumOutstandingJobs yields
			// -1.
			long maxOutstandingJobs = gpServiceConfig.getJSONObject("config").optLong("maximumOutstandingJobs", -1);
			RUtil.logger().fine("Maximum outstanding jobs: " + maxOutstandingJobs);		
			String jobsDir = gpServiceConfig.getJSONObject("config").optString("jobsDirectory");
			RUtil.logger().fine("Jobs directory: " + jobsDir);
			
			// The check runs only with a non-negative limit and a jobs directory; e.g. limit 5
			// with 5 outstanding jobs is rejected, limit -1 skips the check.
			if (maxOutstandingJobs >= 0 && jobsDir != null && jobsDir.length() > 0) {
				long currentOutstandingJobs = 0;
				try {
					currentOutstandingJobs = adminClient.getNumberOfOutstandingJobs(null,
							gpServiceName, jobsDir);
					RUtil.logger().fine("Number of outstanding jobs: " + currentOutstandingJobs);
					if (currentOutstandingJobs >= maxOutstandingJobs) {
						// The request is answered with a service-unavailable error and no job is
						// submitted.
						rreq.throwServiceUnavailableError(300, null);
						return;
					}
				} catch (AdminClientException e) {
					throw new ServletException(e.getMessage());
				}
			}
		}

		// Tiling scheme information
		final org.json.JSONObject tileInfo = serviceConfig
				.optJSONObject("tileInfo");
		// Default compression quality is 90 when the service has no tiling scheme or the scheme
		// lacks the key.
		if (tileInfo != null) {
			rreq.set("compressionQuality",
				tileInfo.optInt("compressionQuality", 90));
		} else {
			rreq.set("compressionQuality", 90);
		}

		// These attributes drive the export form: parameter list, hidden spatial-reference
		// options, export-by choices and compression options only for real exports.
		rreq.set("gpServiceClient", client);
		rreq.set("taskInfo", exposeOnlyUserAppropriateTaskInputParameters(task));
		rreq.set("hideSROptions", true);
		rreq.set("showExportByOptions", true);
		rreq.set("showCompressionOptions", !estimateOnly);
		rreq.set("displayName", getDisplayTaskName());
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to perform submit job operation for "
				+ gpServiceTaskName);
		cfg.executionErrorMessage("Error performing submit job operation for "
				+ gpServiceTaskName);
		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// The task identifies the source service as "name:type", e.g. "Roads:MapServer".
				params.put("service_url", serviceName + ":" + serviceType);
				// Export permission and the tile-count cap come from the service resource,
				// defaulting to false and 0.
				params.put("export_tiles_allowed",
						serviceConfig.optBoolean("exportTilesAllowed", false));
				params.put("max_export_tiles_count", serviceConfig.optInt(
						"mapExportTilesCount", 0));
				// These fixed values are set before the hash below, so they are part of every
				// cache key.
				params.put("thread_count", 1);
				params.put("copy_data_from_server", true);

				// The camel-case form field is copied to the task's name, with COMPACT as the
				// default storage format.
				if (params.has("storageFormatType")) {
					params.put("storage_format_type", params.get("storageFormatType"));
				} else {
					params.put("storage_format_type", "COMPACT");
				}

				if (params.has("tilePackage")) {
					params.put("tile_package", params.get("tilePackage"));
				}

				// Vector tile exports always produce a package, overriding any value the caller
				// sent.
				if ("VectorTileServer".equalsIgnoreCase(serviceType)) {
					params.put("tile_package", "true");
					params.put("tilePackage", "true");
				}

				if (params.has("exportExtent")) {
					// Line breaks in a pasted extent are turned into spaces first; a value without
					// commas is then passed on as it stands.
					String exportExtent = params.optString(
							"exportExtent").replace(System.getProperty("line.separator"), " ");
					String exportExtentString = exportExtent;
					// A brace marks a JSON extent object; otherwise the value is a comma list such
					// as "1,2,3,4".
					if (exportExtent.contains(",")) {
						if (exportExtent.contains("{")) {
							// its a JSON Extent object
							JSONObject extent = new JSONObject(
									exportExtent);
							// Yields "xmin ymin xmax ymax", or null when any corner is missing.
							exportExtentString = getJSONExtentAsString(extent);

							// reproject if needed
							if (serviceConfig.has("spatialReference")) {
								JSONObject spatialReference = serviceConfig
										.optJSONObject("spatialReference");
								if (spatialReference != null
										&& spatialReference.has("wkid")) {
									// When the service has a wkid the extent is reprojected into
									// it; a null reprojection keeps the unprojected string.
									int wkid = spatialReference.optInt("wkid");
									JSONObject newExtent = ClientAppUtil
											.reProject(rreq, extent, wkid);
									if (newExtent != null) {
										exportExtentString = getJSONExtentAsString(newExtent);
									}
								}
							}

						} else {
							// its extent in string format
							// format the extent input params with space
							StringBuilder spacedExtent = new StringBuilder();
							// "1,2,3,4" becomes "1 2 3 4 " and the trailing space is cut below,
							// giving "1 2 3 4".
							for (String value : exportExtent.split(",")) {
								spacedExtent.append(value);
								spacedExtent.append(" ");
							}
							exportExtentString = spacedExtent.substring(0,
									spacedExtent.length() - 1);
						}
					}
					params.put("export_extent", exportExtentString);
				}
				// Copies the caller's area of interest under the task's parameter name before the
				// polygon handling, which may replace both keys.
				if (params.has("areaOfInterest")) {
					// copy the area of interest to the task parameter name
					params.put("area_of_interest",
							params.get("areaOfInterest"));
				}

				// handle polygon parameter
				if (params.has("polygon")) {
					// Any failure, such as a polygon that is not a JSON object, leaves the raw
					// polygon value as areaOfInterest.
					try {
						// get the polygon json
						JSONObject polygonJson = params.getJSONObject("polygon");
						JSONObject spatialReference = null;
						if (serviceConfig.has("spatialReference")) {
							// try getting the spatial reference off the service
							// config
							spatialReference = serviceConfig
									.optJSONObject("spatialReference");
						}
						// get the json in featurerecordset format
						JSONObject featureRSJson = convertPolygonToFeatureRecordSet(
								polygonJson, spatialReference);
						// Both spellings are set so the task and the view see the same feature
						// set.
						params.put("areaOfInterest", featureRSJson);
						params.put("area_of_interest", featureRSJson);
					} catch (Exception e) {
						// when all else fails put the value anyways
						params.put("areaOfInterest",
								params.get("polygon"));
					}
				}

				// export_options carries the request mode, the estimate flag, the export-by choice
				// and recompression settings; recompression defaults to off with quality 90.
				JSONObject exportOptions = new JSONObject();
				if (estimateOnly) {
					exportOptions.put("requestType",
						"EstimateExportTilesSize");
				}
				exportOptions.put("requestMode", "REST");
				if (params.has("exportBy")) {
					exportOptions.put("exportBy", params.get("exportBy"));
				}
				exportOptions.put("recompress",
					params.optBoolean("optimizeTilesForSize", false));
				exportOptions.put("recompressQuality",
					params.optInt("compressionQuality", 90));

				params.put("export_options", exportOptions);

				// The key is the hash of all parameters so far, so identical requests give the
				// same name; e.g. hash -12345 gives "-12345_ch", then "_ags12345_ch" once the
				// minus sign is removed.
				String outputFilePath = params.toString().hashCode() + EXPORT_CACHE_KEY;
				outputFilePath = "_ags" + outputFilePath.replace("-", "");
				// temp_output_path is sent only when the matching folder is absent; an existing
				// folder is only inspected for a package file.
				boolean cacheDirExist = checkExportCacheDirectoryExists(serviceName, serviceType, outputFilePath);
				if (!cacheDirExist) {
					// set the temp output path 
					params.put("temp_output_path", outputFilePath);
				}				
				boolean cacheExist = checkExportCacheFileExists(serviceName, serviceType, outputFilePath);				
				// A folder without a package file gets one more look after two seconds before
				// falling back to a new submission.
				if (cacheDirExist && !cacheExist) {
					// wait for another attempt if cache has created a directory but not a file
					RUtil.sleepWithoutException(2000);
					cacheExist = checkExportCacheFileExists(serviceName, serviceType, outputFilePath);				
				}
				AGSResponse response = null;
				// A found package answers with a synthetic submitted job carrying the hash name as
				// its id; KMZ requests always go to the task.
				if (cacheExist && rreq.getFormat() != RFormat.KMZ) {
					JSONObject json = getGPSubmitJobResponse(outputFilePath);
					response = AGSResponse.newInstance(json.toString().getBytes(), null);
				} 
				if (response == null) {
					response = client.handleRequest("tasks/" + gpServiceTaskName, "submitJob", params, ClientAppUtil.createAGSInput(rreq));	
				}
				// For KMZ, the submit reply's jobId is used at once to fetch the job resource;
				// getString requires that reply to carry a jobId.
				if (rreq.getFormat() == RFormat.KMZ) {
					JSONObject job = response.toResponseJson();
					String jobId = job.getString("jobId");
					response = null;
					if (!RUtil.isEmptyString(jobId)) {
						response = client.handleRequest("tasks/" + gpServiceTaskName + "/jobs/" + jobId, "", params, ClientAppUtil.createAGSInput(rreq));
					}
				} 
				if (response != null) {					
					JSONObject jsonObj = response.toResponseJson();
					if (jsonObj != null) {
						String jobId = jsonObj.optString("jobId");
						if (!RUtil.isEmptyString(jobId)) {
							// The suffix is added to any non-empty id, including a cache id, so
							// "_ags42_ch" goes out as "_ags42_ch_et".
							jsonObj.put("jobId", jobId + EXPORT_JOBID_KEY);
						}
						try {
							// The rewritten JSON is re-encoded as UTF-8 and keeps the original
							// response properties when present.
							return AGSResponse.newInstance(jsonObj.toString().getBytes("UTF-8"),
								response.getResponseProperties() != null ? response.getResponseProperties().toString() : null);
						} catch (UnsupportedEncodingException e) {
							throw new RuntimeException(e);
						}
					}
				}
				return response;
			}

			// Wraps one polygon into a feature record set with a single OID field and one feature
			// with objectid 1, in the service's spatial reference or wkid 4326; a null polygon
			// gives an empty object.
			private JSONObject convertPolygonToFeatureRecordSet(
					JSONObject polygonJson, JSONObject spatialReference) {
				JSONObject featureRSJson = new JSONObject();
				if (polygonJson == null) {
					return featureRSJson;
				}
				featureRSJson.put("objectIdFieldName", "objectid");
				featureRSJson.put("geometryType", "esriGeometryPolygon");

				JSONObject sr = new JSONObject();
				if (spatialReference != null) {
					sr = spatialReference;
				} else {
					sr.put("wkid", 4326);
				}
				featureRSJson.put("spatialReference", sr);

				JSONArray fieldsJsonArray = new JSONArray();
				JSONObject fieldsJson = new JSONObject();
				fieldsJson.put("name", "objectid");
				fieldsJson.put("alias", "OBJECTID");
				fieldsJson.put("type", "esriFieldTypeOID");
				fieldsJsonArray.put(fieldsJson);
				featureRSJson.put("fields", fieldsJsonArray);

				JSONArray featuresJsonArray = new JSONArray();
				JSONObject featuresJson = new JSONObject();
				JSONObject attributesJson = new JSONObject();
				attributesJson.put("objectid", 1);
				featuresJson.put("attributes", attributesJson);
				featuresJson.put("geometry", polygonJson);
				featuresJsonArray.put(featuresJson);
				featureRSJson.put("features", featuresJsonArray);

				return featureRSJson;
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// The view gets the client, the filtered response JSON as taskInfo and the raw
				// response as exportTilesResponse.
				return RUtil
						.toMap("gpServiceClient",
							client,
							"taskInfo",
							exposeOnlyUserAppropriateTaskInputParameters(response
								.toResponseJson()), "exportTilesResponse",
							response.toResponseJson());
			}

			@Override
			protected void handleHtmlResponse(AGSResponse response)
					throws ServletException, IOException {
				// HTML submissions redirect to the job page; getString requires the response to
				// carry a jobId.
				JSONObject job = response.toResponseJson();
				String jobId = job.getString("jobId");
				// clear the task name before redirecting to the job page
				rreq.setNamedToken("taskName", "");
				rreq.redirect(ClientUrlUtil.job(rreq, jobId));
			}
		}.execute();
	}

	/**
	 * @param rreq
	 * @param serviceName
	 * @param serviceType
	 * @param jobId
	 * @exclude
	 */
	private void exportStatus(final RRequest rreq, final String serviceName,
			final String serviceType, final String jobId) throws IOException,
			ServletException {
		// Reports a job's status; cache ids are answered from the package folder, others are
		// forwarded to the task with the id suffix re-added.
		RUtil.logger().finest("In exportStatus");
		RView view = RView.newInstance(
				ClientAppUtil.clientFilePath("/gpserver/gpjob.jsp"),
				"Job Status " + RUtil.encodeHtml(jobId) + "(" + getDisplayTaskName() + ")");

		String requestContextUrl = RUtil.absoluteBaseUrl(rreq)
				+ ClientUrlUtil.baseContextUrl(rreq);
		final GPServiceClient client = new GPServiceClient(gpServiceName,
				requestContextUrl);
		JSONObject task = client.getTask(gpServiceTaskName);
		// The service and filtered task descriptions, and a task URL ending in /exportTiles, feed
		// the job page.
		rreq.set("serviceInfo", client.gpServiceResource());
		rreq.set("taskInfo", exposeOnlyUserAppropriateTaskInputParameters(task));
		rreq.set("taskUrl",
				ClientUrlUtil.service(rreq) + "/exportTiles");
		// clear the task name for the job page
		rreq.setNamedToken("taskName", "");

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.emptyQueryStringAllowed(true);
		cfg.paramsErrorMessage("Unable to get the status for job " + jobId
				+ " on " + gpServiceTaskName);
		cfg.executionErrorMessage("Error getting status for job " + jobId
				+ " on " + gpServiceTaskName);
		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// For a cache id the status is esriJobSucceeded when the folder holds a package
				// file and esriJobFailed otherwise.
				if (jobId != null && jobId.endsWith(EXPORT_CACHE_KEY)) {
					boolean cacheExist = checkExportCacheFileExists(serviceName, serviceType, jobId);
					JSONObject jsonObj = getGPJobStatusResponse(jobId, cacheExist);
					return AGSResponse.newInstance(jsonObj.toString().getBytes(), null);
				} else {
					// The task's job resource answers, and its jobId is suffixed so later calls
					// route back through service().
					AGSResponse response = client.handleRequest("tasks/" + gpServiceTaskName
							+ "/jobs/" + jobId, "", params, ClientAppUtil.createAGSInput(rreq));
					JSONObject jsonObj = response.toResponseJson();
					if (jsonObj != null) {
						String resJobId = jsonObj.optString("jobId");
						if (!RUtil.isEmptyString(resJobId)) {
							resJobId = resJobId + EXPORT_JOBID_KEY;
							jsonObj.put("jobId", resJobId);
						}
						try {
							return AGSResponse.newInstance(jsonObj.toString().getBytes("UTF-8"),
								response.getResponseProperties() != null ? response.getResponseProperties().toString(): null);
						} catch (UnsupportedEncodingException e) {
							throw new RuntimeException(e);
						}
					}
					return response;
				}
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("gpServiceClient", client, "jobInfo", response.toResponseJson());
			}
		}.execute();
	}

	/**
	 * @param rreq
	 * @param serviceName
	 * @param serviceType
	 * @param jobId
	 * @exclude
	 */
	private void exportPackages(final RRequest rreq, final String serviceName,
			final String serviceType, final String jobId) throws IOException,
			ServletException {
		// Forwards a request to the job resource with the source service and a REST export_options
		// object added.
		RUtil.logger().finest("In exportPackages");
		RView view = RView.newInstance(
				ClientAppUtil.clientFilePath("/mapserver/exportPackages.jsp"),
				"exportPackages (" + gpServiceTaskName + ")");

		String requestContextUrl = RUtil.absoluteBaseUrl(rreq)
				+ ClientUrlUtil.baseContextUrl(rreq);

		final GPServiceClient client = new GPServiceClient(gpServiceName,
				requestContextUrl);

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to perform exportPackages on "
				+ gpServiceTaskName);
		cfg.executionErrorMessage("Error performing exportPackages on "
				+ gpServiceTaskName);
		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// Same "name:type" form as in submitJob.
				params.put("service_url", serviceName + ":" + serviceType);

				// create an export options object
				JSONObject exportOptions = new JSONObject();
				exportOptions.put("requestMode", "REST");
				params.put("export_options", exportOptions);

				return client.handleRequest("tasks/"
						+ gpServiceTaskName + "/jobs/" + jobId, "", params,
						ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// The task reply is exposed to the view as exportPackagesResponse.
				return RUtil.toMap("exportPackagesResponse", response.toResponseJson());
			}
		}.execute();
	}

	/**
	 * returns a copy of the list of task parameters of the job minus the
	 * parameters meant for internal use
	 * 
	 * @param task
	 * @return
	 * @exclude
	 */
	private JSONObject exposeOnlyUserAppropriateTaskInputParameters(JSONObject task) {

		// Builds a parsed copy of the task whose parameter list is filtered; the input parameter
		// objects edited below are those of the passed task.
		JSONObject newTask = new JSONObject(task.toString());

		JSONArray cleanedParameters = new JSONArray();
		JSONArray parameters = task.optJSONArray("parameters");
		// if parameters is null or not a JSONArray then we return the task
		// unmodified
		if (parameters == null) {
			// Without a parameters array the passed task is returned as it is.
			return task;
		}
		int paramCount = parameters.length();
		for (int index = 0; index < paramCount; index++) {
			JSONObject param = parameters.getJSONObject(index);

			// Parameters whose direction is not input, including those with no direction, are kept
			// unchanged.
			if (!param.optString("direction", "").matches(
					"(?i)esriGPParameterDirectionInput")) {
				cleanedParameters.put(param);
			} else {
				// An input named tilePackage in any case gets the label "Tile Package".
				if (param.getString("name").matches("(?i)tilePackage")) {
					param.put("displayName", "Tile Package");
				}
				// Excluded inputs are dropped; the rest keep their position with names passed
				// through StringUtil.camelize.
				if (!excludedTaskParameters.matcher(param.getString("name"))
						.matches()) {
					// before adding mod the name attribute to be of lower case
					// camelized format
					param.put("name",
							StringUtil.camelize(param.getString("name")));
					cleanedParameters.put(param);
				}
			}
		}

		newTask.put("parameters", cleanedParameters);
		return newTask;
	}

	/**
	 * returns the extent as a string in "xmin ymin xmax ymax" format
	 * 
	 * @param extent
	 * @return
	 * @exclude
	 */
	private static String getJSONExtentAsString(JSONObject extent) {
		// Requires all four corners; e.g. {"xmin":1,"ymin":2,"xmax":3,"ymax":4} gives "1 2 3 4",
		// and any missing key gives null.
		if (extent == null) {
			return null;
		}
		if (extent.has("xmin") && extent.has("ymin") && extent.has("xmax")
				&& extent.has("ymax")) {
			StringBuilder spacedExtent = new StringBuilder();
			spacedExtent.append(extent.get("xmin")).append(" ");
			spacedExtent.append(extent.get("ymin")).append(" ");
			spacedExtent.append(extent.get("xmax")).append(" ");
			spacedExtent.append(extent.get("ymax"));
			return spacedExtent.toString();
		}
		return null;
	}

	private String getDisplayTaskName() {
		// Title shown for the form, the job page and the display name attribute.
		return estimateOnly ? "EstimateExportTilesSize" : "Export Tiles";
	}

	/**
	 * Create response for submit job request with cache_key
	 * @param cacheTimeStamp 
	 * @return
	 */
	private static JSONObject getGPSubmitJobResponse(String cacheTimeStamp) {
		// The id is the hash folder name with no suffix, which submitJob adds before returning.
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("jobId", cacheTimeStamp);
		jsonObj.put("jobStatus", "esriJobSubmitted");
		return jsonObj;
	}

	/**
	 * Create JSON job status with cache_key
	 * @param cacheTimeStamp
	 * @param jobStatus
	 * @return
	 */
	private static JSONObject getGPJobStatusResponse(String cacheTimeStamp,
			boolean jobStatus) {
		// Re-adds the suffix removed in service(); success points results at out_service_url,
		// which jobResults answers for cache ids.
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("jobId", cacheTimeStamp + EXPORT_JOBID_KEY);
		if (jobStatus == true) {
			jsonObj.put("jobStatus", "esriJobSucceeded");
			JSONObject resultsJsonObj = new JSONObject();
			JSONObject resultsUrlJsonObj = new JSONObject();
			resultsUrlJsonObj.put("paramUrl", "results/out_service_url");
			resultsJsonObj.put("out_service_url", resultsUrlJsonObj);
			jsonObj.put("results", resultsJsonObj);
		} else {
			jsonObj.put("jobStatus", "esriJobFailed");
		}
		return jsonObj;
	}

	/**
	 * Create job result JSON response for the cache_key
	 * @param jobId
	 * @param url
	 * @return
	 */
	private static JSONObject getGPJobResultsResponse(String jobId, String url) {
		// A GPString result whose value is the package folder URL built in jobResults.
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("paramName", "out_service_url");
		jsonObj.put("dataType", "GPString");
		jsonObj.put("value", url);
		return jsonObj;
	}

	private static boolean checkExportCacheDirectoryExists(String serviceName, String serviceType, String outputFilePath) {
		// True only when outputDir/serviceName_serviceType/outputFilePath exists and is a
		// directory; an empty output directory gives false.
		String outputDir = getOutputDirectory(serviceName, serviceType);
		if (outputDir != null && outputDir.length() > 0) {
			String filePath = outputDir + "/" + serviceName + "_" + serviceType + "/" + outputFilePath;
			File dir = new File(filePath);
			if (dir.exists() && dir.isDirectory()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Uses the same path as the directory check and returns true once any entry in it matches
	 * exportFilePattern.
	 */
	private static boolean checkExportCacheFileExists(String serviceName, String serviceType, String outputFilePath) {
		String outputDir = getOutputDirectory(serviceName, serviceType);
		if (outputDir != null && outputDir.length() > 0) {
			String filePath = outputDir + "/" + serviceName + "_" + serviceType + "/" + outputFilePath;
			File dir = new File(filePath);
			if (dir.exists() && dir.isDirectory()) {
				File[] dir_contents = dir.listFiles();
				// Only top-level entries are checked, not subfolders.
				for (File file : dir_contents) {
					String filename = file.getName();
					// check package file extension (.tpkx, .tpk, .vtpk)
					if (exportFilePattern.matcher(filename).matches()) {
						return true;
					}					
				}
			}
		}
		return false;
	}

	/**
	 * Reads the service configuration for the given type; the type test matches that in submitJob.
	 */
	private static String getOutputDirectory(String serviceName, String serviceType) {
		final JSONObject serviceConfig;
		if ("ImageServer".equalsIgnoreCase(serviceType)) {
			ImageServiceClient isClient = new ImageServiceClient(serviceName);		
			serviceConfig = isClient.getServiceConfig();			
		} else if ("VectorTileServer".equalsIgnoreCase(serviceType)) {
			VectorTileServiceClient vsClient = new VectorTileServiceClient(serviceName);		
			serviceConfig = vsClient.getServiceConfig();			
		} else {
			MapServiceClient mapClient = new MapServiceClient(serviceName);
			serviceConfig = mapClient.getServiceConfig();
		}
		// optString yields an empty string when outputDir is absent, which the callers treat as no
		// directory.
		return serviceConfig.optString("outputDir");
	}
	
}
