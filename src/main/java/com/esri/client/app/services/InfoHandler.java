/*
 * Answers per-service requests by operation: item info as JSON or HTML, the raw thumbnail,
 * metadata XML with optional transformation, or a plain info page. service reads the folder,
 * service and type tokens from the request path, rewrites extension service types to MapServer,
 * and dispatches on the operation. Item info, thumbnail and metadata come from static methods of a
 * discovery admin utility class that is looked up by name and called through reflection on every
 * request. Failures become HttpException, except that a failed thumbnail lookup yields null. One
 * metadata transformer, built when the class loads, is shared by all requests.
 */
package com.esri.client.app.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import org.json.JSONObject;
import com.esri.client.ClientFactory;
import com.esri.client.app.metadata.MetadataTransformer;
import com.esri.client.app.metadata.MetadataTransformerConfig;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.featureserver.FeatureServiceClient;
import com.esri.client.services.ServiceInfoData;
import com.esri.client.util.IOUtil;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Level;

public class InfoHandler implements RHandler {
	/**
	 * Built once from the client property "metadata-transform-mappings" and shared by every
	 * request through the static transformer below.
	 */
	static MetadataTransformerConfig metadataTransformConfig = new MetadataTransformerConfig(ClientFactory.getClientProperties().getProperty("metadata-transform-mappings"));
    static MetadataTransformer metadataTransformer = new MetadataTransformer(metadataTransformConfig);
	
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
    	String folderName = rreq.getNamedToken("folderName");
    	String serviceName = rreq.getNamedToken("serviceName");
    	String serviceType = rreq.getNamedToken("serviceType");

    	boolean isSDS = false;
    	boolean isCustomdata = false;
    	// Only a FeatureServer is probed for the SDS and custom-data flags; for any other type
    	// both flags stay false.
    	if (serviceType.equalsIgnoreCase("FeatureServer")) {
    		FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
    		if (fsclient.isSDSService())
    			isSDS = true;
    		if (fsclient.isCustomdataService())
    			isCustomdata = true;
    	}
    	
    	// Any type ClientAppUtil counts as an extension is looked up as MapServer, except a
    	// FeatureServer flagged SDS or custom data, which keeps its own type.
    	if (ClientAppUtil.isExtensionServiceType(serviceType) && !isSDS && !isCustomdata)
    		serviceType = "MapServer";
    	
        // Any other operation, or none, falls through to the plain info page.
        if (rreq.isOperation("iteminfo")) {
            itemInfo(rreq, folderName, serviceName, serviceType);
        } else if (rreq.isOperation("thumbnail")) {
            serviceThumbnail(rreq, folderName, serviceName, serviceType);
        } else if (rreq.isOperation("metadata")) {
            serviceMetadata(rreq, folderName, serviceName, serviceType);
        } else {
            info(rreq, serviceName);
        }
    }

    /**
     * Renders only HTML; the template gets a null resource and null request attributes, so the JSP
     * receives nothing but the view title built from the service name.
     */
    private void info(RRequest rreq, final String serviceName) throws ServletException, IOException {
        RUtil.logger().finest("In info");
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/services/info/info.jsp"), "Info (" + serviceName + ")");
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML);
        cfg.executionErrorMessage("Error in getting Info for service ");            
        new StaticResourceTemplate(cfg) {
            
            @Override
            protected JSONObject doResource() {
                return null;
            }
            
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return null;
            }

        }.execute();
    }
    
    private void itemInfo(RRequest rreq, final String folderName, final String serviceName, final String serviceType) throws ServletException, IOException {
        RUtil.logger().finest("In itemInfo");
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/services/info/iteminfo.jsp"), "ItemInfo");
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.executionErrorMessage("Error in getting ItemInfo for service " + serviceName);

        // Item info is fetched here for the ETag check and fetched again in doResource, so the
        // admin lookup runs twice whenever content is sent.
        JSONObject jsonObject = getServiceIteminfo(folderName, serviceName, serviceType);
        // if jsonObject is null we always send the content
        if(jsonObject != null && rreq.etagMatch(Integer.toHexString(jsonObject.toString().hashCode()))) {
            return;
        }
        
        new StaticResourceTemplate(cfg) {
            
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                // The JSP reads the fetched JSON under the attribute name "itemInfo".
                return RUtil.toMap("itemInfo", response);
            }
            
            @Override
            protected JSONObject doResource() {
                try {
                    return getServiceIteminfo(folderName, serviceName, serviceType);
                } catch (Exception e) {
                    RUtil.logger().log(Level.WARNING, "Error in getting ItemInfo for service " + serviceName, e);
                    // Failures inside the template surface as HttpException with the cause kept
                    // for the log.
                    throw new HttpException(e.getMessage(), e);
                }
            }
        }.execute();
    }

    private void serviceThumbnail(RRequest rreq, final String folderName, final String serviceName, final String serviceType) throws ServletException, IOException {
        RUtil.logger().finest("In serviceThumbnail");
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/services/info/iteminfo.jsp"), "ItemInfo");
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.executionErrorMessage("Error in getting Thumbnail for service " + serviceName);
        
		// A missing result or stream becomes a 404; otherwise the stream is written as is, with
		// application/octet-stream used when the data has no content type.
		ServiceInfoData siData = getServiceThumbnail(folderName, serviceName, serviceType);
		if (siData == null || siData.getInputStream() == null)
			throw new HttpException(404, "Thumbnail not found");
		else
			rreq.writeResponse(siData.getInputStream(), RUtil.toMap("Content-Type", siData.getContentType() != null?siData.getContentType():"application/octet-stream"));
    }
    
    private void serviceMetadata(RRequest rreq, final String folderName, final String serviceName, final String serviceType) throws ServletException, IOException {
        RUtil.logger().finest("In serviceMetadata");
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/services/info/iteminfo.jsp"), "Metadata");
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.executionErrorMessage("Error in getting Metadata for service " + serviceName);
        
        try {
			ServiceInfoData siData = getServiceMetadata(folderName, serviceName, serviceType);
			// With no metadata the method returns without writing a body.
			if (siData == null || siData.getInputStream() == null) {
				return;
			}
			else {
				String format = rreq.param("format");
				String output = rreq.param("output");
				// in case output is not set
				if (RUtil.isEmptyString(output)) {
					String str = rreq.param("f");
					if (str != null && str.matches("(?i).*html.*"))
						output = "html";
				}
				// The whole stream is read into memory because the transform path needs fresh
				// streams over the same bytes.
				byte[] bytes = IOUtil.readFromStream(siData.getInputStream());
				
				String xmlout = null;
				String contentType = "text/xml;charset=UTF-8";

				boolean isTransform = false;
				// Any non-empty format turns transformation on; "default" under portal token
				// authentication is replaced by the portal account's default metadata format.
				if (!RUtil.isEmptyString(format)) {
					isTransform = true;
					if (format.equalsIgnoreCase("default") && SecurityFactory.getSecurityConfig().getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) {
						format = ClientAppUtil.getPortalAccountDefaultMetadataFormat(rreq);
					}
				}
				
				if (isTransform) {
					ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
					// With no output, a single pass turns the metadata into XML in the requested
					// format and the response stays text/xml.
					if (RUtil.isEmptyString(output)) {
						xmlout = metadataTransformer.transformDocToXML(bis, format, null);
					} else {
						// With an output, a first pass makes XML and a second pass renders that
						// XML, re-encoded as UTF-8, into the output, sent as HTML.
						xmlout = metadataTransformer.transformDocToXML(bis, format, null);
						// An empty intermediate result is logged, and the method returns without a
						// response body.
						if (RUtil.isEmptyString(xmlout)) {
			                RUtil.logger().log(Level.WARNING, "Error transforming metadata for the service");
			                return;
						}
						xmlout = metadataTransformer.transformDocToXML(new ByteArrayInputStream(xmlout.getBytes("UTF-8")), format, output);
						contentType = "text/html;charset=UTF-8";
					}
					
					if (xmlout == null) {
						RUtil.logger().log(Level.WARNING, "Error transforming metadata for the service");
						return;
					}
					// The transformed text replaces the raw bytes; when no format is given, the
					// original bytes go out unchanged as text/xml.
					bytes = xmlout.getBytes("UTF-8");
				}
                // Every metadata response carries the Content-Security-Policy value that RUtil
                // supplies.
                rreq.writeByteArrayResponse(bytes, RUtil.toMap("Content-Type", contentType, "Content-Security-Policy", RUtil.getCSPValue()));
			}
		} catch (Exception e) {
			RUtil.logger().log(Level.WARNING, "Error transforming metadata for the service");
			// HttpExceptions, such as the 404 from getServiceMetadata, pass through unchanged so
			// their status survives; anything else is wrapped.
			if (e instanceof HttpException)
				throw (HttpException)e;
			else
				throw new HttpException(e.getMessage(), e);
		}
    }
  
    private JSONObject getServiceIteminfo(String folderName, String serviceName, String serviceType) {
    	try {
		    // The class is resolved by name on each call, so if it cannot be loaded the request
		    // fails with an HttpException.
		    Class<?> objClass = Class.forName("com.esri.discovery.app.util.DiscoveryAdminUtil");
		    Method m = objClass.getDeclaredMethod("getServiceIteminfo", new Class[] {String.class, String.class, String.class});
	    	// The target is static, so the receiver is null; an exception thrown inside it arrives
	    	// wrapped in InvocationTargetException.
	    	return (JSONObject)m.invoke(null, new Object[] {folderName, serviceName, serviceType});
	    } catch (Exception e) {
			RUtil.logger().log(Level.WARNING, "Error in getting ItemInfo for service " + serviceName, e);
	    	throw new HttpException(e.getMessage(), e);
	    }
    }
    
    /**
     * Same reflective call pattern as getServiceIteminfo, but most failures yield null instead of
     * an exception.
     */
    private  ServiceInfoData getServiceThumbnail(String folderName, String serviceName, String serviceType) {
    	try {
		    Class<?> objClass = Class.forName("com.esri.discovery.app.util.DiscoveryAdminUtil");
		    Method m = objClass.getDeclaredMethod("getServiceThumbnail", new Class[] {String.class, String.class, String.class});
		    return (ServiceInfoData) m.invoke(null, new Object[] {folderName, serviceName, serviceType});
	    } catch (Exception e) {
	        RUtil.logger().log(Level.WARNING, "Error in getting ItemInfo for service " + serviceName, e);
			// An HttpException thrown by the method is rethrown; any other failure returns null,
			// which serviceThumbnail turns into a 404 "Thumbnail not found".
			if (e instanceof InvocationTargetException && ((InvocationTargetException)e).getTargetException() instanceof HttpException)
				throw (HttpException)((InvocationTargetException)e).getTargetException();
			else
				return null;
	    }
    }
    
    private  ServiceInfoData getServiceMetadata(String folderName, String serviceName, String serviceType) {
    	try {
		    Class<?> objClass = Class.forName("com.esri.discovery.app.util.DiscoveryAdminUtil");
		    Method m = objClass.getDeclaredMethod("getServiceMetadata", new Class[] {String.class, String.class, String.class});
		    return (ServiceInfoData) m.invoke(null, new Object[] {folderName, serviceName, serviceType});
	    } catch (Exception e) {
	    	// Unwraps the reflective wrapper so the admin method's own exception can be inspected.
	    	Throwable targetException = e instanceof InvocationTargetException ? ((InvocationTargetException)e).getTargetException() : e;
	    	// An AdminException whose message contains "not found" becomes a 404 and is not
	    	// logged.
	    	if (targetException instanceof AdminException && targetException.getMessage() != null && targetException.getMessage().contains("not found"))
	    		throw new HttpException(404, "Metadata not found");

	    	// Other failures are logged and wrapped with the original exception, including any
	    	// reflective wrapper, as the cause.
	    	RUtil.logger().log(Level.WARNING, "Error in getting ItemInfo for service " + serviceName, e);
	    	throw new HttpException(e.getMessage(), e);
	    }
    }

}
