// Stand-in for the client library's service info data: a service's thumbnail or metadata as a
// stream with its content type.
package com.esri.client.services;

import java.io.InputStream;

public class ServiceInfoData {
  private final InputStream inputStream;
  private final String contentType;

  public ServiceInfoData(InputStream inputStream, String contentType) {
    this.inputStream = inputStream;
    this.contentType = contentType;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public String getContentType() {
    return contentType;
  }
}
