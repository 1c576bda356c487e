/*
 * Runs one service operation for a handler. A subclass supplies doOperation(), which calls the
 * service, and requestAttributes(), which names the answer for the HTML view. execute() chooses
 * between showing the form, rejecting the request and running the operation, and handleResponse()
 * then writes the answer by format. Config gathers the settings of an operation through chained
 * setters and is read only when execute() runs.
 */
package com.esri.client.app.templates;

import com.esri.client.AGSResponse;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Runs an operation: checks the format and the method, gathers the request parameters into JSON,
 * calls doOperation() and writes its answer as the request's format. An HTML request without
 * parameters shows the operation's page (its form) without running it.
 */
public abstract class OperationTemplate {

  public static class Config {
    private final RRequest rreq;
    private final RView view;
    /**
     * Unless changed, only HTML and JSON are accepted; TemplateSupport.checkFormat refuses any
     * other requested format with 400.
     */
    private RFormat[] formats = {RFormat.HTML, RFormat.JSON};
    private String paramsErrorMessage = "Unable to complete operation";
    private String executionErrorMessage = "Unable to complete operation";
    private boolean postOnly;
    private boolean emptyQueryStringAllowed;
    private boolean gatherParams = true;
    /**
     * Used only for KMZ answers, as the attachment file name.
     */
    private String kmzFileName = "doc.kmz";
    /**
     * When null, IMAGE answers use the content type of the service's answer.
     */
    private String imageContentType;

    public Config(RRequest rreq, RView view) {
      this.rreq = rreq;
      this.view = view;
    }

    public Config supportedFormats(RFormat... formats) {
      this.formats = formats;
      return this;
    }

    public Config paramsErrorMessage(String message) {
      this.paramsErrorMessage = message;
      return this;
    }

    public Config executionErrorMessage(String message) {
      this.executionErrorMessage = message;
      return this;
    }

    public Config postOnly(boolean postOnly) {
      this.postOnly = postOnly;
      return this;
    }

    /** Whether the operation runs even when the request carries no parameters. */
    public Config emptyQueryStringAllowed(boolean allowed) {
      this.emptyQueryStringAllowed = allowed;
      return this;
    }

    /** Whether the request parameters are handed to the operation. */
    public Config gatherParams(boolean gatherParams) {
      this.gatherParams = gatherParams;
      return this;
    }

    public Config kmzFileName(String name) {
      this.kmzFileName = name;
      return this;
    }

    public Config imageContentType(String contentType) {
      this.imageContentType = contentType;
      return this;
    }
  }

  private final Config cfg;

  public OperationTemplate(Config cfg) {
    this.cfg = cfg;
  }

  protected abstract AGSResponse doOperation(JSONObject params);

  protected abstract Map<String, Object> requestAttributes(AGSResponse response);

  /** Called with the gathered parameters before they are checked. */
  protected void postGatherParams(JSONObject params) {
  }

  /** Checks the parameters; problems are recorded with rreq.addErrorMessage(). */
  protected void paramsCheck(JSONObject params) {
  }

  public void execute() throws ServletException, IOException {
    RRequest r = cfg.rreq;
    TemplateSupport.checkFormat(r, cfg.formats);
    boolean html = r.getFormat() == RFormat.HTML;
    // This is a copy because a servlet parameter map cannot be modified. The token is removed so
    // that a request carrying only token=... still counts as empty.
    Set<String> names = new HashSet<String>(r.getRequest().getParameterMap().keySet());
    names.remove("token");
    // A request body counts as input too; getContentLengthLong gives -1 when the length is
    // unknown, and the <= 0 test treats that as no body.
    boolean emptyQuery = names.isEmpty() && r.getRequest().getContentLengthLong() <= 0;
    // Example: an HTML GET carrying only a token, with gathering on and empty queries not allowed,
    // shows the form. The same request in JSON reaches the 400 below.
    boolean showForm = html && emptyQuery && cfg.gatherParams && !cfg.emptyQueryStringAllowed;
    // The form is exempt from postOnly, so a GET can still open the page of a POST operation.
    if (cfg.postOnly && !"POST".equalsIgnoreCase(r.getRequest().getMethod()) && !showForm) {
      throw new HttpException(405, "Method not supported. This operation requires POST");
    }
    if (showForm) {
      TemplateSupport.forward(r, cfg.view, null, null);
      return;
    }
    if (emptyQuery && cfg.gatherParams && !cfg.emptyQueryStringAllowed) {
      throw new HttpException(400, cfg.paramsErrorMessage);
    }
    // With gathering off, the operation gets an empty object whatever the request sends.
    JSONObject params = cfg.gatherParams ? r.paramsToJson() : new JSONObject();
    postGatherParams(params);
    paramsCheck(params);
    // The hooks report problems through the request's error messages rather than by throwing. HTML
    // shows the form again with those messages, and other formats get 400 with each message as a
    // detail.
    if (!r.getErrorMessages().isEmpty()) {
      if (html) {
        TemplateSupport.forward(r, cfg.view, null, null);
        return;
      }
      HttpException e = new HttpException(400, cfg.paramsErrorMessage);
      e.getDetails().addAll(r.getErrorMessages());
      throw e;
    }
    AGSResponse response;
    try {
      response = doOperation(params);
    } catch (HttpException e) {
      throw e;
    } catch (RuntimeException e) {
      throw new HttpException(cfg.executionErrorMessage, e);
    }
    handleResponse(response);
  }

  /** Writes the answer as the request's format; an error answer becomes its HTTP error. */
  protected void handleResponse(AGSResponse response) throws ServletException, IOException {
    RRequest r = cfg.rreq;
    // A subclass that returns null is treated as a failed operation.
    if (response == null) {
      throw new HttpException(500, cfg.executionErrorMessage);
    }
    // TemplateSupport.toException keeps the service's own error code when it lies from 400 to 599,
    // and uses 500 otherwise.
    if (response.isErrorResponse()) {
      throw TemplateSupport.toException(response.toResponseJson(), cfg.executionErrorMessage);
    }
    switch (r.getFormat()) {
      case HTML:
        handleHtmlResponse(response);
        break;
      case JSON:
        r.jsonBytesResponse(response.getResponse());
        break;
      case KMZ:
        r.writeByteArrayResponse(response.getResponse(), RUtil.toMap("Content-Type", "application/vnd.google-earth.kmz",
            "Content-Disposition", "attachment; filename=" + cfg.kmzFileName));
        break;
      case IMAGE:
        r.writeByteArrayResponse(response.getResponse(),
            RUtil.toMap("Content-Type", cfg.imageContentType != null ? cfg.imageContentType : response.getContentType()));
        break;
      // Formats without a case of their own, such as GeoJSON, are written as raw bytes with the
      // answer's content type, or application/octet-stream when that is empty.
      default:
        r.writeByteArrayResponse(response.getResponse(), RUtil.toMap("Content-Type",
            RUtil.nonEmptyString(response.getContentType(), "application/octet-stream")));
    }
  }

  /** Renders the view with the attributes of requestAttributes(). */
  protected void handleHtmlResponse(AGSResponse response) throws ServletException, IOException {
    TemplateSupport.forward(cfg.rreq, cfg.view, requestAttributes(response), response.toResponseJson());
  }
}
