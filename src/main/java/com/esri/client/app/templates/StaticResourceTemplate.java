/*
 * Reads one resource for a handler and writes it out. A subclass supplies doResource(), which
 * returns the resource as JSON, and requestAttributes(), which names it for the HTML view. Config
 * holds the view, the allowed formats, the error message and an optional ETag, and is read only
 * when execute() runs.
 */
package com.esri.client.app.templates;

import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import jakarta.servlet.ServletException;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * Serves a resource: checks the format, answers 304 for a matching ETag, reads the resource with
 * doResource() and writes it as the request's format (the view for HTML, JSON for json/pjson,
 * handleOtherResponse() for the others).
 */
public abstract class StaticResourceTemplate {

  public static class Config {
    private final RRequest rreq;
    private final RView view;
    /**
     * Unless changed, only HTML and JSON pass the format check; any other format gets 400.
     */
    private RFormat[] formats = {RFormat.HTML, RFormat.JSON};
    private String executionErrorMessage = "Unable to complete operation";
    private String etag;

    public Config(RRequest rreq, RView view) {
      this.rreq = rreq;
      this.view = view;
    }

    public Config supportedFormats(RFormat... formats) {
      this.formats = formats;
      return this;
    }

    public Config executionErrorMessage(String message) {
      this.executionErrorMessage = message;
      return this;
    }

    public Config etag(String etag) {
      this.etag = etag;
      return this;
    }
  }

  private final Config cfg;

  public StaticResourceTemplate(Config cfg) {
    this.cfg = cfg;
  }

  protected abstract JSONObject doResource();

  protected abstract Map<String, Object> requestAttributes(JSONObject response);

  public void execute() throws ServletException, IOException {
    RRequest r = cfg.rreq;
    TemplateSupport.checkFormat(r, cfg.formats);
    // When an ETag is set and matches, execute returns before the resource is read; without an
    // ETag, every request reads it.
    if (cfg.etag != null && r.etagMatch(cfg.etag)) {
      return;
    }
    JSONObject response;
    try {
      response = doResource();
    } catch (HttpException e) {
      throw e;
    } catch (RuntimeException e) {
      // As in OperationTemplate, HttpExceptions keep their status and other runtime failures are
      // wrapped with executionErrorMessage.
      throw new HttpException(cfg.executionErrorMessage, e);
    }
    // A JSON answer carrying an error key becomes its HTTP error, keeping the code when it lies
    // from 400 to 599 and using 500 otherwise.
    if (response != null && response.has("error")) {
      throw TemplateSupport.toException(response, cfg.executionErrorMessage);
    }
    if (r.getFormat() == RFormat.HTML) {
      TemplateSupport.forward(r, cfg.view, requestAttributes(response), response);
    } else if (r.getFormat() == RFormat.JSON) {
      r.jsonObjectResponse(response);
    } else {
      handleOtherResponse(response);
    }
  }

  /** Writes the resource as JSON; formats with their own answer override this. */
  protected void handleOtherResponse(JSONObject response) throws ServletException, IOException {
    cfg.rreq.jsonObjectResponse(response);
  }
}
