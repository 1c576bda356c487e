package com.esri.client.app.util;

import com.esri.client.ServiceClient;
import com.esri.client.Site;
import com.esri.client.UserRoles;
import com.esri.client.ags.AGSInput;
import com.esri.client.app.statistics.BandWidthUsageTracker;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponseWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers of the services directory: views, service inputs, response headers, and what the
 * handlers ask the server about security, the portal, uploads and static data.
 */
public class ClientAppUtil {

  /** The path of a view under the web root. */
  public static String clientFilePath(String path) {
    return "/WEB-INF/views" + path;
  }

  public static AGSInput createAGSInput(RRequest rreq) {
    return createAGSInput(rreq, rreq.getFormat().getName());
  }

  /** The input of a service request for the given output format. */
  public static AGSInput createAGSInput(RRequest rreq, String format) {
    UserRoles roles = (UserRoles) rreq.get("userRoles");
    return new AGSInput(format, roles == null ? null : roles.getUser(),
        RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq));
  }

  public static AGSInput createAGSInput(RRequest rreq, String format, boolean streamed) {
    return createAGSInput(rreq, format != null ? format : rreq.getFormat().getName());
  }

  /** Cache-Control from the service's max age: private when security is on. */
  public static void setCacheControlHeaders(ServiceClient client, RRequest rreq) {
    Integer maxAge = client.getServiceMaxAge();
    if (maxAge != null) {
      rreq.getResponse().setHeader("Cache-Control", (rreq.isSecurityEnabled() ? "private" : "public") + ", max-age=" + maxAge);
    }
  }

  public static boolean isUserPresentInRequest(RRequest rreq) {
    return rreq.get("userRoles") != null;
  }

  /** Gives the user of the request the owner role when the user owns the service. */
  public static void verifyAndAddOwnerRole(RRequest rreq) {
    UserRoles roles = (UserRoles) rreq.get("userRoles");
    JSONObject properties = serviceProperties(rreq.getNamedToken("serviceName"), rreq.getNamedToken("serviceType"));
    if (roles != null && roles.getUser().equals(properties.optString("owner", null))) {
      roles.getRoles().add("owner");
    }
  }

  /** Whether the application of the request's token may use the service (its allowedAppIds). */
  public static boolean isAppIdAllowedForService(RRequest rreq) {
    JSONObject properties = serviceProperties(rreq.getNamedToken("serviceName"), rreq.getNamedToken("serviceType"));
    JSONArray allowed = properties.optJSONArray("allowedAppIds");
    if (allowed == null) {
      return true;
    }
    JSONObject token = tokenInfo(rreq);
    String appId = token == null ? null : token.optString("appId", null);
    return appId != null && allowed.toList().contains(appId);
  }

  public static boolean isEditingAllowedForServer() {
    return Site.settings().optBoolean("editingAllowed", true);
  }

  public static String getPortalItemUrl() {
    return portal().optString("itemUrl");
  }

  public static String getPortalServerKey() {
    return portal().optString("serverKey");
  }

  public static String getPortalAccountDefaultMetadataFormat(RRequest rreq) {
    return portal().optString("defaultMetadataFormat", "default");
  }

  public static boolean isExtensionServiceType(String serviceType) {
    return serviceType != null && serviceType.matches("(?i)UtilityNetworkServer|VersionManagementServer|NetworkDiagramServer"
        + "|ParcelFabricServer|ValidationServer|TraceNetworkServer|TopographicProductionServer");
  }

  public static JSONObject getServiceConfig(String serviceName, String serviceType) {
    return serviceProperties(serviceName, serviceType).optJSONObject("serviceConfig");
  }

  public static boolean supportsUploadsCapability(String serviceName, String serviceType) {
    JSONObject resource = Site.serviceFile(serviceName, serviceType) == null ? new JSONObject()
        : new ServiceClient(serviceName, serviceType).resource();
    String capability = "ImageServer".equalsIgnoreCase(serviceType) ? "edit" : "uploads";
    return resource.optString("capabilities").matches("(?i)(.*,)?\\s*" + capability + "\\s*(,.*)?");
  }

  /** Whether the request comes from one of the site's trusted servers (by its Referer). */
  public static boolean ifRequestFromTrustedServer(RRequest rreq, String serviceType) {
    String referer = rreq.getRequest().getHeader("Referer");
    JSONArray trusted = Site.settings().optJSONArray("trustedServers");
    for (int i = 0; referer != null && trusted != null && i < trusted.length(); i++) {
      if (referer.startsWith(trusted.optString(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Whether a file of this name and size may be uploaded: its extension must be one the service
   * allows (allowedUploadFileTypes) and its size within the service's maxUploadFileSize (MB).
   */
  public static boolean shouldAllowUpload(String fileName, long size, String serviceName, String serviceType) {
    JSONObject config = getServiceConfig(serviceName, serviceType);
    config = config != null ? config : new JSONObject();
    String extension = fileName == null || !fileName.contains(".") ? "" : fileName.substring(fileName.lastIndexOf('.') + 1);
    String types = config.optString("allowedUploadFileTypes", Site.settings().optString("allowedUploadFileTypes"));
    long maxSize = config.optLong("maxUploadFileSize", -1);
    boolean typeAllowed = ("," + types.replace(" ", "") + ",").toLowerCase().contains("," + extension.toLowerCase() + ",");
    return !extension.isEmpty() && typeAllowed && (maxSize < 0 || size <= maxSize * 1024 * 1024);
  }

  public static boolean hasStaticData(String serviceName, String serviceType) {
    return serviceProperties(serviceName, serviceType).optBoolean("hasStaticData");
  }

  public static boolean staticETagMatch(String serviceName, String serviceType, String ifNoneMatch) {
    return ifNoneMatch != null
        && ifNoneMatch.equals(RUtil.getQuotedETag(new ServiceClient(serviceName, serviceType).getServiceETag()));
  }

  public static void writeJsonResponseFromJsp(RRequest rreq, String jsp) throws ServletException, IOException {
    rreq.writeByteArrayResponse(renderJsp(rreq, jsp), RUtil.toMap("Content-Type", "application/json;charset=UTF-8"));
  }

  public static void writeXmlResponseFromJsp(RRequest rreq, String jsp) throws ServletException, IOException {
    rreq.writeByteArrayResponse(renderJsp(rreq, jsp), RUtil.toMap("Content-Type", "text/xml;charset=UTF-8"));
  }

  /** Renders the KML view and answers it zipped as doc.kml in a KMZ file of this name. */
  public static void writeKmzResponseFromJsp(RRequest rreq, String jsp, String fileName) throws ServletException, IOException {
    byte[] kml = renderJsp(rreq, jsp);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("doc.kml"));
      zip.write(kml);
      zip.closeEntry();
    }
    rreq.writeByteArrayResponse(bytes.toByteArray(), RUtil.toMap("Content-Type", "application/vnd.google-earth.kmz",
        "Content-Disposition", "attachment; filename=" + fileName));
  }

  /** The text a JSP writes, captured instead of sent. */
  private static byte[] renderJsp(RRequest rreq, String jsp) throws ServletException, IOException {
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    final PrintWriter writer = new PrintWriter(new OutputStreamWriter(buffer, StandardCharsets.UTF_8));
    HttpServletResponseWrapper capture = new HttpServletResponseWrapper(rreq.getResponse()) {
      @Override
      public PrintWriter getWriter() {
        return writer;
      }

      @Override
      public ServletOutputStream getOutputStream() {
        return new ServletOutputStream() {
          @Override
          public void write(int b) {
            buffer.write(b);
          }

          @Override
          public boolean isReady() {
            return true;
          }

          @Override
          public void setWriteListener(WriteListener listener) {
          }
        };
      }
    };
    rreq.getRequest().getRequestDispatcher(jsp).include(rreq.getRequest(), capture);
    writer.flush();
    return buffer.toByteArray();
  }

  /**
   * The extent in the spatial reference wkid: as it is when already there, converted between
   * geographic (4326) and Web Mercator (3857, 102100); null for any other pair.
   */
  public static JSONObject reProject(RRequest rreq, JSONObject extent, int wkid) {
    JSONObject sr = extent.optJSONObject("spatialReference", new JSONObject());
    int from = sr.optInt("latestWkid", sr.optInt("wkid", wkid));
    from = from == 102100 ? 3857 : from;
    int to = wkid == 102100 ? 3857 : wkid;
    if (from == to) {
      return extent;
    }
    if (!(from == 4326 && to == 3857 || from == 3857 && to == 4326)) {
      return null;
    }
    JSONObject out = new JSONObject().put("spatialReference", new JSONObject().put("wkid", wkid));
    double r = 6378137;
    for (String c : new String[] {"xmin", "ymin", "xmax", "ymax"}) {
      double v = extent.getDouble(c);
      out.put(c, to == 3857 ? (c.startsWith("x") ? Math.toRadians(v) * r : r * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(v) / 2)))
          : c.startsWith("x") ? Math.toDegrees(v / r) : Math.toDegrees(2 * Math.atan(Math.exp(v / r)) - Math.PI / 2));
    }
    return out;
  }

  /** Hands the bytes sent to the bandwidth tracker, under the request's user and service, when tracking is on. */
  public static void trackBandwidthUsage(RRequest rreq, long bytes) {
    if (BandWidthUsageTracker.isTrackingEnabled()) {
      UserRoles roles = (UserRoles) rreq.get("userRoles");
      BandWidthUsageTracker.aggregateBandWidthUsage(roles == null ? null : roles.getUser(),
          rreq.getNamedToken("serviceName") + "." + rreq.getNamedToken("serviceType"), bytes);
    }
  }

  private static JSONObject portal() {
    return Site.settings().optJSONObject("portal", new JSONObject());
  }

  private static JSONObject serviceProperties(String serviceName, String serviceType) {
    File file = Site.serviceFile(serviceName, serviceType);
    return file == null ? new JSONObject() : new ServiceClient(serviceName, serviceType).properties();
  }

  /** What the site knows of the request's token (its user, roles and application). */
  private static JSONObject tokenInfo(RRequest rreq) {
    String token = RUtil.getTokenFromRequest(rreq);
    JSONObject tokens = Site.settings().optJSONObject("security", new JSONObject()).optJSONObject("tokens", new JSONObject());
    return token == null ? null : tokens.optJSONObject(token);
  }
}
