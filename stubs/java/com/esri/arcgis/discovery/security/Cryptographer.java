// Stand-in for the GIS server's cryptographer. It holds none of the server's keys, so it decrypts
// nothing: a "{crypt}" value is refused.
package com.esri.arcgis.discovery.security;

public class Cryptographer {

  public String decryptWithPrefix(String value) {
    throw new IllegalStateException("Encrypted values cannot be decrypted on this server");
  }
}
