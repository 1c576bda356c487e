/*
 * Serves the edit-data-model page for one knowledge service, named by the serviceName URL token.
 * service runs the owner-role check first. It renders the page only when the URL carries no
 * operation token, and any operation value is rejected as an invalid URL. The page comes from a
 * StaticResourceTemplate that builds no JSON and adds no request attributes, so the view and its
 * title are all it gets.
 */
package com.esri.client.app.knowledgeserver;

import org.json.JSONObject;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.kgs.util.Utils;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

public final class EditDataModelHandler implements RHandler {
    private static final String baseDirectory = "/knowledgeserver/datamodel";

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");
        // This check runs before the operation check, so even a URL that is later rejected goes
        // through the owner-role check.
        ClientAppUtil.verifyAndAddOwnerRole(rreq);

        if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) {
            editDataModelResource(rreq, serviceName);
        } else {
            rreq.throwInvalidUrlHE(true);
        }
    }

    private void editDataModelResource(RRequest rreq, String serviceName)
            throws IOException, ServletException {
        RUtil.logger().finest("In KGS DataModel Edit Data Model");
        RView view = RView.newInstance(ClientAppUtil.clientFilePath(baseDirectory + "/editDataModel.jsp"),
                "Edit Data Model : (" + serviceName + ")");
        new StaticResourceTemplate(new StaticResourceTemplate.Config(rreq, view)
                .supportedFormats(RFormat.HTML, RFormat.JSON)) {

            @Override
            protected JSONObject doResource() {
                return null;
            }

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return null;
            }
        }.execute();
    }

}
