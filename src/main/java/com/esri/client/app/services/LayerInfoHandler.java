/*
 * Serves item info, thumbnail and metadata requests for one layer of a service, choosing a path
 * from the operation named in the request. For FeatureServer services it first asks the feature
 * service client whether the service is SDS or custom-data: those two kinds are refused item info
 * and thumbnails, and SDS services read and update metadata through the feature service client
 * instead of the map service client. Both metadata paths share one static transformer. Raw
 * metadata XML always goes through the "filter" transform, then optionally through a requested
 * format and output style, and is written back as XML or HTML. Each path renames the layer
 * breadcrumb stored on the request to the layer's name.
 */
package com.esri.client.app.services;

import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import org.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.ClientFactory;
import com.esri.client.app.ClientRequestParser;
import com.esri.client.app.metadata.MetadataTransformer;
import com.esri.client.app.metadata.MetadataTransformerConfig;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.featureserver.FeatureServiceClient;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.rf.Breadcrumb;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.RequestContext;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

public class LayerInfoHandler  implements RHandler {
	
	/**
	 * Built once when the class loads, from the "metadata-transform-mappings" client property, and
	 * shared by every request this handler serves.
	 */
	static MetadataTransformerConfig metadataTransformConfig = new MetadataTransformerConfig(ClientFactory.getClientProperties().getProperty("metadata-transform-mappings"));	
	/**
	 * The single transformer used by both metadata paths for the "filter" step and for any
	 * requested format and output.
	 */
	static MetadataTransformer metadataTransformer =  new MetadataTransformer(metadataTransformConfig);

    /**
     * Dispatches on the operation after classifying the service. Operations other than iteminfo,
     * thumbnail and metadata match no branch, and nothing is written.
     */
    @Override	
	public void service(RRequest rreq) throws IOException, ServletException {
		String serviceName = rreq.getNamedToken("serviceName");
		String serviceType = rreq.getNamedToken("serviceType");
		boolean isSDS = false;
		boolean isCustomdata = false;
		// The check ignores case. Any other service type leaves both flags false, so it always
		// takes the map service paths.
		if(serviceType.equalsIgnoreCase("FeatureServer")) {
			FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
			if(fsclient.isSDSService()) isSDS = true;			
			if(fsclient.isCustomdataService()) isCustomdata = true;
		}
		// Parsed after the service check. A non-numeric layerId token makes Long.parseLong throw
		// NumberFormatException.
		long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
		if(rreq.isOperation("iteminfo")) {
			if(isSDS || isCustomdata) {
				rreq.throwNotFoundHE(true);
			}
			else {
				layerItemInfo(rreq,serviceName, layerId);
			}
		}
		else if(rreq.isOperation("thumbnail")) {
			if(isSDS || isCustomdata) {
				rreq.throwNotFoundHE(true);
			}
			else {
				layerThumbnail(rreq,serviceName, layerId);
			}
		}
		else if(rreq.isOperation("metadata")) {
			// Only SDS services use the feature service metadata path. Custom-data services still
			// read metadata through the map service client.
			if (isSDS) {
				// A non-empty "update" token selects the update operation. Its breadcrumb is added
				// before the update runs.
				if(!RUtil.isEmptyString(rreq.getNamedToken("update"))) {
					rreq.addOperationBreadcrumb(ClientUrlUtil.layer(rreq)+"/metadata/update","update");
					layerMetadataUpdate(rreq,serviceName, layerId);	
				}
				else {
					layerMetadataForSDS(rreq,serviceName, layerId);	
				}
				
			}
			else {
				layerMetadata(rreq,serviceName, layerId);	
			}
		}
	}
	
	/**
	 * Runs "updateLayerMetadata" against "layers/<layerId>" of the feature service through an
	 * OperationTemplate. The template renders updateLayerMetadata.jsp for HTML and also supports
	 * JSON.
	 */
	private void layerMetadataUpdate(RRequest rreq, String serviceName, long layerId) 
			throws ServletException, IOException
	{
		RUtil.logger().fine("In layer Metadata Update");
		FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		// The layer name is looked up only for HTML. For other formats the breadcrumb shows the id
		// as text, so layer 3 becomes "3".
		String layerName =  rreq.isFormatIn(RFormat.HTML) ?
				fsclient.getLayerName(layerId): Long.toString(layerId);
		Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/updateLayerMetadata.jsp"), "Update Metadata");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to perform Update Layer operation");
		cfg.executionErrorMessage("Error performing Update Layer operation");
		// Passes the client's If-None-Match header on as the request etag before the operation
		// executes.
		RequestContext.setRequestEtag(rreq.getIfNoneMatchRequestHeader());
		new OperationTemplate(cfg) {
			@Override protected Map<String,Object> requestAttributes(AGSResponse response) {
				// The JSP receives the feature service client and the operation's response as
				// JSON.
				return RUtil.toMap(new Object[]{"featureServiceClient",fsclient,"response",response.toResponseJson()});
			}

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return fsclient.handleRequest("layers/"+layerId, "updateLayerMetadata", params,ClientAppUtil.createAGSInput(rreq));
			}
		}.execute();
	}
	
	/**
	 * Reads "layers/<layerId>/iteminfo" from the map service and hands it to iteminfo.jsp as
	 * "itemInfo" through a StaticResourceTemplate.
	 */
	private void layerItemInfo(RRequest rreq, String serviceName, long layerId)
			throws ServletException, IOException	{
		RUtil.logger()
				.finest("In itemInfo");
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/services/info/iteminfo.jsp"), "ItemInfo");
		MapServiceClient msclient = new MapServiceClient(serviceName);
		String layerName = msclient.getLayerName(layerId);
		JSONObject layer =  msclient.getLayer(layerId);
		// Item info is offered only when the layer exists and its "hasMetadata" is true. A missing
		// key counts the same as false.
		if(layer == null || !layer.has("hasMetadata") || !layer.optBoolean("hasMetadata")) {
			RUtil.logger().log(Level.WARNING,"ItemInfo is not avaliable on this layer "+layerName);
			rreq.throwNotFoundHE(true);
		}
		Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.executionErrorMessage("Error in getting ItemInfo for layer "+layerName);
		new StaticResourceTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap(new Object[]{"itemInfo", response});
			}

			@Override
			protected JSONObject doResource() {
				// Any failure while fetching is logged and turned into a null resource rather than
				// an exception.
				try{

					AGSResponse agsResponse = msclient.handleRequest("layers/"+layerId+"/iteminfo", "", null,ClientAppUtil.createAGSInput(rreq));
					return agsResponse.toResponseJson();
				}catch(Exception e){
					RUtil.logger().log(Level.WARNING,"Error in getting ItemInfo for the layer "+layerName,e);
					return null;
				}
			}
		}.execute();

	}



	/**
	 * Streams the layer's thumbnail bytes straight to the client. It uses the upstream
	 * Content-Type, or "application/octet-stream" when none is given.
	 */
	private void layerThumbnail(RRequest rreq, String serviceName, long layerId) throws ServletException, IOException {
		MapServiceClient msclient = new MapServiceClient(serviceName);
		String layerName = msclient.getLayerName(layerId);
		JSONObject layer =  msclient.getLayer(layerId);
		// Thumbnails follow the same "hasMetadata" rule as item info.
		if(layer == null || !layer.has("hasMetadata") || !layer.optBoolean("hasMetadata")) {
			RUtil.logger().log(Level.WARNING,"Thumbnail is not avaliable on this layer "+layerName);
			rreq.throwNotFoundHE(true);
		}
		Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);
		
		
		try{
			AGSResponse agsResponse = msclient.handleRequest("layers/"+layerId+"/thumbnail", "", null,ClientAppUtil.createAGSInput(rreq));
			String contentType = agsResponse.getResponseProperties().optString("Content-Type", "application/octet-stream");
			// A missing body becomes a 404 HttpException. The catch below logs it and rethrows it
			// like any other failure.
			if(agsResponse.getResponse()==null)
			{
				throw new HttpException(404,"Thumbnail not Found");
			}
			rreq.writeByteArrayResponse(agsResponse.getResponse(), RUtil.toMap(new Object[]{"Content-Type",contentType}));
		}catch(Exception e){
			RUtil.logger().log(Level.WARNING,"Error in getting Thumbnail for the layer "+layerName,e);
			throw e;
		}		
		
	}

	/**
	 * Fetches the layer's metadata XML from the map service, always filters it, and then converts
	 * it when "format" is given. The result is written with a Content-Security-Policy header.
	 */
	private void layerMetadata(RRequest rreq, String serviceName, long layerId) throws ServletException, IOException {

		RUtil.logger().finest("In serviceMetadata");
		MapServiceClient msclient = new MapServiceClient(serviceName);
		String layerName = msclient.getLayerName(layerId);
		JSONObject layer =  msclient.getLayer(layerId);
		if(layer == null || !layer.has("hasMetadata") || !layer.optBoolean("hasMetadata")) {
			RUtil.logger().log(Level.WARNING,"Metadata is not avaliable on this layer "+ layerName);
			rreq.throwNotFoundHE(true);
		}
		Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);
		// Fetched before the try block, so a failure here escapes without being mapped to the
		// invalid-format error.
		AGSResponse agsResponse = msclient.handleRequest("layers/"+layerId+"/metadata", "", null,ClientAppUtil.createAGSInput(rreq));
		try{
			String format = rreq.param("format");
			String output = rreq.param("output");
			// When "output" is empty, an "f" value containing "html" in any case sets output to
			// "html". For example, f=HTML gives output "html".
			if(RUtil.isEmptyString(output)) {
				String str = rreq.param("f");
				if( str != null && str.matches("(?i).*html.*"))
					output ="html";
			}
			
			// Stays XML unless an output style is applied below.
			String contentType = "text/xml;charset=UTF-8";
			byte [] bytes = agsResponse.getResponse();
			if(bytes == null) {
				RUtil.logger().log(Level.WARNING,"Error in getting Metadata for the layer "+ layerName);
				rreq.throwNotFoundHE(true);
			}
			
			// The "filter" transform runs on every response. A null result is treated as a
			// transform error.
			String xmlout = metadataTransformer.transformDocToXML(new ByteArrayInputStream(bytes), "filter", null);
			if(xmlout == null) {
				RUtil.logger().log(Level.WARNING,"Error in filtering Metadata for the layer "+ layerName);
				rreq.throwInvalidFormatHE("Error transforming metadata for the layer");
			}			
			bytes = xmlout.getBytes("UTF-8");
			if(!RUtil.isEmptyString(format)) {
				// With portal-token authentication, "default" is replaced by the portal account's
				// default metadata format. In every other case the format passes through as given.
				if( format.equalsIgnoreCase("default") && SecurityFactory.getSecurityConfig().getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) {
					format = ClientAppUtil.getPortalAccountDefaultMetadataFormat(rreq);
				}
				ByteArrayInputStream bis =new ByteArrayInputStream(bytes);
				
				// With no output style, one transform to the requested format produces XML.
				if (RUtil.isEmptyString(output)) {
					xmlout = metadataTransformer.transformDocToXML(bis, format, null);
				}
				else {
					// With an output style there are two passes: first to the requested format,
					// which must not be empty, then the same format with the output style, which
					// yields HTML.
					xmlout = metadataTransformer.transformDocToXML(bis, format, null);
					if(RUtil.isEmptyString(xmlout)) {
						RUtil.logger().log(Level.WARNING,"Error transforming metadata for the layer "+ layerName+" for format "+format);
						rreq.throwInvalidFormatHE("Error transforming metadata for the layer");
					}
					xmlout = metadataTransformer.transformDocToXML(new ByteArrayInputStream(xmlout.getBytes("UTF-8")) , format, output);
					
					contentType = "text/html;charset=UTF-8";
				}
				if(xmlout == null) {
					RUtil.logger().log(Level.WARNING,"Error in transforming Metadata for the layer "+ layerName+" for format "+format +" and output "+output);
					rreq.throwInvalidFormatHE("Error transforming metadata for the layer");
				}
				bytes = xmlout.getBytes("UTF-8");
			}
			
			rreq.writeByteArrayResponse(bytes, RUtil.toMap(new Object[]{"Content-Type",contentType,"Content-Security-Policy",RUtil.getCSPValue()}));
		}catch(HttpException e) {
			throw e;
		}catch(Exception e) {
			RUtil.logger().log(Level.WARNING,"Error in transforming Metadata for the layer "+ layerName,e);
			rreq.throwInvalidFormatHE("Error transforming metadata for the layer");
		}

	}
	

	private void layerItemInfoForSDS(RRequest rreq,  String serviceName,long layerId)
			throws ServletException, IOException	{
		RUtil.logger()
				.finest("In itemInfo");
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/services/info/iteminfo.jsp"), "ItemInfo");
		FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		String layerName = fsclient.getLayerName(layerId);
		JSONObject layer =  fsclient.getLayer(layerId);
		if(layer == null || !layer.has("hasMetadata") || !layer.optBoolean("hasMetadata")) {
			RUtil.logger().log(Level.WARNING,"ItemInfo is not avaliable on this layer "+layerName);
			rreq.throwNotFoundHE(true);
		}
		Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.executionErrorMessage("Error in getting ItemInfo for layer "+layerName);
		new StaticResourceTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return RUtil.toMap(new Object[]{"itemInfo", response});
			}

			@Override
			protected JSONObject doResource() {
				try{

					AGSResponse agsResponse = fsclient.handleRequest("layers/"+layerId, "iteminfo", null,ClientAppUtil.createAGSInput(rreq));
					
					return agsResponse.toResponseJson();
				}catch(Exception e){
					RUtil.logger().log(Level.WARNING,"Error in getting ItemInfo for the layer "+layerName,e);
					return null;
				}
			}
		}.execute();

	}



	private void layerThumbnailForSDS(RRequest rreq,  String serviceName, long layerId) throws ServletException, IOException {
		
		FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		String layerName = fsclient.getLayerName(layerId);
		JSONObject layer =  fsclient.getLayer(layerId);
		if(layer == null || !layer.has("hasMetadata") || !layer.optBoolean("hasMetadata")) {
			RUtil.logger().log(Level.WARNING,"Thumbnail is not avaliable on this layer "+layerName);
			rreq.throwNotFoundHE(true);
		}
		Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);
		try{
			AGSResponse agsResponse = fsclient.handleRequest("layers/"+layerId, "thumbnail", null,ClientAppUtil.createAGSInput(rreq));
			String contentType = agsResponse.getResponseProperties().optString("Content-Type", "application/octet-stream");
			
			rreq.writeByteArrayResponse(agsResponse.getResponse(), RUtil.toMap(new Object[]{"Content-Type",contentType}));
		}catch(Exception e){
			RUtil.logger().log(Level.WARNING,"Error in getting Thumbnail for the layer "+layerName,e);
		}	
		
	}
	

	/**
	 * Follows the same filter, format and output pipeline as the map service path, but reads from
	 * the feature service. It requires only that the layer exists, not that it has "hasMetadata".
	 */
	private void layerMetadataForSDS(RRequest rreq,  String serviceName, long layerId) throws ServletException, IOException {
		
		RUtil.logger().finest("In serviceMetadata");
		FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		String layerName = fsclient.getLayerName(layerId);
		JSONObject layer =  fsclient.getLayer(layerId);
		if(layer == null ) {
			RUtil.logger().log(Level.WARNING,"Metadata is not avaliable on this layer "+ layerName);
			rreq.throwNotFoundHE(true);
		}
		Breadcrumb layerBreadcrumb = (Breadcrumb)rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
		layerBreadcrumb.setName(layerName);
		// The feature service client is called with path "layers/<layerId>" and operation
		// "metadata", rather than with a path suffix.
		AGSResponse agsResponse = fsclient.handleRequest("layers/"+layerId, "metadata", null,ClientAppUtil.createAGSInput(rreq));
		try{
			String format = rreq.param("format");
			String output = rreq.param("output");
			if(RUtil.isEmptyString(output)) {
				String str = rreq.param("f");
				if( str != null && str.matches("(?i).*html.*"))
					output ="html";
			}
			
			String contentType = "text/xml;charset=UTF-8";
			byte [] bytes = agsResponse.getResponse();
			if(bytes == null) {
				RUtil.logger().log(Level.WARNING,"Error in getting Metadata for the layer "+ layerName);
				rreq.throwNotFoundHE(true);
			}
			
			String xmlout = metadataTransformer.transformDocToXML(new ByteArrayInputStream(bytes), "filter", null);
			if(xmlout == null) {
				RUtil.logger().log(Level.WARNING,"Error in filtering Metadata for the layer "+ layerName);
				rreq.throwInvalidFormatHE("Error transforming metadata for the layer");
			}
			
			bytes = xmlout.getBytes("UTF-8");
			if(!RUtil.isEmptyString(format)) {
				if( format.equalsIgnoreCase("default") && SecurityFactory.getSecurityConfig().getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) {
					format = ClientAppUtil.getPortalAccountDefaultMetadataFormat(rreq);
				}
				ByteArrayInputStream bis =new ByteArrayInputStream(bytes);
				
				if (RUtil.isEmptyString(output)) {
					xmlout = metadataTransformer.transformDocToXML(bis, format, null);
					
				}
				else {
					xmlout = metadataTransformer.transformDocToXML(bis, format, null);
					if(RUtil.isEmptyString(xmlout)) {
						RUtil.logger().log(Level.WARNING,"Error transforming metadata for the layer "+ layerName+" for format "+format);
						rreq.throwInvalidFormatHE("Error transforming metadata for the layer");
					}
					xmlout = metadataTransformer.transformDocToXML(new ByteArrayInputStream(xmlout.getBytes("UTF-8")), format, output);
					contentType = "text/html;charset=UTF-8";
				}
				if(xmlout == null) {
					RUtil.logger().log(Level.WARNING,"Error in transforming Metadata for the layer "+ layerName+" for format "+format +" and output "+output);
					rreq.throwInvalidFormatHE("Error transforming metadata for the layer");
				}
				bytes = xmlout.getBytes("UTF-8");
			}
			
			rreq.writeByteArrayResponse(bytes, RUtil.toMap(new Object[]{"Content-Type",contentType,"Content-Security-Policy",RUtil.getCSPValue()}));
		}catch(HttpException e) {
			throw e;
		}catch(Exception e) {
			RUtil.logger().log(Level.WARNING,"Error in transforming Metadata for the layer "+ layerName,e);
			rreq.throwInvalidFormatHE("Error transforming metadata for the layer");
		}

	}
	
	
	
}
