package com.esri.client.app.help;

import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.rf.RHandler;
import com.esri.rf.RLink;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves f=help on any path: a help page naming the kind of resource the path is (the catalog, a
 * folder, or a service type and the path below the service) with a link to the resource.
 */
public class HelpHandler implements RHandler {
  private List<String> tokens = new ArrayList<String>();

  public void setTokens(List<String> tokens) {
    this.tokens = new ArrayList<String>(tokens);
  }

  public void service(RRequest rreq) throws IOException, ServletException {
    String path = RUtil.joinStrings(tokens, "/");
    int typeIndex = tokens.size() > 2 && tokens.get(2).matches("(?i).+Server$") ? 2
        : tokens.size() > 1 && tokens.get(1).matches("(?i).+Server$") ? 1 : -1;
    String resource = tokens.isEmpty() ? "Catalog" : typeIndex < 0 ? "Folder" : tokens.get(typeIndex);
    String url = ClientUrlUtil.services(rreq) + (path.isEmpty() ? "" : "/" + path);
    JSONObject help = new JSONObject().put("resource", resource).put("url", url)
        .put("path", typeIndex < 0 ? "" : RUtil.joinStrings(tokens.subList(typeIndex + 1, tokens.size()), "/"));
    RView view = RView.newInstance(ClientAppUtil.clientFilePath("/help/help.jsp"), "Help: " + resource);
    view.addLink(new RLink(resource, url));
    rreq.set("help", help);
    rreq.forward(view);
  }
}
