// Stand-in for the client library's user roles: the user of a request and the roles it holds.
package com.esri.client;

import java.util.HashSet;
import java.util.Set;

public class UserRoles {
  private final String user;
  private final Set<String> roles = new HashSet<String>();

  public UserRoles(String user) {
    this.user = user;
  }

  public String getUser() {
    return user;
  }

  public Set<String> getRoles() {
    return roles;
  }
}
