// Stand-in for the client library's catalog folder: a folder of the site folder (the root when
// the name is empty) with its subfolders and services.
package com.esri.client.catalog;

import com.esri.client.Site;
import com.esri.client.UserRoles;
import com.esri.client.util.ClientUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ClientFolder {
  private final String folderName;

  private ClientFolder(String folderName) {
    this.folderName = folderName;
  }

  /** The folder ("" or null for the root), or null when the site has no such folder. */
  public static ClientFolder getFolder(String folderName, UserRoles roles, boolean securityEnabled, Map<String, String> requestProperties) {
    String name = folderName == null ? "" : folderName;
    if (!name.isEmpty() && !Site.folders().contains(name)) {
      return null;
    }
    return new ClientFolder(name);
  }

  public String getFolderName() {
    return folderName;
  }

  /** Whether the site's webEncryptedFolders lists this folder (it is then served over HTTPS only). */
  public boolean isWebEncrypted() {
    JSONArray folders = Site.settings().optJSONArray("webEncryptedFolders");
    return folders != null && folders.toList().contains(folderName);
  }

  public Collection<FolderInfo> getFolders() {
    List<FolderInfo> folders = new ArrayList<FolderInfo>();
    if (folderName.isEmpty()) {
      for (String name : Site.folders()) {
        folders.add(new FolderInfo(name));
      }
    }
    return folders;
  }

  /** The folder's services as [qualified name, type] pairs. */
  public List<String[]> getServices() {
    List<String[]> services = new ArrayList<String[]>();
    for (String[] service : Site.services(folderName)) {
      services.add(new String[] {ClientUtil.getFullyQualifiedServiceName(folderName, service[0]), service[1]});
    }
    return services;
  }

  /** Changes whenever a service file of the folder changes. */
  public String getFolderETag() {
    long hash = folderName.hashCode();
    for (String[] service : getServices()) {
      File file = Site.serviceFile(service[0], service[1]);
      hash = 31 * hash + (service[0] + service[1]).hashCode() + file.lastModified();
    }
    for (FolderInfo folder : getFolders()) {
      hash = 31 * hash + folder.getFolderName().hashCode();
    }
    return Long.toHexString(hash);
  }

  public JSONObject toJson(boolean isLicenseBasicLevel) {
    JSONArray folders = new JSONArray();
    for (FolderInfo folder : getFolders()) {
      folders.put(folder.getFolderName());
    }
    JSONArray services = new JSONArray();
    for (String[] service : getServices()) {
      services.put(new JSONObject().put("name", service[0]).put("type", service[1]));
    }
    return new JSONObject().put("currentVersion", Site.settings().optDouble("currentVersion", 11.5))
        .put("folders", folders).put("services", services);
  }
}
