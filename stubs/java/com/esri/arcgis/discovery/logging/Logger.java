// Stand-in for the GIS server's logger: appends one line an entry to the server log file.
package com.esri.arcgis.discovery.logging;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

public class Logger {
  private final String name;
  private final File file;

  Logger(String name, File file) {
    this.name = name;
    this.file = file;
  }

  public void log(Level level, LogCode code) {
    log(level, code, "", "", "", -1, "");
  }

  /** An entry with its user and source (the service); the method, elapsed time and request are not kept. */
  public void log(Level level, LogCode code, String method, String user, String source, double elapsed, String request) {
    String line = String.format("%s %s [%s] %d %s%s%n", Instant.now(), level, name, code.getCode(), code.getMessage(),
        user.isEmpty() && source.isEmpty() ? "" : " (user: " + user + ", source: " + source + ")");
    synchronized (Logger.class) {
      try {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      } catch (IOException e) {
        java.util.logging.Logger.getLogger(name).warning("Unable to write the server log: " + e.getMessage());
      }
    }
  }
}
