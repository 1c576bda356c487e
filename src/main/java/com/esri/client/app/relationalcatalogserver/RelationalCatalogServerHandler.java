/*
 * Serves one relational catalog service resource. `service` walks the path tokens to record
 * breadcrumbs and build `_uri`, then sends any path containing "entities" to `action`, and every
 * other path to `describe`. Both branches build a `RelationalCatalogServiceClient` from the same
 * tokens and reject the URL when the client returns no resource. They then hand rendering to a
 * template that supports HTML and JSON. `_uri` is instance state set in `service` and read later
 * inside the operation template, so `service` must run before the template executes.
 */
package com.esri.client.app.relationalcatalogserver;

import org.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.relationalcatalogserver.RelationalCatalogServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Handler for relational catalog service endpoint.
 *
 */
public class RelationalCatalogServerHandler  implements RHandler {

    /**
     * Looked up once, when the class loads, from the type manager by CLSID; `describe` shows it in
     * the page title next to the service name.
     */
    public static final String RELATIONAL_CATALOG_SERVICE_NAME = TypeManager.getTypeManager().
            getServiceTypeByCLSID("esriFakeProgID.RelationalCatalogServer");

    public static final String ENTITIES = "entities";

    /**
     * Path segments below the service, kept as given; `displayName` and both client constructions
     * read them.
     */
    private List<String> _tokens;

    /**
     * Slash-joined, trimmed tokens without a leading slash, e.g. ["entities", " Parcel "] gives
     * "entities/Parcel"; it is only assigned when there is at least one token.
     */
    private String _uri;

    public RelationalCatalogServerHandler(List<String> tokens) {
        _tokens = tokens;
    }

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String serviceName = rreq.getNamedToken("serviceName");

        // Each token adds a breadcrumb for the cumulative path, e.g. ["entities","Parcel"] adds
        // service + "/entities" labelled "entities", then service + "/entities/Parcel" labelled
        // "Parcel".
        if (_tokens.size() > 0) {
            _uri = "";
            for (String token : _tokens) {
                token = token.trim();
                _uri = _uri + "/" + token;
                rreq.addResourceBreadcrumb(ClientUrlUtil.service(rreq) + _uri, token);
            }
            _uri = _uri.substring(1); // trim off leading slash
        }

        // PATH joins the untrimmed tokens, so it can differ from `_uri` when a token has
        // surrounding spaces.
        rreq.set("PATH", RUtil.joinStrings(_tokens, "/"));
        // The match is on any position, so "a/entities/b/fields" also takes the entities branch.
        if (_tokens.contains(ENTITIES)) {
            entities(rreq, serviceName);
        } else {
            describe(rreq, serviceName);
        }
    }

    private void describe(RRequest rreq, String serviceName) throws IOException, ServletException {
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/relationalcatalogserver/relationalcatalogserver.jsp"),
                serviceName + " (" + RELATIONAL_CATALOG_SERVICE_NAME + ")");

        final RelationalCatalogServiceClient client = new RelationalCatalogServiceClient(serviceName, _tokens);

        // This first fetch only validates the URL; a null result raises the invalid-URL error
        // before any template work.
        final JSONObject resource = client.resource(rreq.getFormat().getName());
        rreq.throwInvalidUrlHE(resource == null);

        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        StaticResourceTemplate tpl = new StaticResourceTemplate(cfg) {

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                // The "resource" attribute is the validation-time fetch, not the copy returned by
                // `doResource`, so it still carries `adminClientInfo`.
                return RUtil.toMap(new Object[]{"resource", resource, "serviceConfig", client.serviceConfig(), "itemInfo", client.itemInfo()});
            }

            @Override
            protected JSONObject doResource() {
                // A second fetch, which is then modified; `adminClientInfo` is stripped unless the
                // request has an "admin" named token.
                JSONObject resource = client.resource(rreq.getFormat().getName());
                if (rreq.getNamedToken("admin") == null) {
                    resource.remove("adminClientInfo");
                }
                return resource;
            }
        };
        tpl.execute();
    }

    private void entities(RRequest rreq, String serviceName) throws IOException, ServletException {
        action(rreq, serviceName, "entities");
    }

    /**
     * Runs the request as an operation with parameter gathering off, forwarding `_uri` and the
     * action name to the client; the resource fetched up front is both the URL check and the
     * page's "resource" attribute.
     */
    private void action(RRequest rreq, String serviceName, String actionName) throws IOException, ServletException {
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/relationalcatalogserver/rcsResource.jsp"),
                displayName(actionName) + ": (" + serviceName + ")");
        final RelationalCatalogServiceClient client = new RelationalCatalogServiceClient(serviceName, _tokens);

        final String action = actionName;

        final JSONObject resource = client.resource(rreq.getFormat().getName());
        rreq.throwInvalidUrlHE(resource == null);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.gatherParams(false);
        OperationTemplate optpl = new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return client.handleRequest(RelationalCatalogServerHandler.this._uri, action, params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{"resource", resource, "rcsResponse", response.toResponseJson(),
                        "parentUrl", ClientUrlUtil.service(rreq), "itemInfo", client.itemInfo()});
            }
        };
        optpl.execute();
    }

    /**
     * Titles the page from the last token. "entities", "fields" and "relatedEntities" are
     * capitalised, e.g. "Entities". Any other last token gives "Entity" when the token before it
     * is "entities" (ignoring case), and otherwise gives the action name. For example,
     * ["entities","Parcel"] yields "Entity", so the title reads "Entity: (svc)".
     */
    private String displayName(String actionName) {
        String last = _tokens.get(_tokens.size() - 1);
        String name = last.substring(0, 1).toUpperCase() + last.substring(1);
        if (!last.equals(ENTITIES) && !last.equals("fields") && !last.equals("relatedEntities")) {
            String parentName = _tokens.get(_tokens.size() - 2);
            if (parentName.equalsIgnoreCase(ENTITIES)) {
                name = "Entity";
            } else {
                name = actionName;
            }
        }
        return name;
    }
}
