/*
 * Serves either the replica list of a geodata service or one replica, chosen by the replicaName
 * token. The choice selects the JSP, title, resource path and attribute, all handed to
 * ServiceRequests.resource.
 */
package com.esri.client.app.geodataserver;

import com.esri.client.ServiceClient;
import com.esri.client.app.templates.ServiceRequests;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * Serves the replicas of a geodata service, or one replica (replicas/&lt;name&gt;).
 */
public class GeodataReplicaHandler implements RHandler {

  public void service(RRequest rreq) throws IOException, ServletException {
    String serviceName = rreq.getNamedToken("serviceName");
    String replicaName = rreq.getNamedToken("replicaName");
    // Only a null token selects the list; any other value, including an empty string, is treated
    // as a replica name.
    boolean one = replicaName != null;
    String jsp = one ? "/geodataserver/replica.jsp" : "/geodataserver/replicas.jsp";
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath(jsp),
        (one ? replicaName : "Replicas") + " (" + serviceName + ")");
    // A replica named r1 is read from "replicas/r1"; the list comes from "replicas".
    String path = one ? "replicas/" + replicaName : "replicas";
    // The page receives one replica as "replicaInfo" and the list as "replicas".
    ServiceRequests.resource(rreq, new ServiceClient(serviceName, "GeoDataServer"), path, view, one ? "replicaInfo" : "replicas");
  }
}
