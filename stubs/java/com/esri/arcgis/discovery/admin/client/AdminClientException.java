// Stand-in for the GIS server's admin API client error.
package com.esri.arcgis.discovery.admin.client;

public class AdminClientException extends Exception {
}
