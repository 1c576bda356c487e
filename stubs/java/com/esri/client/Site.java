// Stand-in for the GIS server's configuration store: reads the site folder (stubs/site, or the
// folder named by -Dsite.dir): site.json for the site-wide settings and services/ for one JSON
// file a service. What the stand-ins write at run time goes under target/run (-Drun.dir).
package com.esri.client;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class Site {

  private Site() {
  }

  public static File dir() {
    return new File(System.getProperty("site.dir", "stubs/site"));
  }

  public static File runDir() {
    File dir = new File(System.getProperty("run.dir", "target/run"));
    dir.mkdirs();
    return dir;
  }

  public static JSONObject read(File file) {
    try {
      return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    } catch (IOException e) {
      return null;
    }
  }

  /** The site-wide settings of site.json. */
  public static JSONObject settings() {
    JSONObject settings = read(new File(dir(), "site.json"));
    return settings != null ? settings : new JSONObject();
  }

  public static boolean isSecurityEnabled() {
    return settings().optJSONObject("security", new JSONObject()).optBoolean("enabled");
  }

  /** The file of a service, its type matched ignoring case; null when there is none. */
  public static File serviceFile(String qualifiedName, String type) {
    if (qualifiedName == null || type == null || qualifiedName.contains("..")) {
      return null;
    }
    String name = new File(qualifiedName).getName();
    File folder = new File(new File(dir(), "services"), qualifiedName).getParentFile();
    File[] files = folder.listFiles();
    if (files != null) {
      for (File f : files) {
        if (f.getName().equalsIgnoreCase(name + "." + type + ".json") && f.getName().startsWith(name + ".")) {
          return f;
        }
      }
    }
    return null;
  }

  /** The services of a folder ("" for the root) as [name, type] pairs. */
  public static List<String[]> services(String folder) {
    List<String[]> services = new ArrayList<String[]>();
    File[] files = new File(new File(dir(), "services"), folder == null ? "" : folder).listFiles();
    if (files != null) {
      for (File f : files) {
        String[] parts = f.getName().split("\\.");
        if (f.isFile() && parts.length == 3 && parts[2].equals("json")) {
          services.add(new String[] {parts[0], parts[1]});
        }
      }
    }
    services.sort((a, b) -> (a[0] + a[1]).compareToIgnoreCase(b[0] + b[1]));
    return services;
  }

  /** The folders of the site, sorted. */
  public static List<String> folders() {
    List<String> folders = new ArrayList<String>();
    File[] files = new File(dir(), "services").listFiles();
    if (files != null) {
      for (File f : files) {
        if (f.isDirectory()) {
          folders.add(f.getName());
        }
      }
    }
    folders.sort(String.CASE_INSENSITIVE_ORDER);
    return folders;
  }
}
