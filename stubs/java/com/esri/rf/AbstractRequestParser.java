// Stand-in for the REST framework's request parser base: walks the path tokens of a request.
package com.esri.rf;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRequestParser {
  protected RRequest rreq;
  /** The tokens not consumed yet. */
  protected List<String> tokens;
  /** The last token consumed. */
  protected String token;

  /** Parses the tokens of a request into the handler that serves it (null when already answered). */
  public RHandler parse(RRequest rreq, List<String> tokens) {
    this.rreq = rreq;
    this.tokens = new ArrayList<String>(tokens);
    return parse();
  }

  protected abstract RHandler parse();

  /** Consumes the next token and returns it; an invalid URL when there is none. */
  protected String nextToken() {
    rreq.throwInvalidUrlHE(tokens.isEmpty());
    token = tokens.remove(0);
    return token;
  }

  protected boolean tokenMatches(String... names) {
    for (String name : names) {
      if (name.equalsIgnoreCase(token)) {
        return true;
      }
    }
    return false;
  }

  /** When the token matches, consumes the one after it (an invalid URL when there is none). */
  protected boolean tokenMatchesAndMustHaveSubsequentToken(String name) {
    if (!tokenMatches(name)) {
      return false;
    }
    nextToken();
    return true;
  }

  protected void setOperationTokenAndBreadcrumb(String operation, String url) {
    rreq.setNamedToken(RRequest.OPERATION_TOKEN, operation);
    if (url != null) {
      rreq.addOperationBreadcrumb(url, operation);
    }
  }

  /** Refuses tokens that carry markup characters. */
  protected void checkUriTokens() {
    for (String t : tokens) {
      rreq.throwInvalidUrlHE(t.matches(".*[<>\"'].*"));
    }
  }
}
