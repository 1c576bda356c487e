// Stand-in for the REST framework's uploaded file: the part of a multipart request that
// RRequest.paramsToJson() stored under target/ and described as JSON.
package com.esri.rf.multipart;

import org.json.JSONObject;

import java.io.File;

public class UploadedFile {
  private final String clientFileName;
  private final long fileSize;
  private final File file;
  private String description;

  private UploadedFile(String clientFileName, long fileSize, File file) {
    this.clientFileName = clientFileName;
    this.fileSize = fileSize;
    this.file = file;
  }

  public static UploadedFile fromJson(JSONObject json) {
    return new UploadedFile(json.getString("clientFileName"), json.getLong("fileSize"), new File(json.getString("path")));
  }

  public String getClientFileName() {
    return clientFileName;
  }

  public long getFileSize() {
    return fileSize;
  }

  public File getFile() {
    return file;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
