// Stand-in for the client library's connector factory: hands out the connectors to the GIS
// server's stores (here, the scene cache connector).
package com.esri.client;

import com.esri.client.sceneserver.SceneServerCacheConnector;

public class AGSConnectorFactory {
  private static final AGSConnectorFactory INSTANCE = new AGSConnectorFactory();
  private final SceneServerCacheConnector sceneServerCacheConnector = new SceneServerCacheConnector();

  public static AGSConnectorFactory getConnector() {
    return INSTANCE;
  }

  public SceneServerCacheConnector getSceneServerCacheConnector() {
    return sceneServerCacheConnector;
  }
}
