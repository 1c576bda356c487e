// Stand-in for the GIS server's service status: its configured and real-time states.
package com.esri.arcgis.discovery.admin;

import org.json.JSONObject;

public class Status {
  private final String configuredState;
  private final String realTimeState;

  public Status(String configuredState, String realTimeState) {
    this.configuredState = configuredState;
    this.realTimeState = realTimeState;
  }

  public static JSONObject toJSON(Status status) {
    return new JSONObject().put("configuredState", status.configuredState).put("realTimeState", status.realTimeState);
  }
}
