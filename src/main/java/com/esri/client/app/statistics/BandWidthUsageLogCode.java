package com.esri.client.app.statistics;

import com.esri.arcgis.discovery.logging.LogCode;

/** A server log entry of the bandwidth usage tracker: a message with its code (0 when it has none). */
public class BandWidthUsageLogCode implements LogCode {
  private final int code;
  private final String message;

  public BandWidthUsageLogCode(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public BandWidthUsageLogCode(String message) {
    this(0, message);
  }

  @Override
  public int getCode() {
    return code;
  }

  @Override
  public String getMessage() {
    return message;
  }
}
