/*
 * Answers a service status request with JSON built from the site's service manager status. The
 * service is looked up by folder, service type and the second part of the split service name. When
 * the lookup fails for a FeatureServer, it retries as a MapServer with the same folder and name.
 * Any other failure is logged and rethrown as a RuntimeException.
 */
package com.esri.client.app.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import org.json.JSONObject;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.util.ClientUtil;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

public class StatusInfoHandler implements RHandler 
{
    @Override	
	public void service(RRequest rreq) 
			throws IOException, ServletException 
	{
		String folderName = rreq.getNamedToken("folderName");
		// Index 1 of the split result is used as the name passed to the service manager.
		String serviceName = ClientUtil.splitServiceName(rreq.getNamedToken("serviceName"))[1];
		String serviceType = rreq.getNamedToken("serviceType");
		
			// The view is null and only JSON is supported, so no page is rendered.
			StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, null);
			cfg.supportedFormats(RFormat.JSON);
			
			new StaticResourceTemplate(cfg)
			{
				@Override protected Map<String,Object> requestAttributes(JSONObject response) 
				{
					return null;
				}

				@Override protected JSONObject doResource()
				{					
					ServiceManager serviceManager = null;
					Status status;
					try
					{						
						serviceManager = SiteManager.getInstance().getServiceManager();
						status = serviceManager.getServiceStatus(folderName, serviceName, serviceType);
					}
					catch (AdminException e)
					{
						// a feature service falls back to the status of its map service
						if("FeatureServer".equalsIgnoreCase(serviceType) && serviceManager != null)
						{
							try
							{
								status = serviceManager.getServiceStatus(folderName, serviceName, "MapServer");
							} 
							catch (AdminException ex) 
							{
								RUtil.logger().log(Level.WARNING, ex.getMessage());
								throw new RuntimeException(ex.getMessage(), ex);
							}
						}
						else
						{
							RUtil.logger().log(Level.WARNING, e.getMessage());
							throw new RuntimeException(e.getMessage(), e);
						}
					}
					// A null status becomes a null resource. Otherwise Status.toJSON builds the
					// response.
					return status == null ? null : Status.toJSON(status);
				}
			}.execute();
	}
}
