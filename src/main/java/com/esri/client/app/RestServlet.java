package com.esri.client.app;

import com.esri.client.Site;
import com.esri.client.UserRoles;
import com.esri.client.app.statistics.BandWidthUsageTracker;
import com.esri.rf.HttpException;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RequestContext;
import com.esri.rf.util.RUtil;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.res.StringManager;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Serves the REST services directory: each request under /rest is parsed into a handler, which
 * answers it; an HttpException becomes its status with a JSON error body (an HTML page for
 * f=html). main() starts the server on embedded Tomcat.
 */
public class RestServlet extends HttpServlet {

  /**
   * Context path of the web app; start mounts the webapp there and main prints it as part of the
   * services URL.
   */
  public static final String CONTEXT = "/arcgis";

  /** Starts the bandwidth usage tracking, with the tracker's defaults. */
  @Override
  public void init() {
    BandWidthUsageTracker.startTracking();
  }

  @Override
  public void destroy() {
    // Guarded by isTrackingEnabled, so stopTracking runs only while the tracker reports tracking
    // as on.
    if (BandWidthUsageTracker.isTrackingEnabled()) {
      BandWidthUsageTracker.stopTracking();
    }
  }

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // Set before anything reads a parameter, because the request encoding only affects parameters
    // read after it is set.
    req.setCharacterEncoding("UTF-8");
    try {
      RRequest rreq = new RRequest(req, resp);
      setUserRoles(rreq);
      List<String> tokens = new ArrayList<String>();
      // A null path info, as for a request to /rest itself, becomes "". Empty segments from
      // leading, doubled or trailing slashes are dropped, so "/services//Maps/MapServer/" gives
      // [services, Maps, MapServer].
      for (String t : RUtil.nonEmptyString(req.getPathInfo(), "").split("/")) {
        if (!t.isEmpty()) {
          tokens.add(t);
        }
      }
      RHandler handler = new ServicesRequestParser().parse(rreq, tokens);
      // When parse returns null, no handler runs and nothing more is written here.
      if (handler != null) {
        handler.service(rreq);
      }
    } catch (HttpException e) {
      writeError(req, resp, e.getStatus(), e.getMessage(), e.getDetails());
    } catch (RuntimeException e) {
      // Any other runtime failure is logged with the URI and answered as a 500 with a generic
      // message, so the exception text never reaches the client.
      RUtil.logger().log(Level.WARNING, "Error serving " + req.getRequestURI(), e);
      writeError(req, resp, 500, "Unable to complete operation", new ArrayList<String>());
    } finally {
      // In finally so the request context is cleared after every request: on success, on a caught
      // exception, or when an IOException or ServletException leaves service.
      RequestContext.clear();
    }
  }

  /** The user of the request's token, with its roles, as the request's "userRoles". */
  private void setUserRoles(RRequest rreq) {
    // Tokens are looked up in the site settings under security.tokens, keyed by the token string.
    // A null token, a missing section or an unknown token leaves "userRoles" unset.
    String token = RUtil.getTokenFromRequest(rreq);
    JSONObject tokens = Site.settings().optJSONObject("security", new JSONObject()).optJSONObject("tokens", new JSONObject());
    JSONObject info = token == null ? null : tokens.optJSONObject(token);
    if (info != null) {
      // getString throws when the token entry has no "user"; a missing "roles" array gives no
      // roles, and each role is added in its string form.
      UserRoles roles = new UserRoles(info.getString("user"));
      for (Object role : info.optJSONArray("roles", new JSONArray())) {
        roles.getRoles().add(role.toString());
      }
      rreq.set("userRoles", roles);
    }
  }

  private void writeError(HttpServletRequest req, HttpServletResponse resp, int status, String message, List<String> details)
      throws IOException {
    // Once the response is committed, its status and headers are already sent and can't be
    // replaced, so the error is dropped.
    if (resp.isCommitted()) {
      return;
    }
    // resetBuffer discards any unsent body but keeps the headers, so the error body is not
    // appended to partial output.
    resp.resetBuffer();
    resp.setStatus(status);
    // Without a message, Tomcat's reason phrase for the status is used, for example the key
    // "http.404.reason" for a 404.
    message = message != null ? message : StringManager.getManager("org.apache.catalina.valves").getString("http." + status + ".reason");
    String f = req.getParameter("f");
    byte[] body;
    // A missing or empty f, or f=html in any case, gives HTML. Any other f gives JSON shaped as
    // {"error":{"code","message","details"}}.
    if (RUtil.isEmptyString(f) || "html".equalsIgnoreCase(f)) {
      resp.setContentType("text/html;charset=UTF-8");
      StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>Error</title></head><body><h2>Error: ")
          .append(status).append("</h2><p class=\"error\">").append(RUtil.encodeHtml(message)).append("</p>");
      // Each detail becomes its own HTML-encoded paragraph after the message.
      for (String detail : details) {
        html.append("<p>").append(RUtil.encodeHtml(detail)).append("</p>");
      }
      body = html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
    } else {
      resp.setContentType("application/json;charset=UTF-8");
      JSONObject error = new JSONObject().put("code", status).put("message", message).put("details", new JSONArray(details));
      body = new JSONObject().put("error", error).toString().getBytes(StandardCharsets.UTF_8);
    }
    resp.getOutputStream().write(body);
  }

  /** Starts the server on the port, over the web root src/main/webapp. */
  public static Tomcat start(int port) throws Exception {
    Tomcat tomcat = new Tomcat();
    tomcat.setPort(port);
    // One base directory per port under the site's run directory, such as tomcat-6080, so servers
    // on different ports keep separate work files.
    tomcat.setBaseDir(new File(Site.runDir(), "tomcat-" + port).getAbsolutePath());
    // getConnector creates the default connector on the port set above; Tomcat has no connector
    // until it is asked for.
    tomcat.getConnector();
    Context context = tomcat.addWebapp(CONTEXT, new File("src/main/webapp").getAbsolutePath());
    // The webapp's class loader delegates to this class's loader, so the servlet and the
    // application classes resolve inside the context.
    context.setParentClassLoader(RestServlet.class.getClassLoader());
    ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
    Wrapper wrapper = Tomcat.addServlet(context, "rest", new RestServlet());
    // An empty location enables multipart parsing for this servlet with the container's default
    // temporary directory, so uploaded parts can be read.
    wrapper.setMultipartConfigElement(new MultipartConfigElement(""));
    // Mapped within the /arcgis context; whatever follows /rest is the path info that service
    // splits into tokens.
    context.addServletMappingDecoded("/rest/*", "rest");
    tomcat.start();
    return tomcat;
  }

  public static void main(String[] args) throws Exception {
    // The port comes from the system property "port", defaulting to 6080.
    Tomcat tomcat = start(Integer.getInteger("port", 6080));
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        tomcat.stop();
      } catch (Exception e) {
        RUtil.logger().log(Level.WARNING, "Error stopping the server", e);
      }
    }));
    // getLocalPort reports the port actually bound, which matters when port 0 asks for any free
    // port.
    System.out.println("Serving http://localhost:" + tomcat.getConnector().getLocalPort() + CONTEXT + "/rest/services");
    // Blocks the main thread until the server is shut down.
    tomcat.getServer().await();
  }
}
