/*
 * Serves the root resource page of one knowledge graph service. The request's serviceName token
 * picks the service, the caller's owner role is checked and added, and a StaticResourceTemplate
 * renders knowledgeserver.jsp as HTML or JSON. The JSON comes from
 * KnowledgeServiceClient.knowledgeServerResource and is handed to the page as serviceInfo,
 * together with the client.
 */
package com.esri.client.app.knowledgeserver;

import org.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.knowledgeserver.KnowledgeServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

public final class KnowledgeServerHandler implements RHandler {

    /**
     * Display name of the service type, looked up once at class load through the TypeManager and
     * shown in parentheses after the service name in the page title.
     */
    private static final String KGS_SERVICE_NAME
            = TypeManager.getTypeManager().getServiceTypeByCLSID("esriFakeProgID.KnowledgeGraphServer");

    public void service(final RRequest rreq) throws IOException, ServletException {
        final String serviceName = rreq.getNamedToken("serviceName");

        // Runs before any view or client is built, so the role check comes ahead of any contact
        // with the service.
        ClientAppUtil.verifyAndAddOwnerRole(rreq);
        knowledgeserver(rreq, serviceName);
    }

    private void knowledgeserver(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        final RView view = RView.newInstanceWithDefaultJsonUrl(
                ClientAppUtil.clientFilePath("/knowledgeserver/knowledgeserver.jsp"),
                (serviceName + " (" + KGS_SERVICE_NAME + ")"));

        final KnowledgeServiceClient ksclient = new KnowledgeServiceClient(serviceName);

        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);

        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(final JSONObject response) {
                return RUtil.toMap(new Object[]{"knowledgeServiceClient", ksclient, "serviceInfo", response});
            }

            @Override
            protected JSONObject doResource() {
                return ksclient.knowledgeServerResource();
            }
        }.execute();
    }
}
