// Stand-in for the GIS server's admin API client: the outstanding-job count of a geoprocessing
// service comes from the jobs that the geoprocessing stand-in keeps.
package com.esri.arcgis.discovery.admin.client;

import com.esri.client.gpserver.GPServiceClient;

public class AdminClient {

  public AdminClient() throws AdminClientException {
  }

  public long getNumberOfOutstandingJobs(String machineName, String serviceName, String jobsDirectory) throws AdminClientException {
    return GPServiceClient.countOutstandingJobs(serviceName);
  }
}
