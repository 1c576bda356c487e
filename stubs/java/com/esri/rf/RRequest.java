// Stand-in for the REST framework's request: wraps the servlet request and response, reads the
// parameters and the format, keeps the named tokens, attributes and breadcrumbs of a request, and
// writes its answers (JSON, bytes, files, tiles, views).
package com.esri.rf;

import com.esri.client.Site;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RRequest {
  public static final String OPERATION_TOKEN = "operation";
  public static final String CALLBACK = "callback";

  private final HttpServletRequest request;
  private final HttpServletResponse response;
  private final Map<String, String> namedTokens = new HashMap<String, String>();
  private final List<Breadcrumb> breadcrumbs = new ArrayList<Breadcrumb>();
  private final List<String> errorMessages = new ArrayList<String>();
  private RFormat format;
  private final boolean pretty;
  private boolean requestComplete;

  public RRequest(HttpServletRequest request, HttpServletResponse response) {
    this.request = request;
    this.response = response;
    String f = request.getParameter("f");
    pretty = "pjson".equalsIgnoreCase(f);
    format = RUtil.isEmptyString(f) ? RFormat.HTML : RFormat.fromName(f);
    request.setAttribute("rreq", this);
    request.setAttribute("breadcrumbs", breadcrumbs);
    request.setAttribute("errorMessages", errorMessages);
    if (format == null) {
      format = RFormat.JSON;
      throw new HttpException(400, "Invalid format");
    }
  }

  public HttpServletRequest getRequest() {
    return request;
  }

  public HttpServletResponse getResponse() {
    return response;
  }

  // ---- parameters --------------------------------------------------------------------------

  /** The request parameter, matched exactly and else ignoring case; null when absent. */
  public String param(String name) {
    String value = request.getParameter(name);
    return value != null ? value : RUtil.getParamIgnoreCase(name, request);
  }

  public String param(String name, String defaultValue) {
    String value = param(name);
    return RUtil.isEmptyString(value) ? defaultValue : value;
  }

  /**
   * Every parameter as a JSON object of strings. An uploaded file becomes an object with its
   * client file name, size, content type and the path where it was stored under target/.
   */
  public JSONObject paramsToJson() {
    JSONObject json = new JSONObject();
    for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
      json.put(e.getKey(), e.getValue().length > 0 ? e.getValue()[0] : "");
    }
    for (Part part : parts()) {
      if (part.getSubmittedFileName() != null) {
        json.put(part.getName(), storeUpload(part));
      }
    }
    return json;
  }

  private Collection<Part> parts() {
    String contentType = request.getContentType();
    if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
      return new ArrayList<Part>();
    }
    try {
      return request.getParts();
    } catch (IOException | ServletException e) {
      throw new HttpException(400, "Invalid multipart request");
    }
  }

  private JSONObject storeUpload(Part part) {
    try {
      File dir = new File(Site.runDir(), "multipart");
      dir.mkdirs();
      File file = new File(dir, UUID.randomUUID().toString());
      try (InputStream in = part.getInputStream()) {
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      JSONObject json = new JSONObject();
      json.put("clientFileName", new File(part.getSubmittedFileName()).getName());
      json.put("fileSize", part.getSize());
      json.put("contentType", part.getContentType());
      json.put("path", file.getAbsolutePath());
      return json;
    } catch (IOException e) {
      throw new HttpException("Unable to read the uploaded file", e);
    }
  }

  // ---- format ------------------------------------------------------------------------------

  public RFormat getFormat() {
    return format;
  }

  public void setFormat(RFormat format) {
    this.format = format;
  }

  public boolean isFormatIn(RFormat first, RFormat... others) {
    if (format == first) {
      return true;
    }
    for (RFormat other : others) {
      if (format == other) {
        return true;
      }
    }
    return false;
  }

  public void throwInvalidFormatHE(RFormat first, RFormat... others) {
    if (!isFormatIn(first, others)) {
      throw new HttpException(400, "Invalid format");
    }
  }

  public void throwInvalidFormatHE(String message) {
    throw new HttpException(400, message);
  }

  // ---- errors ------------------------------------------------------------------------------

  public void throwInvalidUrlHE(boolean condition) {
    if (condition) {
      throw new HttpException(400, "Invalid URL");
    }
  }

  public void throwNotFoundHE(boolean condition) {
    if (condition) {
      throw new HttpException(404, "Requested resource not found");
    }
  }

  public void throwServiceUnavailableError(int retryAfterSeconds, String message) {
    response.setHeader("Retry-After", String.valueOf(retryAfterSeconds));
    throw new HttpException(503, message != null ? message : "Service unavailable");
  }

  public void addErrorMessage(String message) {
    errorMessages.add(message);
  }

  public List<String> getErrorMessages() {
    return errorMessages;
  }

  // ---- tokens, attributes, breadcrumbs -----------------------------------------------------

  public void setNamedToken(String name, String value) {
    namedTokens.put(name, value);
  }

  public String getNamedToken(String name) {
    return namedTokens.get(name);
  }

  /** Whether the operation token names this operation, ignoring case. */
  public boolean isOperation(String operation) {
    return operation != null && operation.equalsIgnoreCase(namedTokens.get(OPERATION_TOKEN));
  }

  public boolean isOperationInList(String[] operations) {
    for (String operation : operations) {
      if (isOperation(operation)) {
        return true;
      }
    }
    return false;
  }

  public void set(String name, Object value) {
    request.setAttribute(name, value);
  }

  public Object get(String name) {
    return request.getAttribute(name);
  }

  public Breadcrumb addResourceBreadcrumb(String url, String title) {
    Breadcrumb crumb = new Breadcrumb(url, title);
    breadcrumbs.add(crumb);
    return crumb;
  }

  public Breadcrumb addOperationBreadcrumb(String url, String title) {
    Breadcrumb crumb = new Breadcrumb(url, title);
    breadcrumbs.add(crumb);
    return crumb;
  }

  public boolean isSecurityEnabled() {
    return Site.isSecurityEnabled();
  }

  public void setRequestComplete(boolean requestComplete) {
    this.requestComplete = requestComplete;
  }

  // ---- ETags -------------------------------------------------------------------------------

  public boolean shouldComputeETag() {
    return "GET".equalsIgnoreCase(request.getMethod());
  }

  public String getIfNoneMatchRequestHeader() {
    return request.getHeader("If-None-Match");
  }

  /** Sets the ETag header; when the request's If-None-Match carries it, answers 304 and returns true. */
  public boolean etagMatch(String etag) {
    if (RUtil.isEmptyString(etag)) {
      return false;
    }
    String quoted = RUtil.getQuotedETag(etag);
    response.setHeader("ETag", quoted);
    String ifNoneMatch = getIfNoneMatchRequestHeader();
    if (ifNoneMatch != null && (ifNoneMatch.equals(quoted) || ifNoneMatch.equals(etag))) {
      response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      requestComplete = true;
      return true;
    }
    return false;
  }

  public boolean etagMatchTiles(String etag) {
    return etagMatch(etag);
  }

  // ---- writing -----------------------------------------------------------------------------

  public void setResponseHeaders(Map<String, Object> headers) {
    if (headers == null) {
      return;
    }
    for (Map.Entry<String, Object> e : headers.entrySet()) {
      if (e.getValue() != null) {
        if ("Content-Type".equalsIgnoreCase(e.getKey())) {
          response.setContentType(e.getValue().toString());
        } else {
          response.setHeader(e.getKey(), e.getValue().toString());
        }
      }
    }
  }

  /** Writes JSON, indented for f=pjson and wrapped in the callback parameter when given. */
  public void jsonObjectResponse(JSONObject json) throws IOException {
    String text = json == null ? "{}" : pretty ? json.toString(2) : json.toString();
    writeJson(text);
  }

  public void jsonBytesResponse(byte[] bytes) throws IOException {
    String text = new String(bytes, StandardCharsets.UTF_8);
    if (pretty && text.trim().startsWith("{")) {
      text = new JSONObject(text).toString(2);
    }
    writeJson(text);
  }

  private void writeJson(String text) throws IOException {
    String callback = param(CALLBACK);
    if (!RUtil.isEmptyString(callback) && callback.matches("[\\w.$\\[\\]]+")) {
      text = callback + "(" + text + ");";
    }
    writeByteArrayResponse(text.getBytes(StandardCharsets.UTF_8),
        RUtil.toMap("Content-Type", pretty ? "text/plain;charset=UTF-8" : "application/json;charset=UTF-8"));
  }

  public void writeByteArrayResponse(byte[] bytes, Map<String, Object> headers) throws IOException {
    setResponseHeaders(headers);
    response.setContentLength(bytes.length);
    response.getOutputStream().write(bytes);
    requestComplete = true;
  }

  public void writeResponse(InputStream in, Map<String, Object> headers) throws IOException {
    setResponseHeaders(headers);
    try (InputStream input = in; OutputStream out = response.getOutputStream()) {
      input.transferTo(out);
    }
    requestComplete = true;
  }

  public void writeTileResponse(InputStream in, Map<String, Object> headers) throws IOException {
    writeResponse(in, headers);
  }

  /** Writes the file; a missing one is a 404, whose status stays set when the caller drops the error. */
  public void writeFile(File file, Map<String, Object> headers) throws IOException {
    if (!file.isFile()) {
      response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      throw new HttpException(404, "File not found");
    }
    writeResponse(new FileInputStream(file), headers);
  }

  public void closeFile(RandomAccessFile file) throws IOException {
    file.close();
  }

  public void redirect(String url) throws IOException {
    response.sendRedirect(url);
    requestComplete = true;
  }

  /** Renders the view's JSP with the request's attributes. */
  public void forward(RView view) throws ServletException, IOException {
    request.setAttribute("view", view);
    response.setContentType("text/html;charset=UTF-8");
    request.getRequestDispatcher(view.getPath()).forward(request, response);
    requestComplete = true;
  }
}
