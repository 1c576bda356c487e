// Stand-in for the GIS server's data item types.
package com.esri.arcgis.discovery.admin.dataspace;

public enum DataItemType {
  CLOUD_STORE, OBJECT_STORE, FOLDER
}
