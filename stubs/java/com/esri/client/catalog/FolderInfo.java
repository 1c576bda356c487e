// Stand-in for the client library's folder entry: the name of a folder of the site.
package com.esri.client.catalog;

public class FolderInfo {
  private final String folderName;

  public FolderInfo(String folderName) {
    this.folderName = folderName;
  }

  public String getFolderName() {
    return folderName;
  }
}
