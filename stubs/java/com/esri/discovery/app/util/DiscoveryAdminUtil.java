// Stand-in for the GIS server's admin utilities that the services directory calls by reflection:
// a service's item info (its stored "info/iteminfo" resource), its thumbnail, metadata and other
// files (files/<service>.<type>/ in the site folder, a copy in the run folder first; a FeatureServer
// falls back to its MapServer's), and the uploads of a service, kept in the run folder.
package com.esri.discovery.app.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.client.AGSResponse;
import com.esri.client.ServiceClient;
import com.esri.client.Site;
import com.esri.client.services.ServiceInfoData;
import com.esri.rf.multipart.UploadedFile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DiscoveryAdminUtil {

  public static JSONObject getServiceIteminfo(String folder, String service, String type) {
    return new ServiceClient(service, type).getItemInfo();
  }

  public static ServiceInfoData getServiceThumbnail(String folder, String service, String type) throws IOException {
    return data(file(service, type, "thumbnail.png"));
  }

  public static ServiceInfoData getServiceMetadata(String folder, String service, String type) throws IOException, AdminException {
    File f = file(service, type, "metadata.xml");
    if (f == null) {
      throw new AdminException("Metadata of " + service + "." + type + " not found");
    }
    return data(f);
  }

  /** A file of the service's data, the run folder's copy first; null when there is none. */
  public static File file(String service, String type, String name) {
    String[] types = "FeatureServer".equalsIgnoreCase(type) ? new String[] {type, "MapServer"} : new String[] {type};
    for (int i = 0; !name.contains("..") && i < types.length * 2; i++) {
      File f = new File(i % 2 == 0 ? Site.runDir() : Site.dir(), "files/" + service + "." + types[i / 2] + "/" + name);
      if (f.isFile()) {
        return f;
      }
    }
    return null;
  }

  /** A file of the service's data as an answer with its content type (by its name or bytes); no body when there is none. */
  public static AGSResponse fileResponse(String service, String type, String name) {
    File f = file(service, type, name);
    try {
      byte[] bytes = f == null ? null : Files.readAllBytes(f.toPath());
      String guessed = bytes == null ? null : URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
      return AGSResponse.newInstance(bytes, bytes == null ? null
          : new JSONObject().put("Content-Type", name.contains(".") || guessed == null ? contentType(name) : guessed).toString());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Writes the data into the run folder's copy of a service's file. */
  public static void writeFile(String service, String type, String name, byte[] data) throws IOException {
    File f = new File(Site.runDir(), "files/" + service + "." + type + "/" + name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), data);
  }

  // ---- uploads ----------------------------------------------------------------------------

  public static JSONObject uploadItem(String folder, String service, String type, UploadedFile file) throws IOException {
    JSONObject item = newItem(service, type, file.getClientFileName(), file.getDescription());
    Files.move(file.getFile().toPath(), itemFile(service, type, item.getString("itemID"), "data").toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    return success(save(service, type, item.put("committed", true).put("size", file.getFileSize())));
  }

  public static JSONObject registerItem(String folder, String service, String type, String itemName, String description)
      throws IOException {
    return success(save(service, type, newItem(service, type, itemName, description).put("committed", false)));
  }

  public static JSONObject deleteItems(String folder, String service, String type, List<String> itemIds) {
    JSONArray results = new JSONArray();
    for (String id : itemIds) {
      results.put(new JSONObject().put("itemID", id).put("success", delete(service, type, id)));
    }
    return new JSONObject().put("success", true).put("results", results);
  }

  /** The items of a service's uploads, newest first. */
  public static JSONArray getItems(String folder, String service, String type) {
    List<JSONObject> items = new ArrayList<JSONObject>();
    File[] dirs = uploadsDir(service, type).listFiles();
    for (int i = 0; dirs != null && i < dirs.length; i++) {
      items.add(Site.read(new File(dirs[i], "item.json")));
    }
    items.removeIf(item -> item == null);
    items.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
    return new JSONArray(items);
  }

  public static JSONObject getItem(String folder, String service, String type, String itemId) throws AdminException {
    File f = itemFile(service, type, itemId, "item.json");
    if (!f.isFile()) {
      throw new AdminException("Item '" + itemId + "' not found");
    }
    return Site.read(f);
  }

  public static JSONObject getItemParts(String folder, String service, String type, String itemId) throws AdminException {
    getItem(folder, service, type, itemId);
    return new JSONObject().put("itemID", itemId).put("parts", new JSONArray(partIds(service, type, itemId)));
  }

  /** Stores a part (1 to 9999) of a registered item that is not committed yet. */
  public static JSONObject uploadPart(String folder, String service, String type, String itemId, String partId, UploadedFile file)
      throws AdminException, IOException {
    if (getItem(folder, service, type, itemId).optBoolean("committed")) {
      throw new AdminException("Item '" + itemId + "' is already committed");
    }
    if (partId == null || !partId.matches("0*[1-9]\\d{0,3}")) {
      throw new AdminException("Invalid part id: " + partId);
    }
    File part = itemFile(service, type, itemId, "parts/" + Integer.parseInt(partId));
    part.getParentFile().mkdirs();
    Files.move(file.getFile().toPath(), part.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return new JSONObject().put("success", true).put("itemID", itemId).put("partId", Integer.parseInt(partId));
  }

  /** Joins the parts (in the order given, all of them in order when none is given) into the item. */
  public static JSONObject commitItem(String folder, String service, String type, String itemId, String parts, String description)
      throws AdminException, IOException {
    JSONObject item = getItem(folder, service, type, itemId);
    List<String> ids = new ArrayList<String>();
    for (String id : (parts == null ? "" : parts).split(",")) {
      if (!id.trim().isEmpty()) {
        ids.add(id.trim().replaceFirst("^0+", ""));
      }
    }
    ids = ids.isEmpty() ? partIds(service, type, itemId) : ids;
    if (item.optBoolean("committed") || ids.isEmpty()) {
      throw new AdminException("Item '" + itemId + "' has no parts to commit");
    }
    long size = 0;
    try (OutputStream out = Files.newOutputStream(itemFile(service, type, itemId, "data").toPath())) {
      for (String id : ids) {
        File part = itemFile(service, type, itemId, "parts/" + id);
        if (!part.isFile()) {
          throw new AdminException("Part " + id + " of item '" + itemId + "' not found");
        }
        size += Files.copy(part.toPath(), out);
      }
    }
    item.put("committed", true).put("size", size);
    if (description != null && !description.isEmpty()) {
      item.put("description", description);
    }
    return success(save(service, type, item));
  }

  public static JSONObject deleteItem(String folder, String service, String type, String itemId) throws AdminException {
    getItem(folder, service, type, itemId);
    return new JSONObject().put("success", delete(service, type, itemId)).put("itemID", itemId);
  }

  /** The bytes of a committed item. */
  public static ServiceInfoData downloadItem(String folder, String service, String type, String itemId)
      throws AdminException, IOException {
    JSONObject item = getItem(folder, service, type, itemId);
    if (!item.optBoolean("committed")) {
      throw new AdminException("Item '" + itemId + "' is not committed");
    }
    return new ServiceInfoData(new FileInputStream(itemFile(service, type, itemId, "data")), contentType(item.optString("itemName")));
  }

  private static JSONObject newItem(String service, String type, String itemName, String description) {
    String id = "i" + UUID.randomUUID().toString().replace("-", "");
    itemFile(service, type, id, "parts").mkdirs();
    return new JSONObject().put("itemID", id).put("itemName", itemName).put("description", description == null ? "" : description)
        .put("date", System.currentTimeMillis());
  }

  private static JSONObject save(String service, String type, JSONObject item) throws IOException {
    Files.write(itemFile(service, type, item.getString("itemID"), "item.json").toPath(), item.toString().getBytes(StandardCharsets.UTF_8));
    return item;
  }

  private static boolean delete(String service, String type, String itemId) {
    File dir = itemFile(service, type, itemId, "");
    File[] parts = new File(dir, "parts").listFiles();
    for (int i = 0; parts != null && i < parts.length; i++) {
      parts[i].delete();
    }
    for (String name : new String[] {"parts", "data", "item.json"}) {
      new File(dir, name).delete();
    }
    return dir.delete();
  }

  private static List<String> partIds(String service, String type, String itemId) {
    List<String> ids = new ArrayList<String>();
    String[] names = itemFile(service, type, itemId, "parts").list();
    for (int i = 0; names != null && i < names.length; i++) {
      ids.add(names[i]);
    }
    ids.sort((a, b) -> Integer.compare(Integer.parseInt(a), Integer.parseInt(b)));
    return ids;
  }

  private static File uploadsDir(String service, String type) {
    return new File(Site.runDir(), "uploads/" + service + "." + type);
  }

  /** A file of an item; an id that is no plain name gets a folder that never exists. */
  private static File itemFile(String service, String type, String itemId, String name) {
    File dir = new File(uploadsDir(service, type), itemId != null && itemId.matches("[\\w-]+") ? itemId : "-");
    return name.isEmpty() ? dir : new File(dir, name);
  }

  private static ServiceInfoData data(File f) throws IOException {
    return f == null ? null : new ServiceInfoData(new FileInputStream(f), contentType(f.getName()));
  }

  private static String contentType(String name) {
    String type = name.endsWith(".xml") ? "text/xml" : URLConnection.guessContentTypeFromName(name);
    return type != null ? type : "application/octet-stream";
  }

  private static JSONObject success(JSONObject item) {
    return new JSONObject().put("success", true).put("item", item);
  }
}
