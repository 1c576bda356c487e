// Stand-in for the REST framework's error: an HTTP status and a message (a sub-code is accepted),
// answered as {"error":{"code":...,"message":...,"details":[...]}}.
package com.esri.rf;

import java.util.ArrayList;
import java.util.List;

public class HttpException extends RuntimeException {
  private final int status;
  private final List<String> details = new ArrayList<String>();

  public HttpException(int status, String message) {
    this(status, 0, message);
  }

  public HttpException(int status, int subStatus, String message) {
    super(message);
    this.status = status;
  }

  public HttpException(String message, Throwable cause) {
    super(message, cause);
    this.status = 500;
  }

  public int getStatus() {
    return status;
  }

  public List<String> getDetails() {
    return details;
  }
}
