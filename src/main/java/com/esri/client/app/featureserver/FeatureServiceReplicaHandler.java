/*
 * After the access checks, serves either the list of a feature service's replicas or a single
 * replica. The choice depends on whether the request names a replica, and each case has its own
 * view and attribute.
 */
package com.esri.client.app.featureserver;

import com.esri.client.featureserver.FeatureServiceClient;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;

/** Serves the replicas of a feature service (replicas) and one replica by id or name (replicas/&lt;name&gt;). */
public class FeatureServiceReplicaHandler implements RHandler {

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    FeatureServiceResource.verifyAccess(rreq);
    String serviceName = rreq.getNamedToken("serviceName");
    String replicaName = rreq.getNamedToken("replicaName");
    FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
    // An empty or missing replica name serves the list; otherwise the path names the replica, for
    // example "replicas/r1" under the attribute "replica".
    if (RUtil.isEmptyString(replicaName)) {
      FeatureServiceResource.serve(rreq, fsclient, "/featureserver/replicas.jsp", "Replicas (" + serviceName + ")", "replicas", "replicas", null);
    } else {
      FeatureServiceResource.serve(rreq, fsclient, "/featureserver/replica.jsp", "Replica: " + replicaName + " (" + serviceName + ")",
          "replicas/" + replicaName, "replica", null);
    }
  }
}
