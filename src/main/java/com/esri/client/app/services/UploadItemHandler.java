/*
 * Handles one upload item of a service. Any service without the uploads capability is refused with
 * 403 first. After that the operation decides the path: download streams the stored file;
 * uploadPart, commit and delete run as POST-only operations; any other request reads the item, or
 * its part list for parts, as a static resource. Every store call goes through admin(), which
 * finds the static method by name on DiscoveryAdminUtil and turns its failures into HTTP errors.
 */
package com.esri.client.app.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.services.ServiceInfoData;
import com.esri.rf.HttpException;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.multipart.UploadedFile;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Serves an item of a service's uploads (uploads/&lt;itemId&gt;) and its parts, uploadPart, commit,
 * delete and download. The items are kept by DiscoveryAdminUtil, reached through reflection as in
 * UploadsHandler; the service needs the uploads capability.
 */
public class UploadItemHandler implements RHandler {

  @Override
  public void service(final RRequest rreq) throws IOException, ServletException {
    final String folderName = rreq.getNamedToken("folderName");
    final String serviceName = rreq.getNamedToken("serviceName");
    final String serviceType = rreq.getNamedToken("serviceType");
    final String itemId = rreq.getNamedToken("itemId");
    // This runs before any operation, so even reading an item needs the capability; ClientAppUtil
    // looks for edit instead of uploads on image services.
    if (!ClientAppUtil.supportsUploadsCapability(serviceName, serviceType)) {
      throw new HttpException(403, 51, "Uploads Capability is not supported for this service");
    }
    if (rreq.isOperation("download")) {
      // Download makes two store calls: one for the bytes and content type, and one for the item's
      // JSON, whose itemName becomes the download name.
      ServiceInfoData data = (ServiceInfoData) admin("downloadItem", folderName, serviceName, serviceType, itemId);
      String name = ((JSONObject) admin("getItem", folderName, serviceName, serviceType, itemId)).optString("itemName");
      // Quotes, carriage returns and line feeds in the name become underscores so the name cannot
      // end the quoted header value or start a new header line; a"b.zip is sent as a_b.zip.
      rreq.writeResponse(data.getInputStream(), RUtil.toMap("Content-Type", data.getContentType(),
          "Content-Disposition", "attachment; filename=\"" + name.replaceAll("[\"\\r\\n]", "_") + "\""));
    } else if (rreq.isOperation("uploadPart") || rreq.isOperation("commit") || rreq.isOperation("delete")) {
      // The operation token is one of the three names just checked, and it picks both the JSP and
      // the admin call below.
      final String op = rreq.getNamedToken(RRequest.OPERATION_TOKEN);
      RView view = RView.newInstance(ClientAppUtil.clientFilePath("/services/uploads/" + op + ".jsp"), op + " : " + itemId);
      OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view).postOnly(true);
      cfg.paramsErrorMessage("Unable to perform " + op + " operation");
      cfg.executionErrorMessage("Error performing " + op + " operation");
      new OperationTemplate(cfg) {
        @Override
        protected AGSResponse doOperation(JSONObject params) {
          Object json;
          if (op.equals("uploadPart")) {
            // Checked here because optJSONObject gives null when the request has no file, while
            // getJSONObject below would throw instead.
            if (params.optJSONObject("file") == null) {
              throw new HttpException(400, "'file' is required");
            }
            json = admin("uploadPart", folderName, serviceName, serviceType, itemId, params.optString("partId"),
                UploadedFile.fromJson(params.getJSONObject("file")));
          } else if (op.equals("commit")) {
            // parts and description become null when absent and are passed to commitItem as they
            // are.
            json = admin("commitItem", folderName, serviceName, serviceType, itemId, params.optString("parts", null),
                params.optString("description", null));
          } else {
            json = admin("deleteItem", folderName, serviceName, serviceType, itemId);
          }
          return AGSResponse.json((JSONObject) json);
        }

        @Override
        protected Map<String, Object> requestAttributes(AGSResponse response) {
          return RUtil.toMap("response", response.toResponseJson());
        }
      }.execute();
    } else {
      // parts selects getItemParts and the parts view; any other operation, or none, shows the
      // item itself.
      final boolean parts = rreq.isOperation("parts");
      RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath(parts ? "/services/uploads/parts.jsp"
          : "/services/uploads/item.jsp"), (parts ? "Parts : " : "Item : ") + itemId);
      new StaticResourceTemplate(new StaticResourceTemplate.Config(rreq, view)) {
        @Override
        protected JSONObject doResource() {
          return (JSONObject) admin(parts ? "getItemParts" : "getItem", folderName, serviceName, serviceType, itemId);
        }

        @Override
        protected Map<String, Object> requestAttributes(JSONObject response) {
          return RUtil.toMap(parts ? "parts" : "item", response);
        }
      }.execute();
    }
  }

  /** Calls DiscoveryAdminUtil; an item it does not know gives 404, another refusal 400. */
  private static Object admin(String method, Object... args) {
    try {
      // The first declared method whose name matches is used, so the arguments must fit that
      // method's parameters in number and type. Invoking with a null target needs the method to be
      // static.
      for (Method m : Class.forName("com.esri.discovery.app.util.DiscoveryAdminUtil").getDeclaredMethods()) {
        if (m.getName().equals(method)) {
          return m.invoke(null, args);
        }
      }
      // Reached when no method has that name; the catch below treats it as a
      // ReflectiveOperationException and reports it as an error of the upload item.
      throw new NoSuchMethodException(method);
    } catch (InvocationTargetException e) {
      Throwable t = e.getTargetException();
      if (t instanceof AdminException) {
        // An AdminException whose message contains "not found" gives 404 and any other gives 400,
        // each carrying its message; anything else thrown by the call is wrapped with the method
        // name.
        throw new HttpException(t.getMessage().contains("not found") ? 404 : 400, t.getMessage());
      }
      throw new HttpException("Error in " + method + " of an upload item", t);
    } catch (ReflectiveOperationException e) {
      throw new HttpException("Error in " + method + " of an upload item", e);
    }
  }
}
