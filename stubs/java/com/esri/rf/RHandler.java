// Stand-in for the REST framework's handler interface: one handler serves one parsed request.
package com.esri.rf;

import jakarta.servlet.ServletException;

import java.io.IOException;

public interface RHandler {
  void service(RRequest rreq) throws IOException, ServletException;
}
