// Stand-in for the REST framework's error: an HTTP status, an optional sub-code and a message,
// answered as {"error":{"code":...,"message":...,"details":[...]}}.
package com.esri.rf;

import java.util.ArrayList;
import java.util.List;

public class HttpException extends RuntimeException {
  private final int status;
  private final int subStatus;
  private final List<String> details = new ArrayList<String>();

  public HttpException(int status, String message) {
    this(status, 0, message);
  }

  public HttpException(int status, int subStatus, String message) {
    super(message);
    this.status = status;
    this.subStatus = subStatus;
  }

  public HttpException(String message, Throwable cause) {
    super(message, cause);
    this.status = 500;
    this.subStatus = 0;
  }

  public int getStatus() {
    return status;
  }

  public int getSubStatus() {
    return subStatus;
  }

  public List<String> getDetails() {
    return details;
  }
}
