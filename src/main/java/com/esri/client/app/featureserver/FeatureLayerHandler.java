/*
 * Serves the REST operations of one layer in a feature service. Each request is routed to a method
 * per operation, and most of them pass the call to the shared FeatureServiceClient at the path
 * "layers/<id>". The result is rendered as HTML through a JSP or returned as JSON, PBF, GeoJSON or
 * KMZ. service() first checks the owner role and the application id, turns compression off where
 * needed, and then walks an if/else chain in which the first match wins. Most operation methods
 * follow one pattern: name the layer breadcrumb, build an RView, configure an OperationTemplate or
 * a StaticResourceTemplate, override doOperation or doResource plus requestAttributes in an
 * anonymous subclass, and call execute(). The one fsClient built in the constructor is used by
 * every method and is handed to the JSP pages through request attributes.
 */
package com.esri.client.app.featureserver;

import com.esri.arcgis.discovery.RestConstants;
import org.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.ags.AGSInput;
import com.esri.client.app.ClientRequestParser;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.featureserver.FeatureServiceClient;
import com.esri.rf.Breadcrumb;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.RequestContext;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The layer id is not kept as a field. service() reads it from each request's "layerId" token, so
 * the state held here is only the service name and its client.
 */
public class FeatureLayerHandler implements RHandler
{

   /**
    * The operation methods receive this value as a parameter of the same name, which shadows the
    * field inside them. It shows up only in page titles, for example in fieldGroups and
    * contingentValues.
    */
   private final String serviceName;
   /**
    * Built once per handler and shared by all operation methods and their anonymous templates. It
    * does the layer lookups, the capability checks, the cache reads and the forwarded requests.
    */
   private final FeatureServiceClient fsClient;

   /**
    * matches() has to match the whole header, so ".*" sits on both sides of "gzip", and (?i)
    * ignores case. For example, "deflate, GZip" matches, while "br, deflate" does not.
    */
   private static final Pattern gzipRegexPattern = Pattern.compile("(?i).*gzip.*");

   /**
    * Builds the client for the service without looking at any layer. Layer checks happen per
    * request in service() and in the operation methods.
    */
   public FeatureLayerHandler(String serviceName)
   {
      this.serviceName = serviceName;
      this.fsClient = new FeatureServiceClient(serviceName);
   }

   /**
    * Checks that the layer exists when the handler is built, but does not keep the id. A
    * non-numeric layerId throws NumberFormatException from Long.parseLong before any lookup, and a
    * layer the client cannot find becomes an HTTP 404.
    */
   public FeatureLayerHandler(String serviceName, String layerId)
   {
      this.serviceName = serviceName;
      this.fsClient = new FeatureServiceClient(serviceName);
      JSONObject layer = this.fsClient.getLayer(Long.parseLong(layerId), false);
      if (layer == null)
      {
         throw new HttpException(404, "Layer not found");
      }
   }


   /**
    * Dispatches on the operation name after the access checks. Branch order is part of the
    * behaviour: read operations are tested before the read-only guard, and parameter-based routes
    * come before several named operations.
    */
   @Override
   public void service(RRequest rreq) throws IOException, ServletException
   {
      // Long.parseLong throws NumberFormatException for a missing or non-numeric token, so routing
      // never sees a bad id.
      long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
      // Only whether these two parameters are present (non-null) matters later. Their values are
      // not read here.
      String returnUpdates = rreq.param("returnUpdates");
      String returnAdvancedSymbols = rreq.param("returnAdvancedSymbols");
      ClientAppUtil.verifyAndAddOwnerRole(rreq);
      // Called after the owner-role step. A request from an application that is not allowed stops
      // with 403 before any header handling or dispatch.
      if(!ClientAppUtil.isAppIdAllowedForService(rreq))
      {
        throw new HttpException(403, "The service request is not allowed from this application");
      }
      // getHeader returns null when the client sends no Accept-Encoding. The test below checks for
      // null before running the regex.
      String acceptEncoding = rreq.getRequest().getHeader("Accept-Encoding");

      // The callback parameter is looked up ignoring case. A non-empty value marks the request as
      // JSONP.
      String callback = RUtil.getParamIgnoreCase(RRequest.CALLBACK, rreq.getRequest());
      boolean hasCallback = !RUtil.isEmptyString(callback);

      // Compression is only ever turned off here, never on. For example, "deflate" alone, or
      // "gzip" together with callback=cb, sets it to false, while "gzip, br" with no callback
      // leaves the context setting as it was.
      if (acceptEncoding == null || !gzipRegexPattern.matcher(acceptEncoding).matches() || hasCallback)
      {
         // if no "gzip" found in accept-encoding or jsonp request, set to false;
         RequestContext.setCompressedResponse(Boolean.FALSE);
      }


      // The five query operations come ahead of the read-only guard, so they are still served when
      // server editing is disabled.
      if (rreq.isOperation("query"))
      {
         query(rreq, serviceName, layerId);
      }
      else if (rreq.isOperation("query3D"))
      {
          query3D(rreq, serviceName, layerId);
      }
      else if (rreq.isOperation("queryDateBins"))
      {
         queryDateBins(rreq, serviceName, layerId);
      }
      else if (rreq.isOperation("queryBins"))
      {
         queryBins(rreq, serviceName, layerId);
      }
      else if (rreq.isOperation("queryRelatedRecords"))
      {
         queryRelatedRecords(rreq, serviceName, layerId);
      }
      else if(!ClientAppUtil.isEditingAllowedForServer() &&
              rreq.isOperationInList(new String[]{"applyEdits", "addFeatures", "updateFeatures", "deleteFeatures", "append", "calculate","uploadAssets", "cleanupAssets"}))
      {
        // The guard above lists eight operations: applyEdits, addFeatures, updateFeatures,
        // deleteFeatures, append, calculate, uploadAssets and cleanupAssets. It must stay above
        // all of their branches; any edit branch moved above it would run in read-only mode.
        throw new HttpException(403,"Server is in Read-only mode with service editing disabled");
      }
      else if (rreq.isOperation("applyEdits"))
      {
         // This branch and the three after it forward edits. Each of them sets postOnly(true) on
         // its template.
         applyEdits(rreq, serviceName, layerId);
      }
      else if (rreq.isOperation("addFeatures"))
      {
         addFeatures(rreq, serviceName, layerId);
      }
      else if (rreq.isOperation("updateFeatures"))
      {
         updateFeatures(rreq, serviceName, layerId);
      }
      else if (rreq.isOperation("deleteFeatures"))
      {
         deleteFeatures(rreq, serviceName, layerId);
      }
      else if(rreq.isOperation("generateRenderer"))
      {
          generateRenderer(rreq, serviceName, layerId);
      }
      else if (rreq.isOperation("validateSQL"))
      {
         validateSQL(rreq, serviceName, layerId);
      }
      else if (rreq.isOperation("queryAnalytic"))
      {
          queryAnalytic(rreq, serviceName, layerId);
      }
      else if(returnUpdates != null)
      {
        // This route depends on the parameter being present, not on an operation name. Because it
        // comes after the query and edit operations, query plus returnUpdates still goes to query.
        // calculate, lod and the later operations are tested after it, so they are routed here
        // when returnUpdates is present.
        returnUpdates(rreq, serviceName, layerId);
      }
      else if(returnAdvancedSymbols != null)
      {
        // Presence of returnAdvancedSymbols picks the advanced-symbols route. It is checked after
        // returnUpdates, so a request that has both parameters goes to returnUpdates.
        advancedSymbolsLayers(rreq, serviceName, layerId);
      }
      else if (rreq.isOperation("calculate"))
      {
         calculate(rreq, serviceName, layerId);
      }
      else if(rreq.isOperation("lod"))
      {
         lod(rreq, serviceName, layerId);
      }
      else if(rreq.isOperation("reserveObjectIds"))
      {
         reserveObjectIds(rreq, serviceName, layerId);
      }
      else if(rreq.isOperation("returnObjectIds"))
      {
        returnObjectIds(rreq, serviceName, layerId);
      }
      else if(rreq.isOperation("views"))
      {
        views(rreq, serviceName, layerId);
      }
      else if(rreq.isOperation("sources"))
      {
        sources(rreq, serviceName, layerId);
      }
      else if(rreq.isOperation("append"))
      {
        append(rreq, serviceName, layerId);
      }
      else if(rreq.isOperation("queryTopFeatures"))
      {
        queryTopFeatures(rreq, serviceName, layerId);
      }
      else if (rreq.isOperation("queryAttachments"))
      {
        queryAttachments(rreq, serviceName, layerId);
      }
      else if (rreq.isOperation("hasAssets"))
      {
        hasAssets(rreq, serviceName, layerId);
      }
      else if (rreq.isOperation("queryAssets"))
      {
        queryAssets(rreq, serviceName, layerId);
      }
      else if (rreq.isOperation("convert3D"))
      {
        convert3D(rreq, serviceName, layerId);
      }
      else if (rreq.isOperation("uploadAssets"))
      {
        uploadAssets(rreq, serviceName, layerId);
      }
      else if (rreq.isOperation("cleanupAssets"))
      {
        cleanupAssets(rreq, serviceName, layerId);
      }
      else if (rreq.isOperation("relationshipsFor3D"))
      {
        relationshipsFor3D(rreq, serviceName, layerId);
      }
      else if(rreq.isOperation("getEstimates"))
      {
        getEstimates(rreq, serviceName, layerId);
      }
      else if(rreq.isOperation("contingentValues"))
      {
        contingentValues(rreq, serviceName, layerId);
      }
      else if(rreq.isOperation("fieldGroups"))
      {
        fieldGroups(rreq, serviceName, layerId);
      }
      else
      {
         // The fallback for any operation name not matched above, and for requests with no
         // operation. It returns the layer description.
         featureLayer(rreq, serviceName, layerId);
      }
   }

  /**
   * Returns the fieldGroups resource of the layer as HTML or JSON through a
   * StaticResourceTemplate, so the result goes through doResource instead of an operation call.
   */
  private void fieldGroups(final RRequest rreq, String serviceName, final long layerId) throws ServletException, IOException
  {
    RUtil.logger().finest("In Field Groups");
    // Renames the layer-level breadcrumb. getLayerName gives the layer name for HTML and the
    // numeric id for other formats.
    Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
    layerBreadcrumb.setName(getLayerName(rreq, layerId));
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/fieldGroups.jsp"),"Field Groups : ("+serviceName+")");

    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view).supportedFormats(RFormat.HTML, RFormat.JSON).executionErrorMessage("Error while getting Field Groups");

    new StaticResourceTemplate(cfg)
    {
      @Override
      protected JSONObject doResource()
      {
        // Passes null instead of request parameters. Only the AGSInput built from the request goes
        // with the call, and the reply is turned into JSON for the template.
        return fsClient.handleRequest("layers/"+layerId, "fieldGroups", null, ClientAppUtil.createAGSInput(rreq)).toResponseJson();
      }

      @Override
      protected Map<String, Object> requestAttributes(JSONObject response)
      {
        // The JSP reads the client under "featureServiceClient" and the result under
        // "fieldGroups".
        return RUtil.toMap("featureServiceClient", fsClient, "fieldGroups", response);
      }
    }.execute();
  }

  /**
   * Forwards the contingentValues operation and supports PBF output in addition to HTML and JSON.
   */
  private void contingentValues(final RRequest rreq, String serviceName, final long layerId) throws ServletException, IOException
  {
    RUtil.logger().finest("In Contingent Values");
    Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
    layerBreadcrumb.setName(getLayerName(rreq, layerId));

    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/contingentValues.jsp"),"Contingent Values : ("+serviceName+")");

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view).supportedFormats(RFormat.HTML, RFormat.JSON , RFormat.PBF).executionErrorMessage("Error while getting Contingent Values");
    // Lets the template run with no query string at all. doOperation does not use the parsed
    // params and passes null to the client anyway.
    cfg.emptyQueryStringAllowed(true);
    new OperationTemplate(cfg)
    {
      @Override
      protected AGSResponse doOperation(JSONObject params)
      {
        return fsClient.handleRequest("layers/"+layerId, "contingentValues", null, ClientAppUtil.createAGSInput(rreq));
      }
      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response)
      {
        return RUtil.toMap("featureServiceClient", fsClient, "contingentValues", response.toResponseJson());
      }
    }.execute();
  }

   /**
    * Validates a SQL expression against the layer by forwarding the parsed parameters. It runs
    * only for layers that advertise supportsValidateSQL.
    */
   private void validateSQL(final RRequest rreq, String serviceName, final long layerId) throws ServletException, IOException
   {
     RUtil.logger().finest("In validateSQL");

     // The capability test runs first. An unsupported layer ends the request through
     // throwNotFoundHE before any breadcrumb, view or template work.
     rreq.throwNotFoundHE(!fsClient.layerSupportsAdvancedCapabilities(layerId, "supportsValidateSQL"));

     final String layerName = getLayerName(rreq, layerId);
     Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
     layerBreadcrumb.setName(layerName);

     // The page title includes both the name and the id, for example "ValidateSQL: Parcels (ID:
     // 2)" for HTML, or "ValidateSQL: 2 (ID: 2)" in other formats.
     RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/validateSQL.jsp"),"ValidateSQL: " + layerName + " (ID: " + layerId + ")");

     OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
     cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
     cfg.paramsErrorMessage("Unable to perform validate SQL operation");
     cfg.executionErrorMessage("Error performing validate SQL operation");

      new OperationTemplate(cfg)
      {
        @Override
        protected AGSResponse doOperation(JSONObject params)
        {
          return fsClient.handleRequest("layers/" + layerId, "validateSQL", params, ClientAppUtil.createAGSInput(rreq));
        }

         @Override
         protected Map<String, Object> requestAttributes(AGSResponse response)
         {
            return RUtil.toMap("featureServiceClient", fsClient,
             "response", response.toResponseJson());
         }

      }.execute();
   }

   /**
    * Only HTML pays for a name lookup through the client. Other formats use the id as text, so
    * layer 7 requested as JSON gives "7" without reading layer metadata.
    */
   private String getLayerName(RRequest rreq, long layerId)
   {
      return rreq.isFormatIn(RFormat.HTML) ? fsClient.getLayerName(layerId) : Long.toString(layerId);
   }

  /**
   * Forwards deleteFeatures. Only POST is accepted, and the output is HTML or JSON.
   */
  private void deleteFeatures(final RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException
  {
    RUtil.logger().finest("In deleteFeatures");
    final String layerName = getLayerName(rreq, layerId);

    // The client is put on the request before the template runs, on top of the attribute map that
    // requestAttributes returns after the call.
    rreq.set("featureServiceClient", fsClient);

    Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
    layerBreadcrumb.setName(layerName);

    RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/deleteFeatures.jsp"),"Delete Features: " + layerName + " (ID: " + layerId + ")");


    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.postOnly(true);
    cfg.paramsErrorMessage("Unable to perform delete features operation");
    cfg.executionErrorMessage("Error performing delete features operation");



    new OperationTemplate(cfg)
      {
        @Override
        protected AGSResponse doOperation(JSONObject params)
        {
          return fsClient.handleRequest("layers/" + layerId, "deleteFeatures", params, ClientAppUtil.createAGSInput(rreq));
        }

         @Override
         protected Map<String, Object> requestAttributes(AGSResponse response)
         {
            return RUtil.toMap("featureServiceClient", fsClient,
             "deleteFeaturesResponse", response.toResponseJson());
         }

      }.execute();
  }

  /**
   * Forwards updateFeatures with the same POST-only, HTML-or-JSON setup as deleteFeatures. The
   * result goes under "updateFeaturesResponse".
   */
  private void updateFeatures(final RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException
  {
    RUtil.logger().finest("In updateFeatures");
    final String layerName = getLayerName(rreq, layerId);

    rreq.set("featureServiceClient", fsClient);

    Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
    layerBreadcrumb.setName(layerName);

    RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/updateFeatures.jsp"),"Update Features: " + layerName + " (ID: " + layerId + ")");

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.postOnly(true);
    cfg.paramsErrorMessage("Unable to perform update features operation");
    cfg.executionErrorMessage("Error performing update features operation");

    new OperationTemplate(cfg)
    {
      @Override
      protected AGSResponse doOperation(JSONObject params)
      {
        return fsClient.handleRequest("layers/" + layerId, "updateFeatures", params, ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response)
      {
        return RUtil.toMap("featureServiceClient", fsClient,
                "updateFeaturesResponse", response.toResponseJson());
      }

    }.execute();
  }

  /**
   * Forwards addFeatures. Unlike the other edit methods, it does not put the client on the request
   * ahead of the template; the client reaches the JSP only through requestAttributes.
   */
  private void addFeatures(final RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException
  {
    RUtil.logger().finest("In addFeatures");
    final String layerName = getLayerName(rreq, layerId);

    Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
    layerBreadcrumb.setName(layerName);

    RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/addFeatures.jsp"),"Add Features: " + layerName + " (ID: " + layerId + ")");

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.postOnly(true);
    cfg.paramsErrorMessage("Unable to perform add features operation");
    cfg.executionErrorMessage("Error performing add features operation");

    new OperationTemplate(cfg)
    {
      @Override
      protected AGSResponse doOperation(JSONObject params)
      {
        return fsClient.handleRequest("layers/" + layerId, "addFeatures", params, ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response)
      {
        return RUtil.toMap("featureServiceClient", fsClient,
                "addFeaturesResponse", response.toResponseJson());
      }

    }.execute();
  }

  /**
   * Forwards applyEdits and, in addition, feeds each response into the edit metrics.
   */
  private void applyEdits(final RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException
  {
    RUtil.logger().finest("In applyEdits");
    rreq.set("featureServiceClient", fsClient);

    final String layerName = getLayerName(rreq, layerId);
    Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
    layerBreadcrumb.setName(layerName);

    RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/applyEdits.jsp"),"Apply Edits: " + layerName + " (ID: " + layerId + ")");


    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.postOnly(true);
    cfg.paramsErrorMessage("Unable to perform apply edits operation");
    cfg.executionErrorMessage("Error performing apply edits operation");



    new OperationTemplate(cfg)
      {
        @Override
        protected AGSResponse doOperation(JSONObject params)
        {
          // The response is captured before it is returned, so the metric collector sees it before
          // the template renders it.
          AGSResponse agsResponse = fsClient.handleRequest("layers/" + layerId, "applyEdits", params, ClientAppUtil.createAGSInput(rreq));
          // The response is tied to the service's portal item id for metrics. It runs for whatever
          // handleRequest returns, and then the response is passed on unchanged.
          FeatureServerMetricCollector.recordEdits(agsResponse, fsClient.getPortalItemId());
          return agsResponse;
        }

         @Override
         protected Map<String, Object> requestAttributes(AGSResponse response)
         {
            return RUtil.toMap("featureServiceClient", fsClient,
             "applyEditsResponse", response.toResponseJson());
         }

      }.execute();
  }


   /**
    * Forwards queryRelatedRecords with HTML, JSON, GeoJSON and PGEOJSON output.
    */
   private void queryRelatedRecords(final RRequest rreq, String serviceName, final long layerId)
           throws IOException, ServletException
   {
      RUtil.logger().finest("In queryRelatedRecords, feature layer");
      final String layerName = getLayerName(rreq, layerId);

      Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
      layerBreadcrumb.setName(layerName);

      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/queryRelatedRecords.jsp"),"Query Related Records: " + layerName + " (ID: " + layerId + ")");

      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.GEOJSON, RFormat.PGEOJSON);
      // For a custom data service, only the error messages change, to "not supported". The request
      // is still forwarded below.
      if(fsClient.isCustomdataService())
      {
        cfg.paramsErrorMessage("Query Related Records operation is not supported");
        cfg.executionErrorMessage("Query Related Records operation is not supported");
      }
      else
      {
        cfg.paramsErrorMessage("Unable to perform query related records operation");
        cfg.executionErrorMessage("Error performing query related records operation");
      }

      new OperationTemplate(cfg)
      {
         @Override
         protected AGSResponse doOperation(JSONObject params)
         {
            return fsClient.handleRequest("layers/" + layerId, "queryRelatedRecords", params, ClientAppUtil.createAGSInput(rreq));
         }

         @Override
         protected Map<String, Object> requestAttributes(AGSResponse response)
         {
            return RUtil.toMap("featureServiceClient", fsClient,
             "queryRelatedRecordsResponse", response.toResponseJson());
         }

          @Override
          protected void handleResponse(AGSResponse response) throws ServletException, IOException {
            // Cache-control headers are set before super.handleResponse writes the body, because
            // headers cannot change once the response is committed.
            ClientAppUtil.setCacheControlHeaders(fsClient, rreq);
            super.handleResponse(response);
          }
      }.execute();
   }

   /**
    * Forwards the main query operation. It adds conditional-request handling: If-None-Match
    * becomes the request ETag, and If-Modified-Since is forwarded for GET requests.
    */
   private void query(final RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException
   {
       RUtil.logger().finest("In query, feature layer");
       final String layerName = getLayerName(rreq, layerId);
       rreq.set("featureServiceClient", fsClient);

       Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
       layerBreadcrumb.setName(layerName);

       RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/query.jsp"),
               "Query: " + layerName + " (ID: " + layerId + ")");

       OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
       // KMZ output downloads under the name set just below, and PBF errors are sent back as JSON
       // in handleResponse.
       cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.GEOJSON, RFormat.PGEOJSON, RFormat.PBF);
       cfg.paramsErrorMessage("Unable to perform query operation");
       cfg.executionErrorMessage("Error performing query operation");
       cfg.kmzFileName("query.kmz");
       // The client's If-None-Match value is stored in the request context before the template
       // runs.
       RequestContext.setRequestEtag(rreq.getIfNoneMatchRequestHeader());

       new OperationTemplate(cfg) {
           @Override
           protected AGSResponse doOperation(JSONObject params) {
               // A fresh AGSInput is built on each call, so the header added below affects only
               // this forwarded query.
               AGSInput agsInput = ClientAppUtil.createAGSInput(rreq);
               String ifModifiedSince = rreq.getRequest().getHeader("If-Modified-Since");
               // Pass If-Modified-Since through on GET requests
               if (RestConstants.HTTPMethod.GET.equals(rreq.getRequest().getMethod()) && !RUtil.isEmptyString(ifModifiedSince)) {
                   // Only GET requests with a non-empty If-Modified-Since pass it on. A POST query
                   // never sends it.
                   agsInput.getRequestHeaders().put("If-Modified-Since", ifModifiedSince);
               }
               return fsClient.handleRequest("layers/" + layerId, "query", params, agsInput);
           }

           @Override
           protected Map<String, Object> requestAttributes(AGSResponse response) {
               return RUtil.toMap("featureServiceClient", fsClient,
                       "queryResponse", response.toResponseJson());
           }

           @Override
           protected void handleResponse(AGSResponse response) throws ServletException, IOException {
               // An error cannot be returned as PBF, so an error reply to a PBF request switches
               // the format to JSON before rendering.
               if(response.isErrorResponse() && rreq.getFormat() == RFormat.PBF) {
                   rreq.setFormat(RFormat.JSON);
               }
               ClientAppUtil.setCacheControlHeaders(fsClient, rreq);
               // Copies Last-Modified from the service response into the HTTP response. This has
               // to happen before super.handleResponse commits the output.
               if(response.getResponseProperties().has("Last-Modified")) {
                   rreq.getResponse().setHeader("Last-Modified", response.getResponseProperties().get("Last-Modified").toString());
               }
               super.handleResponse(response);
           }

       }.execute();
   }


  /**
   * Forwards query3D with the same formats and KMZ file name as query. It does not forward
   * If-Modified-Since and does not switch PBF errors to JSON.
   */
  private void query3D(final RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException
  {
    RUtil.logger().finest("In query3D, feature layer");
    final String layerName = getLayerName(rreq, layerId);

    Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
    layerBreadcrumb.setName(layerName);

    RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/query3D.jsp"),
            "Query3D: " + layerName + " (ID: " + layerId + ")");

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.GEOJSON, RFormat.PGEOJSON, RFormat.PBF);
    cfg.paramsErrorMessage("Unable to perform query3D operation");
    cfg.executionErrorMessage("Error performing query3D operation");
    cfg.kmzFileName("query.kmz");
    RequestContext.setRequestEtag(rreq.getIfNoneMatchRequestHeader());

    new OperationTemplate(cfg)
    {
      @Override
      protected AGSResponse doOperation(JSONObject params)
      {
        return fsClient.handleRequest("layers/" + layerId, "query3D", params, ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response)
      {
        return RUtil.toMap("featureServiceClient", fsClient,
                "queryResponse", response.toResponseJson());
      }

      @Override
      protected void handleResponse(AGSResponse response) throws ServletException, IOException {
        ClientAppUtil.setCacheControlHeaders(fsClient, rreq);
        super.handleResponse(response);
      }

    }.execute();
  }


   /**
    * Returns the layer description. It is either built from the client's cached layer JSON or
    * fetched from the service, depending on the service kind, the caching setting and the request
    * parameters.
    */
   private void featureLayer(final RRequest rreq, String serviceName, final long layerId)
      throws IOException, ServletException
   {
      RUtil.logger().finest("In featurelayer");

      final String layerName = getLayerName(rreq, layerId);

      Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
      layerBreadcrumb.setName(layerName);

       RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/featureLayer.jsp"),
               "Layer: " + layerName + " (ID: " + layerId + ")");

      StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      // An ETag is set only when security is enabled, the format is not HTML and caching is
      // enabled on the client. Otherwise no ETag is configured.
      if(rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML && !fsClient.isCachingDisabled())
      {
          cfg.etag(fsClient.getServiceETag());
      }

      new StaticResourceTemplate(cfg)
      {
        @Override
        protected  Map<String, Object> requestAttributes(JSONObject response)
        {
          return RUtil.toMap("featureServiceClient", fsClient, "layerInfo", response);
        }

         @Override
         protected JSONObject doResource()
         {
            // Cached path: not an SDS service, not a custom data service, caching enabled and no
            // returnDomainNames. If any of these fails, the layer is fetched from the service in
            // the else branch.
            if(!fsClient.isSDSService() && !fsClient.isCustomdataService() && !fsClient.isCachingDisabled()
                    && RUtil.isEmptyString(rreq.param("returnDomainNames"))) {
               // On the cached path without returnPbfFeatureEncodings=true, nothing is returned
               // here and control falls through to the plain getLayer lookup at the end.
               if (shouldReturnPBFFeatureEncodings(rreq, fsClient, layerId)) {
                    // The cached layer is re-parsed from its string form, so the key added below
                    // goes on a new object and not on the cached one. A missing layer gives "{}".
                    JSONObject jsonObj = new JSONObject(fsClient.getLayer(layerId) != null ? fsClient.getLayer(layerId).toString() : "{}");
                    if (jsonObj != null) {
                        // A multipatch layer advertises only esriCompressedShapeBuffer. Any other
                        // layer advertises esriDefault and esriCompressedShapeBuffer.
                        if(fsClient.hasMultiPatchGeometryLayer(layerId)) {
                          jsonObj.put("supportedPbfFeatureEncodings", "esriCompressedShapeBuffer");
                        }
                        else {
                          jsonObj.put("supportedPbfFeatureEncodings", "esriDefault,esriCompressedShapeBuffer");
                        }
                    }
                    return jsonObj;
               }
            } else {
               AGSResponse agsResponse = null;
                // Called with a null operation and all request parameters, so the service returns
                // the layer resource itself.
                agsResponse = fsClient.handleRequest("/layers/" + layerId, null, rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq));
                if (agsResponse != null) {
                  JSONObject jsonObj = agsResponse.toResponseJson();
                  // serviceItemId is filled from the client's portal item id only when the service
                  // reply lacks it. A value the service sent is kept.
                  if (jsonObj != null && !jsonObj.has("serviceItemId")) {
                     jsonObj.put("serviceItemId", fsClient.getPortalItemId());
                  }
                  return jsonObj;
                }
            }

            // Reached on the cached path without PBF encodings, or when the forwarded request
            // returned null. A layer the client cannot find becomes a 404.
            JSONObject layer = fsClient.getLayer(layerId);
            if(layer == null)
            {
              throw new HttpException(404, "Layer not found");
            }

            return layer;
         }

      }.execute();
   }

  /**
   * True only when returnPbfFeatureEncodings equals "true" ignoring case, for example "TRUE" but
   * not "1", and the service is an ArcObjects 11 service that is neither SDS nor custom data. The
   * empty check comes first so null never reaches equalsIgnoreCase.
   */
  private boolean shouldReturnPBFFeatureEncodings(RRequest rreq, FeatureServiceClient fsclient, long layerId) {
    return !RUtil.isEmptyString(rreq.param("returnPbfFeatureEncodings")) && rreq.param("returnPbfFeatureEncodings").equalsIgnoreCase("true")
            && !fsclient.isSDSService() && !fsclient.isCustomdataService() && fsclient.isArcObjects11Service() ;
  }

  /**
   * Forwards generateRenderer but renders through the map server's generateRenderer.jsp.
   */
  private void generateRenderer(final RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException
  {
    RUtil.logger().finest("In generateRenderer");

    final String layerName = getLayerName(rreq, layerId);
    Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
    layerBreadcrumb.setName(layerName);

    RView view = RView.newInstance(ClientAppUtil.clientFilePath("/mapserver/generateRenderer.jsp"),"Generate Renderer: " + layerName + " (ID: " + layerId + ")");

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    if(fsClient.isCustomdataService())
    {
      cfg.paramsErrorMessage("Generate Renderer operation is not supported");
      cfg.executionErrorMessage("Generate Renderer operation is not supported");
    }
    else
    {
      cfg.paramsErrorMessage("Unable to perform generate renderer operation");
      cfg.executionErrorMessage("Error performing generate renderer operation");
    }

    new OperationTemplate(cfg)
    {
      @Override
      protected AGSResponse doOperation(JSONObject params)
      {
        return fsClient.handleRequest("layers/" + layerId, "generateRenderer", params, ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response)
      {
        // The JSP reads the client under "mapServiceClient", so that key has to stay even though a
        // feature service client is passed.
        return RUtil.toMap("mapServiceClient", fsClient, "generateRendererResponse", response.toResponseJson());
      }

    }.execute();
  }

  /**
   * Returns only JSON, with no view and no request attributes. The reply comes from the client's
   * cached advanced-symbols layers when possible, and from the service otherwise.
   */
  private void advancedSymbolsLayers(final RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException
  {
    RUtil.logger().finest("In Advanced Symbols layers");

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
    cfg.supportedFormats(RFormat.JSON);
    cfg.emptyQueryStringAllowed(false);
    // gatherParams(true) and emptyQueryStringAllowed(false) control how the template collects and
    // requires query parameters before doOperation runs.
    cfg.gatherParams(true);
    cfg.paramsErrorMessage("Unable to perform Advanced Symbols operation");
    cfg.executionErrorMessage("Error performing Advanced Symbols operation");

    new OperationTemplate(cfg)
    {
      @Override
      protected AGSResponse doOperation(JSONObject params)
      {
        JSONObject advSymbolsLayersJSON = fsClient.getAdvancedSymbolsLayers(layerId);
        // Fetch from the service unless a cached copy can be served
        if (fsClient.isCachingDisabled() || advSymbolsLayersJSON == null || !RUtil.isEmptyString(rreq.param("returnDomainNames")))
        {
          // An empty operation on "/layers/<id>" forwards the plain layer request with the
          // collected params. The AGSInput is built with a null second argument and false as the
          // third.
          AGSResponse agsResponse = fsClient.handleRequest("/layers/" + layerId, "", params,
                  ClientAppUtil.createAGSInput(rreq, null, false));
          advSymbolsLayersJSON = agsResponse != null ? agsResponse.toResponseJson() : null;
          // The fresh result is cached only when caching is enabled and no returnDomainNames was
          // given. With domain names the reply is request-specific.
          if (!fsClient.isCachingDisabled() && RUtil.isEmptyString(rreq.param("returnDomainNames"))) {
            // The cache key holds the layer id, for example "advancedSymbolsLayers_4" for layer 4.
            String advSymbolsKey = "advancedSymbolsLayers_" + String.valueOf(layerId);
            fsClient.cacheToAggregatedResource(advSymbolsKey, advSymbolsLayersJSON);
          }
          return agsResponse;
        }
        else {
          AGSResponse agsResponse = null;
          try {
            // The cached JSON is wrapped as a response from its UTF-8 bytes. If that fails, the
            // catch uses the platform default charset.
            agsResponse = AGSResponse.newInstance(advSymbolsLayersJSON.toString().getBytes("UTF-8"), null);
          }
          catch(Exception ignore)
          {
            agsResponse = AGSResponse.newInstance(advSymbolsLayersJSON.toString().getBytes(), null);
          }
          return agsResponse;
        }
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response)
      {
        // Returning null leaves no attributes for a page. This handler renders JSON only.
        return null;
      }

    }.execute();
  }

  /**
   * Answers returnUpdates=true locally with the layer id and the service time extent. Any other
   * value is forwarded to the service as a plain layer request.
   */
  private void returnUpdates(final RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException
  {
    RUtil.logger().finest("In Return Updates  for layers");

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
    cfg.supportedFormats(RFormat.JSON);
    cfg.emptyQueryStringAllowed(false);
    cfg.gatherParams(true);
    if(fsClient.isCustomdataService())
    {
      cfg.paramsErrorMessage("Return Updates operation is not supported");
      cfg.executionErrorMessage("Return Updates operation is not supported");
    }
    else
    {
      cfg.paramsErrorMessage("Unable to perform Return Updates operation");
      cfg.executionErrorMessage("Error performing Return Updates operation");
    }

    new OperationTemplate(cfg)
    {
      @Override
      protected AGSResponse doOperation(JSONObject params)
      {
        if(params.has("returnUpdates"))
        {
          // JSONObject.getBoolean accepts a boolean, or the strings "true" and "false" in any
          // case, and throws JSONException for other values.
          boolean returnUpdates = params.getBoolean("returnUpdates");
          // Only returnUpdates=true is answered locally. A value of false goes to the service, the
          // same as a request without the parameter.
          if(returnUpdates)
          {
            // Answer with the layer id and the service time extent only
            JSONObject timeInfo = fsClient.featureServiceResource().optJSONObject("timeInfo");
            JSONObject json = new JSONObject();
            json.put("id", layerId);
            // org.json removes a key whose value is null, so without timeInfo the reply is just
            // {"id":5} for layer 5. If timeInfo exists but has no timeExtent, get throws
            // JSONException.
            json.put("timeExtent", timeInfo != null ? timeInfo.get("timeExtent") : null);
            return AGSResponse.newInstance(json.toString().getBytes(), null);
          }
        }

        // Reached when the parameter is absent from the gathered params or is false. The request
        // goes to the service with the same AGSInput settings as the advanced-symbols fetch.
        return fsClient.handleRequest("/layers/" + layerId, "", params,
                ClientAppUtil.createAGSInput(rreq, null, false));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response)
      {
        return null;
      }

    }.execute();
  }

  /**
   * Forwards calculate for layers that advertise supportsCalculate. service() has already rejected
   * it when server editing is disabled.
   */
  private void calculate(final RRequest rreq, String serviceName, final long layerId) throws ServletException, IOException
   {
      RUtil.logger().finest("In calculate on layer");

      // The capability test runs before any view work. An unsupported layer ends the request
      // through throwNotFoundHE.
      rreq.throwNotFoundHE(!fsClient.layerSupportsAdvancedCapabilities(layerId, "supportsCalculate"));

      final String layerName = getLayerName(rreq, layerId);
      Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
      layerBreadcrumb.setName(layerName);

      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/calculate.jsp"),
              "Calculate: " + layerName + " (ID: " + layerId + ")");


      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.paramsErrorMessage("Unable to perform calculate operation");
      cfg.executionErrorMessage("Error performing calculate operation");

      new OperationTemplate(cfg) {
          @Override
          protected AGSResponse doOperation(JSONObject params) {
              return fsClient.handleRequest("layers/" + layerId, "calculate", params, ClientAppUtil.createAGSInput(rreq));
          }

          @Override
          protected Map<String, Object> requestAttributes(AGSResponse response) {
              return RUtil.toMap("serviceClient", fsClient, "response", response.toResponseJson());
          }

      }.execute();
   }

  /**
   * Fetches the layer's "lod" sub-resource as a static resource. Unlike featureLayer, it always
   * sets the service ETag.
   */
  private void lod(final RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException
   {
      RUtil.logger().finest("In featurelayer lod");

      final String layerName = getLayerName(rreq, layerId);

      Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
      layerBreadcrumb.setName(layerName);

       RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/lod.jsp"),
               "Layer: " + layerName + " (ID: " + layerId + ")");

      StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.etag(fsClient.getServiceETag());

      new StaticResourceTemplate(cfg) {
          @Override
          protected Map<String, Object> requestAttributes(JSONObject response) {
              return RUtil.toMap("featureServiceClient", fsClient, "lod", response);
          }

          @Override
          protected JSONObject doResource() {
              AGSResponse agsResponse = null;
              // Null parameters and a null operation: only the sub-resource path and the request's
              // AGSInput go to the service. No response gives a null resource.
              agsResponse = fsClient.handleRequest("/layers/" + layerId + "/lod", null, null, ClientAppUtil.createAGSInput(rreq));
              if (agsResponse != null)
                  return agsResponse.toResponseJson();

              return null;
          }

      }.execute();
   }

  /**
   * Forwards reserveObjectIds. Only POST is accepted, and the result goes to the JSP under
   * "response".
   */
  private void reserveObjectIds(final RRequest rreq, String serviceName, final long layerId) throws ServletException, IOException
   {
      RUtil.logger().finest("In reserveObjectIds on layer");

      final String layerName = getLayerName(rreq, layerId);
      Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
      layerBreadcrumb.setName(layerName);

      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/reserveObjectIds.jsp"),
              "ReserveObjectIds: " + layerName + " (ID: " + layerId + ")");

      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.postOnly(true);
      cfg.paramsErrorMessage("Unable to perform reserveObjectIds operation");
      cfg.executionErrorMessage("Error performing reserveObjectIds operation");

      new OperationTemplate(cfg) {
          @Override
          protected AGSResponse doOperation(JSONObject params) {
              return fsClient.handleRequest("layers/" + layerId, "reserveObjectIds", params, ClientAppUtil.createAGSInput(rreq));
          }

          @Override
          protected Map<String, Object> requestAttributes(AGSResponse response) {
              return RUtil.toMap("serviceClient", fsClient, "response", response.toResponseJson());
          }

      }.execute();
   }

  /**
   * Forwards returnObjectIds with the same POST-only setup as reserveObjectIds.
   */
  private void returnObjectIds(final RRequest rreq, String serviceName, final long layerId) throws ServletException, IOException
   {
      RUtil.logger().finest("In returnObjectIds on layer");

      final String layerName = getLayerName(rreq, layerId);
      Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
      layerBreadcrumb.setName(layerName);

      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/returnObjectIds.jsp"),
              "ReturnObjectIds: " + layerName + " (ID: " + layerId + ")");

      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.postOnly(true);
      cfg.paramsErrorMessage("Unable to perform returnObjectIds operation");
      cfg.executionErrorMessage("Error performing returnObjectIds operation");

      new OperationTemplate(cfg) {
          @Override
          protected AGSResponse doOperation(JSONObject params) {
              return fsClient.handleRequest("layers/" + layerId, "returnObjectIds", params, ClientAppUtil.createAGSInput(rreq));
          }

          @Override
          protected Map<String, Object> requestAttributes(AGSResponse response) {
              return RUtil.toMap("serviceClient", fsClient, "response", response.toResponseJson());
          }

      }.execute();
   }

  /**
   * Fetches the layer's "views" sub-resource with the service ETag. It has the same shape as lod
   * and sources.
   */
  private void views(final RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException
   {
      RUtil.logger().finest("In featurelayer views");

      final String layerName = getLayerName(rreq, layerId);

      Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
      layerBreadcrumb.setName(layerName);

      RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/views.jsp"),
              "Views: " + layerName + " (ID: " + layerId + ")");

      StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.etag(fsClient.getServiceETag());

      new StaticResourceTemplate(cfg) {
          @Override
          protected Map<String, Object> requestAttributes(JSONObject response) {
              return RUtil.toMap("featureServiceClient", fsClient, "views", response);
          }

          @Override
          protected JSONObject doResource() {
              AGSResponse agsResponse = null;
              agsResponse = fsClient.handleRequest("/layers/" + layerId + "/views", null, null, ClientAppUtil.createAGSInput(rreq));
              if (agsResponse != null)
                  return agsResponse.toResponseJson();

              return null;
          }

      }.execute();
   }

  /**
   * Fetches the layer's "sources" sub-resource with the service ETag. A null service response
   * gives a null resource.
   */
  private void sources(final RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException
   {
      RUtil.logger().finest("In featurelayer sources");

      final String layerName = getLayerName(rreq, layerId);

      Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
      layerBreadcrumb.setName(layerName);

      RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/sources.jsp"),
              "Sources: " + layerName + " (ID: " + layerId + ")");

      StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.etag(fsClient.getServiceETag());

      new StaticResourceTemplate(cfg) {
          @Override
          protected Map<String, Object> requestAttributes(JSONObject response) {
              return RUtil.toMap("featureServiceClient", fsClient, "sources", response);
          }

          @Override
          protected JSONObject doResource() {
              AGSResponse agsResponse = null;
              agsResponse = fsClient.handleRequest("/layers/" + layerId + "/sources", null, null, ClientAppUtil.createAGSInput(rreq));
              if (agsResponse != null)
                  return agsResponse.toResponseJson();

              return null;
          }

      }.execute();
   }

  /**
   * Forwards append after adding portal details to the parameters. service() has already rejected
   * it in read-only mode.
   */
  private void append(final RRequest rreq, String serviceName, final long layerId) throws ServletException, IOException
   {
      final String layerName = getLayerName(rreq, layerId);

      Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
      layerBreadcrumb.setName(layerName);

      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/append.jsp"),
              "Append: " + layerName + " (ID: " + layerId + ")");

      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
      cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
      cfg.paramsErrorMessage("Unable to perform append operation");
      cfg.executionErrorMessage("Error performing append operation");

      new OperationTemplate(cfg) {
          @Override
          protected AGSResponse doOperation(JSONObject params) {
              params.optString("appendItemId");
              // The portal item URL, the caller's token and the portal server key are written into
              // params. JSONObject.put replaces any client value under the same keys.
              String itemUrl = ClientAppUtil.getPortalItemUrl();
              params.put("portalItemUrl", itemUrl);
              params.put("portalToken", RUtil.getTokenFromRequest(rreq));
              params.put("serverKey", ClientAppUtil.getPortalServerKey());
              return fsClient.handleRequest("layers/" + layerId, "append", params, ClientAppUtil.createAGSInput(rreq));
          }

          @Override
          protected Map<String, Object> requestAttributes(AGSResponse response) {
              return RUtil.toMap("serviceClient", fsClient, "response", response.toResponseJson());
          }

      }.execute();
   }

    /**
     * Forwards queryTopFeatures with HTML or JSON output. The result goes under "queryResponse",
     * the same key query uses.
     */
    private void queryTopFeatures(final RRequest rreq, String serviceName, final long layerId) throws ServletException, IOException
    {
        final String layerName = getLayerName(rreq, layerId);
        Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);

        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/queryTopFeatures.jsp"),
                "QueryTopFeatures: " + layerName + " (ID: " + layerId + ")");

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform queryTopFeatures operation");
        cfg.executionErrorMessage("Error performing queryTopFeatures operation");

        new OperationTemplate(cfg)
        {
            @Override
            protected AGSResponse doOperation(JSONObject params)
            {
                return fsClient.handleRequest("layers/" + layerId, "queryTopFeatures", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return RUtil.toMap("featureServiceClient", fsClient,
                        "queryResponse", response.toResponseJson());
            }

        }.execute();
    }

  /**
   * Forwards queryAttachments and renders through the shared JSP under /includes. A custom data
   * service changes only the error messages.
   */
  private void queryAttachments(final RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException
  {
    final String layerName = getLayerName(rreq, layerId);
    Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
    layerBreadcrumb.setName(layerName);

    RView view = RView.newInstance(ClientAppUtil.clientFilePath("/includes/queryAttachments.jsp"),
            "QueryAttachments: " + layerName + " (ID: " + layerId + ")");

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    if(fsClient.isCustomdataService())
    {
      cfg.paramsErrorMessage("Query Attachments operation is not supported");
      cfg.executionErrorMessage("Query Attachments operation is not supported");
    }
    else
    {
      cfg.paramsErrorMessage("Unable to perform queryAttachments operation");
      cfg.executionErrorMessage("Error performing queryAttachments operation");
    }

    new OperationTemplate(cfg)
    {
      @Override
      protected AGSResponse doOperation(JSONObject params)
      {
        return fsClient.handleRequest("layers/" + layerId, "queryAttachments", params, ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response)
      {
        return RUtil.toMap("serviceClient", fsClient, "response", response.toResponseJson());
      }

    }.execute();
  }

  /**
   * Forwards queryAnalytic with PBF support. An error reply to a PBF request is switched to JSON
   * before rendering, as in query.
   */
  private void queryAnalytic(final RRequest rreq, String serviceName, final long layerId) throws ServletException, IOException
  {
    final String layerName = getLayerName(rreq, layerId);
    Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
    layerBreadcrumb.setName(layerName);

    RView view = RView.newInstance(ClientAppUtil.clientFilePath("/includes/queryAnalytic.jsp"),
            "QueryAnalytic: " + layerName + " (ID: " + layerId + ")");

    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.PBF);
    cfg.paramsErrorMessage("Unable to perform query Analytic operation");
    cfg.executionErrorMessage("Error performing query Analytic operation");

    new OperationTemplate(cfg)
    {
      @Override
      protected AGSResponse doOperation(JSONObject params)
      {
        return fsClient.handleRequest("layers/" + layerId, "queryAnalytic", params, ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response)
      {
        return RUtil.toMap("featureServiceClient", fsClient, "response", response.toResponseJson());
      }

      @Override
      protected void handleResponse(AGSResponse response) throws ServletException, IOException
      {
        if(response.isErrorResponse() && rreq.getFormat() == RFormat.PBF)
        {
          rreq.setFormat(RFormat.JSON);
        }
        super.handleResponse(response);
      }

    }.execute();
  }

    /**
     * Forwards queryDateBins, but only for SDS services. Every other service gets 501.
     */
    private void queryDateBins(final RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException
    {
        RUtil.logger().finest("In queryDateBins, feature layer");
        final String layerName = getLayerName(rreq, layerId);
        Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);

        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/queryDateBins.jsp"),
                "Query DateBins: " + layerName + " (ID: " + layerId + ")");

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.GEOJSON, RFormat.PGEOJSON, RFormat.PBF);
        cfg.paramsErrorMessage("Unable to perform queryDateBins operation");
        cfg.executionErrorMessage("Error performing queryDateBins operation");
        // The ETag is recorded before the service-type check, so it is already set when the 501 is
        // thrown.
        RequestContext.setRequestEtag(rreq.getIfNoneMatchRequestHeader());
        if(!fsClient.isSDSService())
        {
            throw new HttpException(501, "QueryDateBins operation is not supported for this service" );
        }

        new OperationTemplate(cfg)
        {
            @Override
            protected AGSResponse doOperation(JSONObject params)
            {
                return fsClient.handleRequest("layers/" + layerId, "queryDateBins", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return RUtil.toMap("featureServiceClient", fsClient, "response", response.toResponseJson());
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException
            {
                // PBF errors are turned into JSON, and then cache-control headers are applied
                // before the body is written.
                if(response.isErrorResponse() && rreq.getFormat() == RFormat.PBF)
                {
                    rreq.setFormat(RFormat.JSON);
                }
                ClientAppUtil.setCacheControlHeaders(fsClient, rreq);
                super.handleResponse(response);
            }

        }.execute();
    }


  /**
   * Forwards queryBins for SDS services only. Unlike queryDateBins, it does not switch PBF errors
   * to JSON.
   */
  private void queryBins(final RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException
    {
        RUtil.logger().finest("In queryBins, feature layer");
        final String layerName = getLayerName(rreq, layerId);
        Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);

        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/queryBins.jsp"),
                "Query Bins: " + layerName + " (ID: " + layerId + ")");

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.GEOJSON, RFormat.PGEOJSON, RFormat.PBF);
        cfg.paramsErrorMessage("Unable to perform queryBins operation");
        cfg.executionErrorMessage("Error performing queryBins operation");
        RequestContext.setRequestEtag(rreq.getIfNoneMatchRequestHeader());
        if(!fsClient.isSDSService())
        {
            throw new HttpException(501, "queryBins operation is not supported for this service" );
        }

        new OperationTemplate(cfg)
        {
            @Override
            protected AGSResponse doOperation(JSONObject params)
            {
                return fsClient.handleRequest("layers/" + layerId, "queryBins", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return RUtil.toMap("featureServiceClient", fsClient, "response", response.toResponseJson());
            }

            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException
            {
                ClientAppUtil.setCacheControlHeaders(fsClient, rreq);
                super.handleResponse(response);
            }

        }.execute();
    }


    /**
     * Forwards getEstimates and renders through the shared estimates.jsp under /includes.
     */
    private void getEstimates(final RRequest rreq, String serviceName, final long layerId) throws ServletException, IOException
    {
        final String layerName = getLayerName(rreq, layerId);

        Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);

        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/includes/estimates.jsp"),
                "Estimates: " + layerName + " (ID: " + layerId + ")");


        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform estimates operation");
        cfg.executionErrorMessage("Error performing estimates operation");

        new OperationTemplate(cfg)
        {
            @Override
            protected AGSResponse doOperation(JSONObject params)
            {
                return fsClient.handleRequest("layers/" + layerId, "getEstimates", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response)
            {
                return RUtil.toMap("serviceClient", fsClient, "response", response.toResponseJson());
            }

        }.execute();
    }

  /**
   * Shared body for the asset and 3D operations. The operation name chooses the JSP path, the
   * title, the error messages and the forwarded operation.
   */
  private void assetOperation(final RRequest rreq, String serviceName, final long layerId, String operation) throws IOException, ServletException
  {
    String layerName = getLayerName(rreq, layerId);
    Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
    layerBreadcrumb.setName(layerName);

    // Page title from the operation name, e.g. "queryAssets" -> "Query Assets"
    int idx = operation.indexOf("Assets");
    // Worked cases: "hasAssets" has idx 3 and gives "Has Assets", "cleanupAssets" gives "Cleanup
    // Assets", and "convert3D" has idx -1 and gives "Convert3D".
    String title = operation.substring(0, 1).toUpperCase() + (idx < 0 ? operation.substring(1) : operation.substring(1, idx) + " " + operation.substring(idx));

    // The JSP path is built from the operation name, for example
    // "/featureserver/uploadAssets.jsp", so each operation passed in needs a page of that name.
    RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/" + operation + ".jsp"),
            title + ": " + layerName + " (ID: " + layerId + ")");


    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.paramsErrorMessage("Unable to perform " + operation + " operation");
    cfg.executionErrorMessage("Error performing " + operation + " operation");

    new OperationTemplate(cfg)
    {
      @Override
      protected AGSResponse doOperation(JSONObject params)
      {
        // The operation parameter is used inside the anonymous class, which Java allows because it
        // is never reassigned.
        return fsClient.handleRequest("layers/" + layerId, operation, params, ClientAppUtil.createAGSInput(rreq));
      }

      @Override
      protected Map<String, Object> requestAttributes(AGSResponse response)
      {
        return RUtil.toMap("serviceClient", fsClient, "response", response.toResponseJson());
      }

    }.execute();
  }

  private void hasAssets(final RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException
  {
    // Passes through with the operation name that is forwarded to the service and used for the JSP
    // file.
    assetOperation(rreq, serviceName, layerId, "hasAssets");
  }


  private void queryAssets(final RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException
  {
    assetOperation(rreq, serviceName, layerId, "queryAssets");
  }


  private void convert3D(final RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException
  {
    assetOperation(rreq, serviceName, layerId, "convert3D");
  }


  private void uploadAssets(final RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException
  {
    // uploadAssets, like cleanupAssets, reaches here only when the read-only guard in service()
    // let it through.
    assetOperation(rreq, serviceName, layerId, "uploadAssets");
  }


  private void cleanupAssets(final RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException
  {
    assetOperation(rreq, serviceName, layerId, "cleanupAssets");
  }

  /**
   * Fetches the layer's "relationshipsFor3D" sub-resource as a static resource with the service
   * ETag, following the same pattern as views and sources.
   */
  private void relationshipsFor3D(final RRequest rreq, String serviceName, final long layerId) throws IOException, ServletException
  {
    RUtil.logger().finest("In featurelayer sources");

    final String layerName = getLayerName(rreq, layerId);

    Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
    layerBreadcrumb.setName(layerName);

    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/relationshipsFor3D.jsp"),
            "RelationshipsFor3D: " + layerName + " (ID: " + layerId + ")");

    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
    cfg.etag(fsClient.getServiceETag());

    new StaticResourceTemplate(cfg) {
      @Override
      protected Map<String, Object> requestAttributes(JSONObject response) {
        return RUtil.toMap("featureServiceClient", fsClient, "relationshipsFor3D", response);
      }

      @Override
      protected JSONObject doResource() {
        AGSResponse agsResponse = null;
        // The sub-resource path follows "/layers/<id>/" with null operation and parameters. No
        // response gives a null resource for the template.
        agsResponse = fsClient.handleRequest("/layers/" + layerId + "/relationshipsFor3D", null, null, ClientAppUtil.createAGSInput(rreq));
        if (agsResponse != null)
          return agsResponse.toResponseJson();

        return null;
      }

    }.execute();
  }


}
