/*
 * Serves the status of one feature service job after the access checks, reading the job resource
 * from the service under jobs/<jobId>.
 */
package com.esri.client.app.featureserver;

import com.esri.client.featureserver.FeatureServiceClient;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;

/** Serves the status of a feature service job (jobs/&lt;jobId&gt;), such as an asynchronous createReplica. */
public class FeatureServiceJobHandler implements RHandler {

  @Override
  public void service(RRequest rreq) throws IOException, ServletException {
    FeatureServiceResource.verifyAccess(rreq);
    String serviceName = rreq.getNamedToken("serviceName");
    String jobId = rreq.getNamedToken("jobId");
    // An empty or missing job id gives a 404 before the service is called.
    rreq.throwNotFoundHE(RUtil.isEmptyString(jobId));
    FeatureServiceResource.serve(rreq, new FeatureServiceClient(serviceName), "/featureserver/job.jsp",
        "Job: " + jobId + " (" + serviceName + ")", "jobs/" + jobId, "job", null);
  }
}
