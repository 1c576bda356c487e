/*
 * Routes REST requests for one feature service, named by the serviceName path token, to one
 * handler per operation. Before dispatch it runs an owner-role step, an application check and, for
 * editing and replica operations, a read-only gate. Most handlers build a FeatureServiceClient and
 * a JSP-backed RView, then configure an OperationTemplate for operations that take parameters or a
 * StaticResourceTemplate for sub-resources, and call execute. The template calls back doOperation
 * or doResource to reach the service through handleRequest, then requestAttributes to expose the
 * client and the JSON result to the JSP. Anything unmatched falls through to featureServer, which
 * returns the service description.
 */
package com.esri.client.app.featureserver;

import com.esri.arcgis.discovery.RestConstants;
import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.ags.AGSInput;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.featureserver.FeatureServiceClient;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RLink;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.RequestContext;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

/**
 * Holds no fields, so each call to service builds its own FeatureServiceClient and template, and
 * no request state is kept between calls.
 */
public class FeatureServerHandler implements RHandler {

	/**
	 * Dispatches on the request's operation name and passes the serviceName path token unchanged
	 * to the chosen handler. A request with no operation, or with a name that no branch matches,
	 * ends in featureServer.
	 */
	@Override
	public void service(final RRequest rreq) throws IOException,
			ServletException {
		String serviceName = rreq.getNamedToken("serviceName");

		// Called for every request, ahead of the app-id check and dispatch, so it runs even for
		// requests that are then rejected with 403.
		ClientAppUtil.verifyAndAddOwnerRole(rreq);

		// A disallowed application gets 403 before any operation reaches the service, including
		// read-only ones such as query.
		if (!ClientAppUtil.isAppIdAllowedForService(rreq)) {
			throw new HttpException(HttpServletResponse.SC_FORBIDDEN,
					"The service request is not allowed from this application");
		}

		// Query is matched before the read-only gate, so it still works when editing is disabled.
		// The gate must stay above the applyEdits, replica and append branches, or those operations
		// would run in read-only mode.
		if (rreq.isOperation("query")) {
			query(rreq, serviceName);
		} else if (!ClientAppUtil.isEditingAllowedForServer()
				&& rreq.isOperationInList(new String[] { "applyEdits",
						"createReplica", "unregisterReplica",
						"synchronizeReplica", "append" })) {
			throw new HttpException(HttpServletResponse.SC_FORBIDDEN,
					"Server is in Read-only mode with service editing disabled");
		} else if (rreq.isOperation("applyEdits")) {
			applyEdits(rreq, serviceName);
		} else if (rreq.isOperation("createReplica")) {
			createReplica(rreq, serviceName);
		} else if (rreq.isOperation("unregisterReplica")) {
			unregisterReplica(rreq, serviceName);
		} else if (rreq.isOperation("synchronizeReplica")) {
			synchronizeReplica(serviceName, rreq);
		} else if (rreq.isOperation("queryDataElements")) {
			queryDataElements(rreq, serviceName);
		} else if (rreq.isOperation("queryDomains")) {
			queryDomains(rreq, serviceName);
		} else if (rreq.isOperation("extractChanges")) {
			extractChanges(rreq, serviceName);
		} else if (rreq.isOperation("views")) {
			views(rreq, serviceName);
		} else if (rreq.isOperation("sources")) {
			sources(rreq, serviceName);
		} else if (rreq.isOperation("relationships")) {
			relationships(rreq, serviceName);
		} else if (rreq.isOperation("queryContingentValues")) {
			queryContingentValues(rreq, serviceName);
		} else {
			// Reached only when none of the named operations above matched. A non-empty option
			// equal to footprints, ignoring case (for example option=FOOTPRINTS), takes priority
			// over append, serverGen and getEstimates, so an append request carrying that option
			// returns the feature collection instead.
			String option = rreq.param("option");
			if (!RUtil.isEmptyString(option)
					&& option.equalsIgnoreCase("footprints")) {
				getFeatureCollection(rreq, serviceName);
			} else if (rreq.isOperation("append")) {
				append(rreq, serviceName);
			} else if (rreq.isOperation("serverGen")) {
				serverGen(rreq, serviceName);
			} else if (rreq.isOperation("getEstimates")) {
				getEstimates(rreq, serviceName);
			} else {
				// Default case: a plain service request, or any other operation name, renders the
				// service description.
				featureServer(rreq, serviceName);
			}
		}
	}

	/**
	 * Forwards getEstimates to the service root (empty resource path) with the request params. It
	 * exposes the client and the JSON result to estimates.jsp as featureServiceClient and
	 * estimatesResponse. getEstimates is not in the read-only list in service, so it still runs
	 * when editing is disabled.
	 */
	private void getEstimates(final RRequest rreq, final String serviceName)
			throws ServletException, IOException {

		final FeatureServiceClient fsclient = new FeatureServiceClient(
				serviceName);

		RView view = RView.newInstance(
				ClientAppUtil.clientFilePath("/featureserver/estimates.jsp"),
				"Estimates : (" + serviceName + ")");

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);

		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to perform getEstimates operation");
		cfg.executionErrorMessage("Error performing getEstimates operation");

		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return fsclient.handleRequest("", "getEstimates", // $NON-NLS-1$
						params, ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(
					AGSResponse response) {
				return RUtil.toMap("featureServiceClient", fsclient, // $NON-NLS-1$
						"estimatesResponse", response.toResponseJson()); // $NON-NLS-1$
			}

		}.execute();
	}

	/**
	 * Serves the service description as HTML, JSON or JSAPI through StaticResourceTemplate. The
	 * JSON comes either live from the service or from the client's featureServiceResource, and is
	 * exposed to featureserver.jsp as serviceInfo together with the client.
	 */
	private void featureServer(final RRequest rreq, final String serviceName)
			throws IOException, ServletException {

		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil
				.clientFilePath("/featureserver/featureserver.jsp"), serviceName
				+ " (FeatureServer)");

		// The SOAP link is the SOAP service URL for this request with ?wsdl appended.
		view.addLink(new RLink("SOAP", ClientUrlUtil.soapService(rreq)
				+ "?wsdl"));

		final FeatureServiceClient featureServiceClient = new FeatureServiceClient(
				serviceName);

		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(
				rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.JSAPI);
		// An ETag is set only when all three hold: security is enabled, the format is not HTML,
		// and caching is not disabled for this client. For example, a secured f=json request on a
		// cached service gets the service ETag, while the same request with f=html, or on a server
		// without security, gets none.
		if (rreq.isSecurityEnabled()) {
			if ((rreq.getFormat() != RFormat.HTML)
					&& !featureServiceClient.isCachingDisabled()) {
				cfg.etag(featureServiceClient.getServiceETag());
			}
		}

		new StaticResourceTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("featureServiceClient",
						featureServiceClient, "serviceInfo", response);
			}

			@Override
			protected JSONObject doResource() {
				// Live path: taken when caching is disabled or includeHiddenLayers is present and
				// non-empty. The request params are sent to the service root with an empty
				// operation name.
				if (featureServiceClient.isCachingDisabled()
						|| !RUtil.isEmptyString(rreq
								.param("includeHiddenLayers"))) {
					JSONObject params = rreq.paramsToJson();
					AGSResponse agsResponse = null;
					try {
						agsResponse = featureServiceClient.handleRequest("",
								"", params, ClientAppUtil.createAGSInput(rreq));
					} catch (Exception e) {
					}
					// agsResponse is still null when the call threw, and in that case control
					// falls through to the cached resource below.
					if (agsResponse != null) {
						JSONObject jsonObj = agsResponse.toResponseJson();
						// A non-null JSON body is reshaped by getNonCachedFeatureServerJSON from
						// the whole response. A null body is returned as null without trying the
						// cached path.
						if (jsonObj != null) {
							return featureServiceClient
									.getNonCachedFeatureServerJSON(agsResponse);
						} else {
							return jsonObj;
						}
					}
				}

				// Cached path, also reached when the live call threw or returned null.
				JSONObject featureServiceResource = featureServiceClient
						.featureServiceResource();
				// adminClientInfo is removed whenever the request has no admin path token.
				if (rreq.getNamedToken("admin") == null) {
					featureServiceResource
							.remove("adminClientInfo");
				}
				return featureServiceResource;
			}

			@Override
			protected void handleOtherResponse(JSONObject response)
					throws ServletException, IOException {
				// JSAPI is served by forwarding the servlet request to featureserverJSAPI.jsp
				// instead of rendering the response. Every other format goes to the template's
				// default handling.
				switch (rreq.getFormat()) {
				case JSAPI:
					String jspPage = "/featureserver/featureserverJSAPI.jsp";
					rreq.getRequest()
							.getRequestDispatcher(
									ClientAppUtil
											.clientFilePath(jspPage))
							.forward(rreq.getRequest(), rreq.getResponse());
					break;
				default:
					super.handleOtherResponse(response);
				}
			}
		}.execute();
	}

	/**
	 * Runs query against the service root and supports GeoJSON and PGeoJSON in addition to HTML
	 * and JSON. It passes If-None-Match into RequestContext and If-Modified-Since into the service
	 * call, then copies Last-Modified and cache-control headers onto the reply.
	 */
	private void query(final RRequest rreq, String serviceName)
			throws IOException, ServletException {

		final FeatureServiceClient fsclient = new FeatureServiceClient(
				serviceName);
		// Set on the request before execute as well as in requestAttributes, so the attribute is
		// already present before the operation runs.
		rreq.set("featureServiceClient", fsclient); // $NON-NLS-1$

		RView view = RView.newInstance(
				ClientAppUtil.clientFilePath("/featureserver/fsquery.jsp"),
				"Query : (" + serviceName + ")"); // $NON-NLS-1$

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);

		cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.GEOJSON,RFormat.PGEOJSON);
		// Custom data services get "not supported" for both parameter and execution errors, but
		// doOperation still sends the query to the service.
		if (fsclient.isCustomdataService()) {
			cfg.paramsErrorMessage("Query operation is not supported");
			cfg.executionErrorMessage("Query operation is not supported");
		} else {
			cfg.paramsErrorMessage("Unable to perform query operation");
			cfg.executionErrorMessage("Error performing query operation");
		}
		// The If-None-Match header is stored in RequestContext before execute, so it is already
		// set when doOperation calls the service.
		RequestContext.setRequestEtag(rreq.getIfNoneMatchRequestHeader());
		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {

				AGSInput agsInput = ClientAppUtil.createAGSInput(rreq);
				String ifModifiedSince = rreq.getRequest().getHeader(
						"If-Modified-Since");
				// If-Modified-Since is forwarded only for GET requests whose header is non-empty;
				// on POST, or when the header is absent, the service call carries no such header.
				if ((RestConstants.HTTPMethod.GET.equals(rreq.getRequest()
						.getMethod()))
						&& !RUtil.isEmptyString(ifModifiedSince)) {
					agsInput.getRequestHeaders().put("If-Modified-Since",
							ifModifiedSince);
				}
				return fsclient.handleRequest("", "query", // $NON-NLS-1$
						params, agsInput);
			}

			@Override
			protected Map<String, Object> requestAttributes(
					AGSResponse response) {
				return RUtil.toMap("featureServiceClient", fsclient, // $NON-NLS-1$
						"queryResponse", response.toResponseJson()); // $NON-NLS-1$
			}

			@Override
			protected void handleResponse(AGSResponse response)
					throws ServletException, IOException {
				// Cache-control headers are set before super.handleResponse writes the body,
				// because servlet headers must be set before the response content is committed.
				ClientAppUtil.setCacheControlHeaders(fsclient, rreq);
				// When the service's response properties contain Last-Modified, its value is
				// copied as a string onto the HTTP reply.
				if (response.getResponseProperties().has(
						"Last-Modified")) {
					rreq.getResponse().setHeader(
							"Last-Modified",
							response.getResponseProperties().get(
									"Last-Modified")
									.toString());
				}
				super.handleResponse(response);
			}

		}.execute();
	}

	/**
	 * Forwards queryDomains to the service root and exposes the JSON result to fsQueryDomains.jsp
	 * as queryDomainsResponse. Like query, it uses "not supported" messages for custom data
	 * services and still sends the call.
	 */
	private void queryDomains(final RRequest rreq, String serviceName)
			throws IOException, ServletException {

		final FeatureServiceClient fsclient = new FeatureServiceClient(
				serviceName);

		RView view = RView.newInstance(
				ClientAppUtil.clientFilePath("/featureserver/fsQueryDomains.jsp"),
				"QueryDomains : (" + serviceName + ")"); // $NON-NLS-1$

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);

		cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.GEOJSON,RFormat.PGEOJSON);
		if (fsclient.isCustomdataService()) {
			cfg.paramsErrorMessage("Query Domains operation is not supported");
			cfg.executionErrorMessage("Query Domains operation is not supported");
		} else {
			cfg.paramsErrorMessage("Unable to perform query domains operation");
			cfg.executionErrorMessage("Error performing query domains operation");
		}
		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return fsclient.handleRequest("", "queryDomains", // $NON-NLS-1$
						params, ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(
					AGSResponse response) {
				return RUtil.toMap("featureServiceClient",
						fsclient, "queryDomainsResponse",
						response.toResponseJson());
			}

		}.execute();
	}

	/**
	 * Forwards extractChanges unchanged to the service root. It is not in the read-only list in
	 * service, so it runs when editing is disabled, and it has no custom data service branch.
	 */
	private void extractChanges(final RRequest rreq, String serviceName)
			throws IOException, ServletException {

		final FeatureServiceClient fsclient = new FeatureServiceClient(
				serviceName);

		RView view = RView.newInstance(ClientAppUtil
				.clientFilePath("/featureserver/extractChanges.jsp"), "Extract Changes : (" + serviceName
				+ ")");

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);

		cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.GEOJSON,RFormat.PGEOJSON);
		cfg.paramsErrorMessage("Unable to perform extract changes operation");
		cfg.executionErrorMessage("Error performing extract changes operation");

		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return fsclient.handleRequest("", "extractChanges", params,
						ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(
					AGSResponse response) {
				return RUtil.toMap("featureServiceClient",
						fsclient, "extractChangesResponse",
						response.toResponseJson());
			}

		}.execute();
	}

	/**
	 * POST-only applyEdits. The raw response is recorded for metrics first; then, for some service
	 * kinds, the layerEditResults array is unwrapped to become the whole response body.
	 */
	private void applyEdits(final RRequest rreq, String serviceName)
			throws IOException, ServletException {

		final FeatureServiceClient fsclient = new FeatureServiceClient(
				serviceName);
		rreq.set("featureServiceClient", fsclient);

		RView view = RView.newInstance(
				ClientAppUtil.clientFilePath("/featureserver/fsApplyEdits.jsp"),
				"Apply Edits : (" + serviceName + ")"); // $NON-NLS-1$

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);

		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to perform apply edits operation");
		cfg.executionErrorMessage("Error performing apply edits operation");

		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				
				AGSResponse agsResponse = fsclient.handleRequest("", "applyEdits", // $NON-NLS-1$
						params, ClientAppUtil.createAGSInput(rreq));
				// Metrics are taken from the unmodified response, before any unwrapping, together
				// with the client's portal item id.
				FeatureServerMetricCollector.recordEdits(agsResponse,
						fsclient.getPortalItemId());
				// Unwrapping applies only when all of these hold: the service is an SDS or custom
				// data service, the format is not HTML, both the response and params exist, and
				// async is false or absent. For example, a JSON reply {"layerEditResults":[{...}]}
				// becomes the bare array [{...}] with the original response properties, while an
				// async request keeps the full object.
				if (((fsclient.isSDSService()) || fsclient
						.isCustomdataService())
						&& rreq.getFormat() != RFormat.HTML
						&& agsResponse!=null && params!=null && !params.optBoolean("async")) {
					JSONObject jsonObj = agsResponse.toResponseJson();
					// When layerEditResults is absent, or building the new response throws, the
					// original agsResponse is returned below.
					if (jsonObj != null && jsonObj.has("layerEditResults")) {
						JSONArray jsonArray = jsonObj
								.optJSONArray("layerEditResults");
						try {
							return AGSResponse.newInstance(jsonArray
									.toString().getBytes("utf-8"),
									agsResponse.getResponseProperties()
											.toString());
						} catch (Exception e) {
						}
					}
				}
				return agsResponse;
			}

			@Override
			protected Map<String, Object> requestAttributes(
					AGSResponse response) {
				return RUtil.toMap("featureServiceClient",
						fsclient, "applyEditsResponse",
						response.toResponseJson());
			}

		}.execute();

	}

	/**
	 * POST-only createReplica. It sends the call with an AGSInput whose request context URL is
	 * rebuilt from this request. Only createReplicaResponse goes to the JSP, but the client is
	 * still stored on the request directly.
	 */
	private void createReplica(final RRequest rreq, String serviceName)
			throws IOException, ServletException {
		final FeatureServiceClient fsclient = new FeatureServiceClient(
				serviceName);
		rreq.set("featureServiceClient", fsclient);

		RView view = RView
				.newInstance(ClientAppUtil
						.clientFilePath("/featureserver/createReplica.jsp"),
						"Create Replica : (" + serviceName + ")");

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);

		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to create replica");
		cfg.executionErrorMessage("Error creating replica");

		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {

				AGSInput input = ClientAppUtil.createAGSInput(rreq);

				// The context URL is the absolute base URL followed by the base context URL, both
				// called with true. Each replica handler builds it the same way and sets it only
				// on its own input.
				String requestContextUrl = RUtil.absoluteBaseUrl(rreq, true)
						+ ClientUrlUtil.baseContextUrl(rreq, true);
				input.updateRequestContextUrl(requestContextUrl);

				return fsclient.handleRequest(
						"", "createReplica", params, input);
			}

			@Override
			protected Map<String, Object> requestAttributes(
					AGSResponse response) {
				return RUtil.toMap("createReplicaResponse",
						response.toResponseJson());
			}

		}.execute();
	}

	/**
	 * Same flow as createReplica, for unregisterReplica, except that the client is not stored on
	 * the request.
	 */
	private void unregisterReplica(final RRequest rreq, String serviceName)
			throws IOException, ServletException {

		final FeatureServiceClient fsclient = new FeatureServiceClient(
				serviceName);

		RView view = RView.newInstance(ClientAppUtil
				.clientFilePath("/featureserver/unregisterReplica.jsp"),
				"Unregister Replica : (" + serviceName + ")");

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);

		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to unregister replica");
		cfg.executionErrorMessage("Error unregistering replica");

		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {

				AGSInput input = ClientAppUtil.createAGSInput(rreq);

				String requestContextUrl = RUtil.absoluteBaseUrl(rreq, true)
						+ ClientUrlUtil.baseContextUrl(rreq, true);
				input.updateRequestContextUrl(requestContextUrl);

				return fsclient.handleRequest(
						"", "unregisterReplica", params, input);
			}

			@Override
			protected Map<String, Object> requestAttributes(
					AGSResponse response) {
				return RUtil.toMap("unregisterReplicaResponse",
						response.toResponseJson());
			}

		}.execute();
	}

	/**
	 * Takes its arguments as (serviceName, rreq), the reverse of most handlers. It is POST-only
	 * and uses the same context URL as the other replica operations. Like applyEdits it records
	 * edit metrics, but it returns the response unchanged.
	 */
	private void synchronizeReplica(String serviceName, final RRequest rreq)
			throws ServletException, IOException {

		RView view = RView.newInstance(
				ClientAppUtil.clientFilePath("/featureserver/synchronizereplica.jsp"),
				"Synchronize Replica : (" + serviceName + ")"); // $NON-NLS-1$

		final FeatureServiceClient fsclient = new FeatureServiceClient(
				serviceName);
		rreq.set("featureServiceClient", fsclient);

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);

		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);

		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to perform synchronize Replica operation");
		cfg.executionErrorMessage("Error performing synchronize Replica operation");

		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				AGSInput input = ClientAppUtil.createAGSInput(rreq);

				String requestContextUrl = RUtil.absoluteBaseUrl(rreq, true)
						+ ClientUrlUtil.baseContextUrl(rreq, true);
				input.updateRequestContextUrl(requestContextUrl);

				AGSResponse agsResponse = fsclient.handleRequest("",
						"synchronizeReplica", params, input);
				FeatureServerMetricCollector.recordEdits(agsResponse,
						fsclient.getPortalItemId());
				return agsResponse;
			}

			@Override
			protected Map<String, Object> requestAttributes(
					AGSResponse response) {
				// The JSON result is exposed under the key synchronizeReplica, not
				// synchronizeReplicaResponse, so the JSP has to read that name.
				return RUtil.toMap("synchronizeReplica",
						response.toResponseJson());
			}
		}.execute();

	}

	/**
	 * Builds a POST-only redefineReplica call the same way as synchronizeReplica, with the same
	 * context URL, but records no metrics and exposes the result as redefineReplica.
	 */
	@SuppressWarnings("unused")
	private void redefineReplica(String serviceName, final RRequest rreq)
			throws ServletException, IOException {

		RView view = RView.newInstance(ClientAppUtil
				.clientFilePath("/featureserver/redefineReplica.jsp"),
				"Redefine Replica : (" + serviceName + ")");

		final FeatureServiceClient fsclient = new FeatureServiceClient(
				serviceName);

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);

		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);

		cfg.postOnly(true);
		cfg.paramsErrorMessage("Unable to perform redefine Replica operation");
		cfg.executionErrorMessage("Error performing redefine Replica operation");

		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {

				AGSInput input = ClientAppUtil.createAGSInput(rreq);

				String requestContextUrl = RUtil.absoluteBaseUrl(rreq, true)
						+ ClientUrlUtil.baseContextUrl(rreq, true);
				input.updateRequestContextUrl(requestContextUrl);

				return fsclient.handleRequest("",
						"redefineReplica", params, input);
			}

			@Override
			protected Map<String, Object> requestAttributes(
					AGSResponse response) {
				return RUtil.toMap("redefineReplica",
						response.toResponseJson());
			}
		}.execute();

	}

	/**
	 * Serves the footprints feature collection without a template. It reads the cached service
	 * resource and item info, stores them with the include path in jspPage on the request, then
	 * has writeJsonResponseFromJsp render callback.jsp.
	 */
	private void getFeatureCollection(RRequest rreq, String serviceName)
			throws ServletException, IOException {

		FeatureServiceClient client = new FeatureServiceClient(serviceName);

		JSONObject serviceInfo = client.featureServiceResource();
		// adminServiceInfo is removed before the resource is stored on the request as serviceInfo.
		serviceInfo.remove("adminServiceInfo");
		rreq.set("serviceInfo", serviceInfo);
		rreq.set("itemInfo", client.getItemInfo());
		rreq.set("jspPage",
				"/includes/featureCollection.jsp");
		ClientAppUtil.writeJsonResponseFromJsp(rreq,
				ClientAppUtil.clientFilePath("/includes/callback.jsp"));
	}

	/**
	 * Forwards queryDataElements to the service root in HTML or JSON. The result is exposed as
	 * queryDataElements, without the client attribute.
	 */
	private void queryDataElements(RRequest rreq, String serviceName)
			throws IOException, ServletException {

		RView view = RView.newInstance(ClientAppUtil
				.clientFilePath("/featureserver/queryDefinitions.jsp"),
				"Query Data Elements : (" + serviceName + ")");

		final FeatureServiceClient fsclient = new FeatureServiceClient(
				serviceName);

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);

		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to perform Query DataElements operation");
		cfg.executionErrorMessage("Error performing Query DataElements operation");

		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return fsclient.handleRequest("", "queryDataElements", params,
						ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(
					AGSResponse response) {
				return RUtil.toMap("queryDataElements",
						response.toResponseJson());
			}
		}.execute();

	}

	/**
	 * Reads the /views sub-resource with a null operation and null params, tagged with the service
	 * ETag. A null service response gives the template a null resource.
	 */
	private void views(RRequest rreq, String serviceName)
			throws IOException, ServletException {

		final FeatureServiceClient fsclient = new FeatureServiceClient(
				serviceName);

		RView view = RView.newInstanceWithDefaultJsonUrl(
				ClientAppUtil.clientFilePath("/featureserver/views.jsp"),
				"Views : (" + serviceName + ")");

		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq,
				view);

		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		// Unlike featureServer, this ETag is set regardless of security, format or caching
		// settings; sources, relationships and serverGen do the same.
		cfg.etag(fsclient.getServiceETag());
		new StaticResourceTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("featureServiceClient",
						fsclient, "views", response);
			}

			@Override
			protected JSONObject doResource() {
				AGSResponse agsResponse = null;
				agsResponse = fsclient.handleRequest(
						"/views",
						null, null, ClientAppUtil.createAGSInput(rreq));
				if (agsResponse != null) {
					return agsResponse.toResponseJson();
				} 
				return null;
			}
		}.execute();
	}

	/**
	 * Same flow as views, for the /sources sub-resource, exposed as sources.
	 */
	private void sources(RRequest rreq, String serviceName)
			throws IOException, ServletException {

		final FeatureServiceClient fsclient = new FeatureServiceClient(
				serviceName);

		RView view = RView.newInstanceWithDefaultJsonUrl(
				ClientAppUtil.clientFilePath("/featureserver/sources.jsp"),
				"Sources : (" + serviceName + ")");

		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq,
				view);

		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.etag(fsclient.getServiceETag());
		new StaticResourceTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("featureServiceClient",
						fsclient, "sources", response);
			}

			@Override
			protected JSONObject doResource() {
				AGSResponse agsResponse = null;
				agsResponse = fsclient.handleRequest(
						"/sources",
						null, null, ClientAppUtil.createAGSInput(rreq));
				if (agsResponse != null) {
					return agsResponse.toResponseJson();
				} 
				return null;
			}
		}.execute();

	}

	/**
	 * Same flow as views, for the /relationships sub-resource, exposed as relationships.
	 */
	private void relationships(RRequest rreq, String serviceName)
			throws IOException, ServletException {

		final FeatureServiceClient fsclient = new FeatureServiceClient(
				serviceName);

		RView view = RView.newInstanceWithDefaultJsonUrl(
				ClientAppUtil.clientFilePath("/featureserver/relationships.jsp"),
				"Relationships : (" + serviceName + ")");

		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq,
				view);

		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.etag(fsclient.getServiceETag());
		new StaticResourceTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("featureServiceClient",
						fsclient, "relationships", response);
			}

			@Override
			protected JSONObject doResource() {
				AGSResponse agsResponse = null;
				agsResponse = fsclient.handleRequest(
						"/relationships", null,
						null, ClientAppUtil.createAGSInput(rreq));
				if (agsResponse != null) {
					return agsResponse.toResponseJson();
				} 
				return null;
			}
		}.execute();
	}

	/**
	 * Adds PBF as an output format. Error responses are switched to JSON in handleResponse before
	 * the template writes them, and custom data services get "not supported" messages.
	 */
	private void queryContingentValues(final RRequest rreq, String serviceName)
			throws IOException, ServletException {
		final FeatureServiceClient fsclient = new FeatureServiceClient(
				serviceName);
		rreq.set("featureServiceClient", fsclient);

		RView view = RView.newInstance(
				ClientAppUtil
						.clientFilePath("/featureserver/fsQueryContingentValues.jsp"),
				"Query Contingent Values : (" + serviceName + ")"); // $NON-NLS-1$

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);

		cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.PBF);

		if (fsclient.isCustomdataService()) {
			cfg.paramsErrorMessage("Query Contingent Values operation is not supported");
			cfg.executionErrorMessage("Query Contingent Values is not supported");
		} else {
			cfg.paramsErrorMessage("Unable to perform queryContingentValues operation");
			cfg.executionErrorMessage("Error performing queryContingentValues operation");
		}

		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return fsclient.handleRequest("", "queryContingentValues", // $NON-NLS-1$
						params, ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(
					AGSResponse response) {
				return RUtil.toMap("featureServiceClient",
						fsclient, "queryContingentValuesResponse",
						response.toResponseJson());
			}

			@Override
			protected void handleResponse(AGSResponse response)
					throws ServletException, IOException {
				// Errors cannot be written as PBF, so fall back to JSON
				if (response.isErrorResponse()
						&& rreq.getFormat() == RFormat.PBF) {
					rreq.setFormat(RFormat.JSON);
				}

				super.handleResponse(response);
			}

		}.execute();
	}

	/**
	 * Appends data to the feature service.
	 */
	private void append(RRequest rreq, String serviceName)
			throws ServletException, IOException {
		// The read-only gate in service covers append, but this handler does not set postOnly,
		// unlike applyEdits and the replica handlers.
		final FeatureServiceClient fsClient = new FeatureServiceClient(
				serviceName);

		RView view = RView.newInstance(
				ClientAppUtil.clientFilePath("/featureserver/fsappend.jsp"),
				"Append");

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);

		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to perform append operation");
		cfg.executionErrorMessage("Error performing append operation");

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				params.optString("appendItemId");
				// Before forwarding, params gain the portal item URL, the token from this request
				// and the portal server key. JSONObject.put overwrites any same-named params the
				// caller sent.
				String portalItemUrl = ClientAppUtil.getPortalItemUrl();
				params.put("portalItemUrl", portalItemUrl);
				params.put("portalToken", RUtil.getTokenFromRequest(rreq));
				params.put("serverKey",
						ClientAppUtil.getPortalServerKey());

				return fsClient.handleRequest("", // $NON-NLS-1$
						"append", // $NON-NLS-1$
						params, ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// Exposed as serviceClient and response, names that differ from the
				// featureServiceClient key used by the other handlers.
				return RUtil.toMap("serviceClient", fsClient, "response", //$NON-NLS-1$ //$NON-NLS-2$
						response.toResponseJson());
			}
		}.execute();
	}

	/**
	 * Reads the /serverGen sub-resource the same way as views, tagged with the service ETag, and
	 * exposes it as serverGen.
	 */
	private void serverGen(RRequest rreq, String serviceName) throws IOException, ServletException {
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);

		RView view = RView.newInstanceWithDefaultJsonUrl(
				ClientAppUtil.clientFilePath("/featureserver/serverGen.jsp"), "serverGen : (" + serviceName + ")");

		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.etag(fsclient.getServiceETag());
		new StaticResourceTemplate(cfg) {
			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap("featureServiceClient", fsclient, "serverGen", response);
			}

			@Override
			protected JSONObject doResource() {
				AGSResponse agsResponse = null;
				agsResponse = fsclient.handleRequest("/serverGen", null, null,
						ClientAppUtil.createAGSInput(rreq));
				if (agsResponse != null) {
					return agsResponse.toResponseJson();
				}
				return null;
			}
		}.execute();
	}
}
