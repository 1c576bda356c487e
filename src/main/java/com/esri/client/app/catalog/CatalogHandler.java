/*
 * Serves one folder of the services catalog, named by the folderName token. It can return plain
 * JSON, KMZ, sitemap or geo-sitemap XML, a footprints feature collection, or an HTML page. The
 * folder is loaded for the caller's roles and request properties. A missing folder gives 404, and
 * a web-encrypted folder over a non-secure connection gives 403. The request is then dispatched on
 * format and the "option" parameter, and the branches set request attributes that their JSPs read.
 */
package com.esri.client.app.catalog;

import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.client.UserRoles;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.catalog.ClientFolder;
import com.esri.client.catalog.FolderInfo;
import com.esri.client.catalog.License;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RLink;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 *  Handles the /services catalog.
 */
public class CatalogHandler implements RHandler {

  public CatalogHandler() {
  }

  public void service(RRequest rreq) throws IOException, ServletException {
    catalog(rreq);
  }

  private void catalog(RRequest rreq) throws IOException, ServletException {
    RUtil.logger().finest("In catalog");
    // Only HTML, JSON, KMZ, SITEMAP and GEOSITEMAP pass this check.
    rreq.throwInvalidFormatHE(RFormat.HTML, new RFormat[] {RFormat.JSON, RFormat.KMZ, RFormat.SITEMAP, RFormat.GEOSITEMAP});
    String folderName = rreq.getNamedToken("folderName");
    UserRoles userRoles = (UserRoles) rreq.get("userRoles");
    @SuppressWarnings("unchecked")
    Map<String,String> requestProperties = (Map<String,String>) rreq.getRequest().getAttribute("requestProperties");
    ClientFolder folder = ClientFolder.getFolder(folderName, userRoles, rreq.isSecurityEnabled(), requestProperties);
    // A folder whose name is the literal string "null" is treated the same as no folder.
    if (folder == null || folder.getFolderName().equals("null")) throw new HttpException(404, "Folder not found");

    // The option is lower-cased. Only "footprints", in any case, turns on feature collection mode,
    // which makes a JSON request skip the plain folder JSON below.
    String option = StringUtil.normalize(rreq.param("option"), StringUtil.LOWER);
    boolean featureCollReq = false;
    if (!RUtil.isEmptyString(option) && option.equalsIgnoreCase("footprints")) {
      featureCollReq = true;
    }

    if (folder.isWebEncrypted() && !rreq.getRequest().isSecure()) {
      throw new HttpException(403, 4, "SSL Required");        
    }
    // The ETag shortcut applies only with security disabled. On a match the method returns without
    // building any body here.
    if (!rreq.isSecurityEnabled() && rreq.etagMatch(folder.getFolderETag())) return;

    boolean isLicenseBasicLevel = License.isLicenseBasicLevel();
    rreq.set("isLicenseBasicLevel", isLicenseBasicLevel);
    // Plain folder JSON returns early, so "folder" and the subfolder attributes are never set for
    // it.
    if (rreq.isFormatIn(RFormat.JSON) && !featureCollReq) { 
      rreq.jsonObjectResponse(folder.toJson(isLicenseBasicLevel));
      return;
    }

    rreq.set("folder", folder);
    // JSON reaches this branch only in footprints mode.
    if (rreq.isFormatIn(RFormat.KMZ, new RFormat[] {RFormat.SITEMAP, RFormat.GEOSITEMAP, RFormat.JSON})) {
      Collection<FolderInfo> sfnames = folder.getFolders();
      if (sfnames != null && !sfnames.isEmpty()) {
        Collection<ClientFolder> sfolders = new ArrayList<ClientFolder>();
        for (FolderInfo sfname : sfnames) {
          // Each subfolder is looked up again with the same roles, security flag and request
          // properties, so the views get full ClientFolder objects.
          ClientFolder fdr = ClientFolder.getFolder(sfname.getFolderName(), userRoles, 
                                                    rreq.isSecurityEnabled(), requestProperties);
          sfolders.add(fdr);
        }
        // "subFolders" is set only when the folder has at least one subfolder.
        rreq.set("subFolders", sfolders);  
      }
      
      // Sitemap formats are checked first and footprints mode second. Everything else left in this
      // branch is KMZ.
      if (rreq.isFormatIn(RFormat.SITEMAP, new RFormat[] {RFormat.GEOSITEMAP})) {
        getSiteMap(rreq);
      } else if (featureCollReq) {
        getFeatureCollectionCatalog(rreq);
      } else {
        getKmlCatalog(rreq, folder);
      }
      
      return;
    }
    
    rreq.set("isBaseURL", RUtil.isBaseURL(rreq));
    // When the folder name is empty, the display name becomes "/", and the next check picks the
    // root SOAP link on that value.
    String displayFolderName = RUtil.nonEmptyString(folder.getFolderName(), "/");
    
    RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/services/catalog.jsp"), "Folder: " + displayFolderName);
    if (displayFolderName.equals("/")) {
      view.addLink(new RLink("SOAP", ClientUrlUtil.getSoapUrl(rreq) + "?wsdl"));
    } else {
      // A folder "Utilities" gives the SOAP URL + "/Utilities?wsdl", with the name URL-encoded.
      view.addLink(new RLink("SOAP", ClientUrlUtil.getSoapUrl(rreq) + "/" + RUtil.encodeUrl(displayFolderName) + "?wsdl"));
    }
    rreq.forward(view);
  }
  
  private void getSiteMap(RRequest rreq) throws ServletException, IOException {
    // The JSP name is built from the format's string form, so each sitemap format has its own
    // catalog JSP.
    ClientAppUtil.writeXmlResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/services/catalog-" + rreq.getFormat() + ".jsp"));
  }
  
  private void getKmlCatalog(RRequest rreq, ClientFolder clientFolder) throws ServletException, IOException {
    String fname = clientFolder.getFolderName();
    // A missing, empty or "/" folder name gives the download name "footprints.kmz". The folder
    // "Utilities" gives "Utilities.kmz".
    if (fname == null || fname.length() <= 0 || fname.equals("/")) {
      fname = "footprints";
    }
    ClientAppUtil.
        writeKmzResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/services/footprints.jsp"), fname + ".kmz");
  }
  
  private void getFeatureCollectionCatalog(RRequest rreq) throws ServletException, IOException {
    // The footprints feature collection page is passed as the "jspPage" attribute to the shared
    // callback JSP, and the output is written as JSON.
    rreq.set("jspPage", "/services/footprintsFeatureCollections.jsp");
    ClientAppUtil.
    writeJsonResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/includes/callback.jsp"));
  }
}
