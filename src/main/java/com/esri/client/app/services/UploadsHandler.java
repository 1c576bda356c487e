/*
 * Dispatches requests on a service's uploads resource to one of five actions: upload, register,
 * deleteItems, info, or listing the uploads. service reads the folderName, serviceName and
 * serviceType path tokens, checks the uploads capability once, and refuses every action except
 * upload with a 403 (code 51) when that capability is missing. Each action configures an
 * OperationTemplate or StaticResourceTemplate and overrides its hooks. Those hooks validate the
 * parameters and return UTF-8 JSON. The storage work is done by static methods of
 * DiscoveryAdminUtil, which are looked up by name through reflection on every call.
 */
package com.esri.client.app.services;

import com.esri.arcgis.discovery.admin.SiteManager;
import org.json.JSONObject;
import com.esri.arcgis.discovery.util.PathUtil;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.featureserver.FeatureServiceClient;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.multipart.UploadedFile;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Holds no per-request state; every method works only from the request and the arguments passed
 * down from service.
 */
public class UploadsHandler implements RHandler 
{
	// Maximum value of part id when uploading a new item parts
	private static final int MAX_UPLOAD_PART_ID = 9999;
	
	public UploadsHandler() {}	
	
	@Override
	public void service(RRequest rreq) throws IOException, ServletException 
	{
		String folderName = rreq.getNamedToken("folderName");
		String serviceName = rreq.getNamedToken("serviceName");
		String serviceType = rreq.getNamedToken("serviceType");
		// Computed once here and reused for every branch below, so a missing capability blocks
		// register, deleteItems, info and listing.
		boolean supportsUploadsCapability = ClientAppUtil.supportsUploadsCapability(serviceName, serviceType);
		
		// Upload is tested first so it can pass without the capability; because of
		// short-circuiting, isUploadAllowedWithoutCapability runs only when the capability is
		// absent.
		if(rreq.isOperation("upload") && (supportsUploadsCapability || isUploadAllowedWithoutCapability(rreq))) //upload
		{
			upload(rreq, folderName, serviceName, serviceType);
		}
		else if(!supportsUploadsCapability)
		{
			// matches() needs the whole string to fit the case-insensitive pattern, so
			// "imageserver" takes this branch but "ImageServer2" does not; only the message
			// differs, and the status and code stay 403/51.
			if(serviceType != null && serviceType.matches("(?i)ImageServer"))
			{
				throw new HttpException(403, 51, "Edit Capability is not supported for this service");

			}
			else
			{
				throw new HttpException(403, 51, "Uploads Capability is not supported for this service");
			}
		}
		else if(rreq.isOperation("register"))
		{
			register(rreq, folderName, serviceName, serviceType);
		}
		else if(rreq.isOperation("deleteItems"))
		{
			deleteItems(rreq, folderName, serviceName, serviceType);
		}
		else if(rreq.isOperation("info"))  // to check server max upload file size
		{
			info(rreq, folderName, serviceName, serviceType);
		}
		else	//list uploads
		{
			// Any other operation name, or no operation at all, falls through to the listing page.
			uploads(rreq, folderName, serviceName, serviceType);
		}
	}
	
	/**
	 * Checks if upload is allowed for the service, even though uploads capability is not supported.
	 * Only SDS feature services qualify, and only when the request comes from a trusted server.
	*/
	private boolean isUploadAllowedWithoutCapability(RRequest rreq)
	{
		// Reads the tokens again from the request instead of taking them from service; an empty
		// type or name rejects at once.
		String serviceType = rreq.getNamedToken("serviceType");
		String serviceName = rreq.getNamedToken("serviceName");
		if(RUtil.isEmptyString(serviceType) || RUtil.isEmptyString(serviceName)) {
		    return false; // Invalid service type or name
		}
		// Only a featureServer type, in any letter case, can qualify; it must be an SDS service
		// and must pass the ClientAppUtil request-origin check, tested in that order.
		if("featureServer".equalsIgnoreCase(serviceType)) {
			return (new FeatureServiceClient(serviceName)).isSDSService() 
					&& ClientAppUtil.ifRequestFromTrustedServer(rreq, serviceType);
		}
		else {
			return false;  // Upload not allowed without uploads cap for other service types.
		}
	}
	
	//list uploads
	private void uploads(RRequest rreq, String folderName, String serviceName, String serviceType) throws IOException, ServletException
	{
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/services/uploads/uploads.jsp"), "Uploads : (" + serviceName + ")");
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML);
		cfg.executionErrorMessage("Error in getting uploads for service " + serviceName);

		// Both hooks return null, so this handler hands the view no resource JSON and no request
		// attributes; only HTML is offered.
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
	
	// Upload
	private void upload(RRequest rreq, String folderName, String serviceName, String serviceType) throws IOException, ServletException
	{
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/services/uploads/uploadItem.jsp"), "Upload Item :");
		
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to perform upload operation");
		cfg.executionErrorMessage("Error performing upload operation");
		// Restricted to POST, like register and deleteItems.
		cfg.postOnly(true);

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				try 
				{
					// A missing or non-object "file" parameter throws here and is wrapped by the
					// generic catch below.
					JSONObject uploadFileJson = (JSONObject)params.get("file");
					UploadedFile uploadedFile = UploadedFile.fromJson(uploadFileJson);
					
					// The type and size check runs before the file-name check, so a disallowed
					// file that also has a bad name gets the 403 (code 52), not the 400.
					if(!ClientAppUtil.shouldAllowUpload(uploadedFile.getClientFileName(), uploadedFile.getFileSize(), serviceName, serviceType))
					{
						RUtil.logger().log(Level.WARNING, "Error performing upload operation, File size or type not supported for this service");
						throw new HttpException(403, 52, "Error performing upload operation, File size or type not supported for this service");
					}
					// A client file name that PathUtil reports as having a relative path is
					// rejected with 400 before anything is stored.
					if(PathUtil.containsRelativePath(uploadedFile.getClientFileName()))
					{
						RUtil.logger().log(Level.WARNING, "Error performing upload operation, invalid filename");
						throw new HttpException(400, "Error performing upload operation, invalid filename");
					}
					
					// optString yields an empty string when the parameter is absent, and in that
					// case the file's description is left unchanged.
					String description = params.optString("description");
					if(!RUtil.isEmptyString(description))
					{
						uploadedFile.setDescription(description);
					}
					
					// uploadItem is implemented in DiscoveryAdminUtil, called by reflection
					JSONObject json = uploadItem(folderName, serviceName, serviceType, uploadedFile);
					return AGSResponse.newInstance(json.toString().getBytes( "utf-8" ), null);
				} 
				catch (Exception e) 
				{
					// HttpExceptions from the checks above are rethrown as they are, so they keep
					// their status and code instead of becoming a generic error.
					if(e instanceof HttpException)
					{
						throw (HttpException)e;
					}
					RUtil.logger().log(Level.WARNING, "Error performing upload operation", e);
					throw new HttpException("Error performing upload operation", e);					
				}
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) { 
				// Exposes the response JSON to the uploadItem.jsp view under this attribute name.
				return RUtil.toMap("uploadResponse", response.toResponseJson());
			}
		}.execute();
	}
	
	// Register
	private void register(RRequest rreq, String folderName, String serviceName, String serviceType) throws IOException, ServletException
	{
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/services/uploads/registerItem.jsp"), "Register Item :");
		
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to perform register operation");
		cfg.executionErrorMessage("Error performing register operation");
		cfg.postOnly(true);

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				try 
				{
					// An absent itemName becomes an empty string, not null.
					String itemName = params.optString("itemName");
					
					// check if Upload operation is supported or not
					if(!ClientAppUtil.shouldAllowUpload(itemName, 0, serviceName, serviceType))
					{
						RUtil.logger().log(Level.WARNING, "Error performing register operation, File type not supported for this service");
						throw new HttpException(403, 52, "Error performing register operation, File type not supported for this service");
					}
					if(PathUtil.containsRelativePath(itemName))
					{
						RUtil.logger().log(Level.WARNING, "Error performing register operation, invalid itemname");
						throw new HttpException(400, "Error performing register operation, invalid itemname");
					}
					
					String description = params.optString("description");
					
					// This empty-name test comes after both checks, so an empty name must pass
					// them before the method returns null.
					if(RUtil.isEmptyString(itemName))
					{
						return null;
					}
					
					// registerItem is implemented in DiscoveryAdminUtil, called by reflection
					JSONObject json = registerItem(folderName, serviceName, serviceType, itemName, description);
					return AGSResponse.newInstance(json.toString().getBytes( "utf-8" ), null);
				} 
				catch (Exception e) 
				{
					if(e instanceof HttpException)
					{
						throw (HttpException)e;
					}
					RUtil.logger().log(Level.WARNING, "Error performing register operation", e);
					throw new HttpException("Error performing register operation", e);					
				}
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) { 
				return RUtil.toMap("registerResponse", response.toResponseJson());
			}
		}.execute();
	}

	// Delete Items
	private void deleteItems(RRequest rreq, String folderName, String serviceName, String serviceType) throws IOException, ServletException
	{
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/services/uploads/deleteItems.jsp"), "Delete Items");
		
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to perform uploads delete items operation");
		cfg.executionErrorMessage("Error performing uploads delete items operation");
		cfg.postOnly(true);

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				List<String> itemIds = new ArrayList<String>();
				try 
				{
					// getString throws when itemIds is missing and is caught below; e.g. "a, ,b,"
					// yields ["a","b"], because blank entries are dropped and the rest are
					// trimmed.
					String[] itemIdParts = params.getString("itemIds").split(",");
					for(String itemId : itemIdParts)
					{
						if(!itemId.trim().isEmpty())
						{
							itemIds.add(itemId.trim());
						}
					}
					// deleteItems is implemented in DiscoveryAdminUtil, called by reflection
					JSONObject json = deleteItems(folderName, serviceName,serviceType, itemIds);
					return AGSResponse.newInstance(json.toString().getBytes( "utf-8" ), null);
				}
				catch (Exception e) 
				{
					// Every failure, including an HttpException from the reflective call, is
					// wrapped here in a new HttpException.
					throw new HttpException("Error in deleting Items", e);
				}
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) { 
				return RUtil.toMap("deleteItemsResponse", response.toResponseJson());
			}
		}.execute();
	}
	
	// Gets upload limits for the service
	private void info(RRequest rreq, String folderName, String serviceName, String serviceType) throws IOException, ServletException
	{
		// No view is given and only JSON is supported; unlike the other operations, POST is not
		// required.
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
		cfg.supportedFormats(RFormat.JSON);
		cfg.paramsErrorMessage("Error performing uploads info operation");
		cfg.executionErrorMessage("Error performing uploads info operation");
		
		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				try 
				{
					JSONObject serviceConfig = ClientAppUtil.getServiceConfig(serviceName, serviceType);
					// Stays -1 when the service has no config or its config lacks
					// maxUploadFileSize.
					long maxUploadFileSize = -1L;
					
					if(serviceConfig != null)
					{
						maxUploadFileSize = serviceConfig.optLong("maxUploadFileSize", -1);
					}
					
					JSONObject infoJson = new JSONObject();
					// For example, with a cloud-native store and no config this yields
					// {"maxUploadPartId":9999,"maxUploadFileSize":-1}; otherwise only
					// maxUploadFileSize is present.
					if(SiteManager.getInstance().isCloudNativeObjectStoreUsed())
					{						
						infoJson.put("maxUploadPartId", MAX_UPLOAD_PART_ID);
					}
					infoJson.put("maxUploadFileSize", maxUploadFileSize);
					return AGSResponse.newInstance(infoJson.toString().getBytes( "utf-8" ), null);	
				} 
				catch (Exception e) 
				{
					if(e instanceof HttpException)
					{
						throw (HttpException)e;
					}
					RUtil.logger().log(Level.WARNING, "Error performing uploads info operation", e);
					throw new HttpException("Error performing uploads info operation", e);
				}
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) { 
				// No attributes are needed because no JSP view is configured.
				return null;
			}
		}.execute();
	}
	
	// uploadItem is implemented in DiscoveryAdminUtil, called by reflection
	private JSONObject uploadItem(String folderName, String serviceName, String serviceType, UploadedFile uploadedFile) {
		try {
			// Looked up on every call; a missing class or method, or an exception thrown inside
			// the target (wrapped by invoke), is logged and rethrown as an HttpException.
			Class<?> objClass = Class.forName("com.esri.discovery.app.util.DiscoveryAdminUtil");
			Method m = objClass.getDeclaredMethod("uploadItem", new Class[] {String.class, String.class, String.class, UploadedFile.class});		
			// The receiver is null because the target is static; the argument order must match the
			// declared parameter types exactly.
			return (JSONObject) m.invoke(null, new Object[] {folderName, serviceName, serviceType, uploadedFile});
		} 
		catch (Exception e) 
		{
			RUtil.logger().log(Level.WARNING, "Error in upload Item for service " + serviceName, e);
			throw new HttpException("Error in upload Item for service " + serviceName, e);
		}
	}
	
	// registerItem is implemented in DiscoveryAdminUtil, called by reflection
	private JSONObject registerItem(String folderName, String serviceName, String serviceType, String itemName, String description) {
		try {
			Class<?> objClass = Class.forName("com.esri.discovery.app.util.DiscoveryAdminUtil");
			// Same reflective pattern as uploadItem, with five String parameters; description may
			// be an empty string.
			Method m = objClass.getDeclaredMethod("registerItem", new Class[] {String.class, String.class, String.class, String.class, String.class});		
			return (JSONObject) m.invoke(null, new Object[] {folderName, serviceName, serviceType, itemName, description});
		} 
		catch (Exception e) 
		{
			RUtil.logger().log(Level.WARNING, "Error in getting register Item for service " + serviceName, e);
			throw new HttpException("Error in getting register Item for service " + serviceName, e);
		}
	}
	/**
	 * Reflective call to DiscoveryAdminUtil.deleteItems; the lookup uses List.class, so the target
	 * must declare that exact parameter type.
	 */
	private JSONObject deleteItems(String folderName, String serviceName, String serviceType, List<String> itemIds) {
		try {
			Class<?> objClass = Class.forName("com.esri.discovery.app.util.DiscoveryAdminUtil");
			Method m = objClass.getDeclaredMethod("deleteItems", new Class[] {String.class, String.class, String.class, List.class});		
			// itemIds may be empty when the request listed only blanks; this method does not check
			// for that.
			return (JSONObject) m.invoke(null, new Object[] {folderName, serviceName,  serviceType, itemIds});
		} 
		catch (Exception e) 
		{
			RUtil.logger().log(Level.WARNING, "Error in deleting Items", e);
			throw new HttpException("Error in deleting Items", e);
		}
	}
}
