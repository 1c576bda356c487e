/*
 * Maps the path tokens of a REST request below /services to a handler, recording named tokens and
 * a breadcrumb trail on the shared request object. services() is the entry point:
 * ServiceNameExtractor consumes the folder, name and type tokens, a matching static ETag ends the
 * request with 304, a few service-level resources are handled, and the service type then selects
 * one per-type method. Each method walks the remaining tokens with the inherited
 * nextToken()/tokenMatches() cursor, so the order of its checks decides which URL shape wins. A
 * method can only read named tokens that earlier steps have set.
 */
package com.esri.client.app;

import org.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.client.UserRoles;
import com.esri.client.app.adserver.AnalyticQueryServiceHandler;
import com.esri.client.app.bigdatacatalogserver.BigDataCatalogServerHandler;
import com.esri.client.app.catalog.CatalogHandler;
import com.esri.client.app.custom.CustomServerObjectHandler;
import com.esri.client.app.exts.ExtensionHandler;
import com.esri.client.app.featureserver.FeatureLayerAssetHandler;
import com.esri.client.app.featureserver.FeatureLayerHandler;
import com.esri.client.app.featureserver.FeatureLayerImageHandler;
import com.esri.client.app.featureserver.FeatureServerHandler;
import com.esri.client.app.featureserver.FeatureServiceAllLayersHandler;
import com.esri.client.app.featureserver.FeatureServiceAttachmentHandler;
import com.esri.client.app.featureserver.FeatureServiceAttachmentsHandler;
import com.esri.client.app.featureserver.FeatureServiceFeatureHandler;
import com.esri.client.app.featureserver.FeatureServiceHtmlPopupHandler;
import com.esri.client.app.featureserver.FeatureServiceJobHandler;
import com.esri.client.app.featureserver.FeatureServiceReplicaHandler;
import com.esri.client.app.featureserver.SharedTemplatesHandler;
import com.esri.client.app.geocodeserver.GeocodeServerHandler;
import com.esri.client.app.geodataserver.GeodataReplicaHandler;
import com.esri.client.app.geodataserver.GeodataServerHandler;
import com.esri.client.app.geodataserver.GeodataVersionHandler;
import com.esri.client.app.geoenrichment.GeoEnrichmentServiceHandler;
import com.esri.client.app.geoenrichment.GeoEnrichmentVersionProvider;
import com.esri.client.app.geometryserver.GeometryServerHandler;
import com.esri.client.app.globeserver.GlobeLayerHandler;
import com.esri.client.app.globeserver.GlobeServerHandler;
import com.esri.client.app.globeserver.GlobeTileHandler;
import com.esri.client.app.gpserver.GPInputHandler;
import com.esri.client.app.gpserver.GPJobHandler;
import com.esri.client.app.gpserver.GPResultHandler;
import com.esri.client.app.gpserver.GPServerHandler;
import com.esri.client.app.gpserver.GPTaskHandler;
import com.esri.client.app.help.HelpHandler;
import com.esri.client.app.imageserver.ImageColormapHandler;
import com.esri.client.app.imageserver.ImageHistogramsHandler;
import com.esri.client.app.imageserver.ImageICSHandler;
import com.esri.client.app.imageserver.ImageKeyPropertiesHandler;
import com.esri.client.app.imageserver.ImageMetadataHandler;
import com.esri.client.app.imageserver.ImageServerHandler;
import com.esri.client.app.imageserver.ImageServerKMZHandler;
import com.esri.client.app.imageserver.ImageServerViewHandler;
import com.esri.client.app.imageserver.ImageSlicesHandler;
import com.esri.client.app.imageserver.ImageStatisticsHandler;
import com.esri.client.app.imageserver.ImageSupportDataHandler;
import com.esri.client.app.imageserver.ImageTileHandler;
import com.esri.client.app.imageserver.RasterAttributeTableHandler;
import com.esri.client.app.imageserver.RasterCatalogItemHandler;
import com.esri.client.app.imageserver.RasterImageHandler;
import com.esri.client.app.imageserver.RasterInfoHandler;
import com.esri.client.app.imageserver.RasterThumbnailHandler;
import com.esri.client.app.imageserver.wmts.ImageWMTSHandler;
import com.esri.client.app.knowledgeserver.ClientDataHandler;
import com.esri.client.app.knowledgeserver.DataModelHandler;
import com.esri.client.app.knowledgeserver.DataTransferHandler;
import com.esri.client.app.knowledgeserver.DomainHandler;
import com.esri.client.app.knowledgeserver.EditDataModelHandler;
import com.esri.client.app.knowledgeserver.FieldHandler;
import com.esri.client.app.knowledgeserver.GraphHandler;
import com.esri.client.app.knowledgeserver.IndexHandler;
import com.esri.client.app.knowledgeserver.KnowledgeServerHandler;
import com.esri.client.app.knowledgeserver.KnowledgeServerJobHandler;
import com.esri.client.app.knowledgeserver.NamedTypeHandler;
import com.esri.client.app.knowledgeserver.ReplicasHandler;
import com.esri.client.app.knowledgeserver.SearchHandler;
import com.esri.client.app.mapserver.AllLayersHandler;
import com.esri.client.app.mapserver.DynamicLayerAttachmentHandler;
import com.esri.client.app.mapserver.DynamicLayerAttachmentsHandler;
import com.esri.client.app.mapserver.DynamicLayerFeatureHandler;
import com.esri.client.app.mapserver.DynamicLayerHandler;
import com.esri.client.app.mapserver.LegendHandler;
import com.esri.client.app.mapserver.MapAttachmentHandler;
import com.esri.client.app.mapserver.MapAttachmentsHandler;
import com.esri.client.app.mapserver.MapExportTilesHandler;
import com.esri.client.app.mapserver.MapFeatureHandler;
import com.esri.client.app.mapserver.MapHtmlPopupHandler;
import com.esri.client.app.mapserver.MapImageKMZHandler;
import com.esri.client.app.mapserver.MapLayerHandler;
import com.esri.client.app.mapserver.MapLayerImageHandler;
import com.esri.client.app.mapserver.MapServerHandler;
import com.esri.client.app.mapserver.MapTileHandler;
import com.esri.client.app.mapserver.wmts.MapWMTSHandler;
import com.esri.client.app.mobileserver.MobileLayerHandler;
import com.esri.client.app.mobileserver.MobileServerHandler;
import com.esri.client.app.naserver.NALayerHandler;
import com.esri.client.app.naserver.NAServerHandler;
import com.esri.client.app.ogcserver.OGCFeatureServerHandler;
import com.esri.client.app.relationalcatalogserver.RelationalCatalogServerHandler;
import com.esri.client.app.sceneserver.SceneServerHandler;
import com.esri.client.app.services.InfoHandler;
import com.esri.client.app.services.LayerInfoHandler;
import com.esri.client.app.services.StatusInfoHandler;
import com.esri.client.app.services.UploadItemHandler;
import com.esri.client.app.services.UploadsHandler;
import com.esri.client.app.streamserver.StreamServerHandler;
import com.esri.client.app.symbolserver.SymbolServerHandler;
import com.esri.client.app.tileserver3d.TileServer3DHandler;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.app.vectortileserver.VectorTileHandler;
import com.esri.client.catalog.ClientFolder;
import com.esri.client.util.ClientUtil;
import com.esri.insights.RequestHandler;
import com.esri.rf.AbstractRequestParser;
import com.esri.rf.Breadcrumb;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses get tokens, token, rreq and the cursor helpers from AbstractRequestParser; this class
 * adds only routing. Every path returns a newly built handler. The handler gets its inputs through
 * constructor arguments or through named tokens and objects set on rreq before it is returned.
 */
abstract public class ClientRequestParser extends AbstractRequestParser {
    /**
     * Keys under which Breadcrumb objects are stored on rreq with rreq.set, so later steps can
     * fetch and amend them; mapserver() reads SERVICE_BREADCRUMB back to reset its URL once a job
     * id is known.
     */
    public static String SERVICE_BREADCRUMB = "serviceBreadcrumb";
    public static String LAYER_BREADCRUMB = "layerBreadcrumb";
    public static String DYNAMIC_LAYER_BREADCRUMB = "dynamicLayerBreadcrumb";

    /**
     * Service type names that route to CustomServerObjectHandler. services() joins them with "|"
     * into one case-insensitive pattern, so ["FooServer","BarServer"] gives
     * "(?i)FooServer|BarServer", which matches either whole type. The test comes after every
     * built-in type, so a custom name equal to a built-in one never reaches it.
     */
    protected List<String> customServerObjectTokens = new ArrayList<String>();

    /**
     * Steps run in a fixed order: root breadcrumb, help format, catalog root, single folder,
     * service extraction, ETag short-circuit, service-level resources (exts, info, uploads,
     * status, sharedTemplates), then dispatch on the type. Extraction consumes the folder, name
     * and type tokens, so every later tokens.get(0) test sees what follows the type, e.g. "0" in
     * Hydro/Rivers/MapServer/0/query.
     */
    protected RHandler services() {
        rreq.addResourceBreadcrumb(ClientUrlUtil.services(rreq), "services");

        // Help requests take the remaining tokens before any service parsing, so a path that would
        // fail service extraction still gets a help handler.
        if (rreq.isFormatIn(RFormat.HELP)) {
            HelpHandler helpHandler = new HelpHandler();
            helpHandler.setTokens(tokens);
            return helpHandler;
        }

        // No tokens means /services itself, served by the root catalog.
        if (tokens.isEmpty())
            return new CatalogHandler();

        checkUriTokens();

        // Exactly one token names a folder. It is stored and given a breadcrumb before the catalog
        // handler lists it. A service cannot be addressed by one token, since extraction needs a
        // name and a type.
        if (tokens.size() == 1) {
            rreq.setNamedToken("folderName", nextToken());
            rreq.addResourceBreadcrumb(ClientUrlUtil.folder(rreq, token), token);
            return new CatalogHandler();
        }

        // /services/<foldername>/<servicename>/<servicetype> or
        // /services/<servicename>/<servicetype>

        ServiceNameExtractor serviceNameExtractor = new ServiceNameExtractor().invoke();
        // invoke() has already consumed the folder (if any), the name and the type, and it has set
        // the folderName, serviceName and serviceType named tokens. The local serviceName is the
        // bare name, while the named token holds the fully qualified one.
        String serviceType = serviceNameExtractor.getServiceType();
        String folderName = serviceNameExtractor.getFolderName();
        String serviceName = serviceNameExtractor.getServiceName();

        // ETags are checked only when the request wants them and the service has static data for
        // its type. A match with If-None-Match ends the request here with 304 Not Modified. An
        // IOException from sendError is ignored; the request is still flagged complete, and null
        // is returned instead of a handler.
        if (rreq.shouldComputeETag()) {
            if (ClientAppUtil.hasStaticData(rreq.getNamedToken("serviceName"), serviceType)) {
                String ifNoneMatch = rreq.getIfNoneMatchRequestHeader();
                if (ClientAppUtil.staticETagMatch(rreq.getNamedToken("serviceName"), serviceType, ifNoneMatch)) {
                    // 304 = Not Modified
                    try {
                        rreq.getResponse().sendError(304);
                    } catch (IOException e) {
                    }
                    rreq.setRequestComplete(true);
                    return null;
                }
            }
        }

        // ---------------------------------
        if (!tokens.isEmpty()) {
            // /services/SERVICEPATH/Server/exts ==> names of extensions installed
            // for the service
            if (tokens.get(0).matches("(?i)exts")) {
                // Consumes "exts" so that extensions() reads the extension name as the next token,
                // e.g. .../MapServer/exts/MyExt/op gives extension "MyExt" and passes ["op"] on.
                nextToken();
                return extensions();
            }
            // /services/SERVICEPATH/Server/info ==> metadata
            else if (tokens.get(0).matches("(?i)info")) {
                // info and one optional sub-resource (iteminfo, thumbnail, metadata) go to
                // InfoHandler, with the sub-resource as the operation token. An unknown sub-token
                // is neither consumed nor acted on, and the handler runs with no operation.
                rreq.addResourceBreadcrumb(ClientUrlUtil.service(rreq) + "/" + tokens.get(0), tokens.get(0));

                nextToken();
                if (!tokens.isEmpty()) {
                    if (tokens.get(0).matches("(?i)iteminfo")) {
                        rreq.addResourceBreadcrumb(ClientUrlUtil.info(rreq) + "/" + tokens.get(0), tokens.get(0));
                        rreq.setNamedToken(RRequest.OPERATION_TOKEN, "iteminfo");
                    } else if (tokens.get(0).matches("(?i)thumbnail")) {
                        rreq.addResourceBreadcrumb(ClientUrlUtil.info(rreq) + "/" + tokens.get(0), tokens.get(0));
                        rreq.setNamedToken(RRequest.OPERATION_TOKEN, "thumbnail");
                    } else if (tokens.get(0).matches("(?i)metadata")) {
                        rreq.addResourceBreadcrumb(ClientUrlUtil.info(rreq) + "/" + tokens.get(0), tokens.get(0));
                        rreq.setNamedToken(RRequest.OPERATION_TOKEN, "metadata");
                    }
                }
                
                return new InfoHandler();
            } else if (tokens.get(0).matches("(?i)uploads")) {
                // uploads has four named operations. Any other next token is taken as an upload
                // item id and handed to uploadItem(), which consumes it. With nothing after
                // uploads, UploadsHandler serves the collection.
                rreq.addResourceBreadcrumb(ClientUrlUtil.service(rreq) + "/" + tokens.get(0), tokens.get(0));

                nextToken();
                if (!tokens.isEmpty()) {
                    if (tokens.get(0).matches("(?i)upload")) {
                        rreq.addResourceBreadcrumb(ClientUrlUtil.upload(rreq), tokens.get(0));
                        rreq.setNamedToken(RRequest.OPERATION_TOKEN, "upload");
                    } else if (tokens.get(0).matches("(?i)register")) {
                        rreq.addResourceBreadcrumb(ClientUrlUtil.register(rreq), tokens.get(0));
                        rreq.setNamedToken(RRequest.OPERATION_TOKEN, "register");
                    } else if (tokens.get(0).matches("(?i)deleteItems")) {
                        rreq.addResourceBreadcrumb(ClientUrlUtil.deleteItems(rreq), tokens.get(0));
                        rreq.setNamedToken(RRequest.OPERATION_TOKEN, "deleteItems");
                    } else if (tokens.get(0).matches("(?i)info")) {
                        rreq.addResourceBreadcrumb(ClientUrlUtil.upload(rreq), tokens.get(0));
                        rreq.setNamedToken(RRequest.OPERATION_TOKEN, "info");
                    } else {
                        return uploadItem();
                    }
                }
                return new UploadsHandler();
            } else if (tokens.get(0).matches("(?i)status")) {
                // status neither consumes its token nor adds a breadcrumb; StatusInfoHandler is
                // returned directly.
                return new StatusInfoHandler();
            } else if (tokens.get(0).matches("(?i)sharedTemplates")) {
                // sharedTemplates follows the same pattern as info. One optional operation among
                // query, templates, add, update and delete is recorded with a breadcrumb, and an
                // unknown token is ignored.
                rreq.addResourceBreadcrumb(ClientUrlUtil.service(rreq) + "/" + tokens.get(0), tokens.get(0));

                nextToken();
                if (!tokens.isEmpty()) {
                    if (tokens.get(0).matches("(?i)query")) {
                        rreq.addResourceBreadcrumb(ClientUrlUtil.sharedTemplates(rreq), tokens.get(0));
                        rreq.setNamedToken(RRequest.OPERATION_TOKEN, "query");
                    } else if (tokens.get(0).matches("(?i)templates")) {
                        rreq.addResourceBreadcrumb(ClientUrlUtil.sharedTemplates(rreq), tokens.get(0));
                        rreq.setNamedToken(RRequest.OPERATION_TOKEN, "templates");
                    } else if (tokens.get(0).matches("(?i)add")) {
                        rreq.addResourceBreadcrumb(ClientUrlUtil.sharedTemplates(rreq), tokens.get(0));
                        rreq.setNamedToken(RRequest.OPERATION_TOKEN, "add");
                    } else if (tokens.get(0).matches("(?i)update")) {
                        rreq.addResourceBreadcrumb(ClientUrlUtil.sharedTemplates(rreq), tokens.get(0));
                        rreq.setNamedToken(RRequest.OPERATION_TOKEN, "update");
                    } else if (tokens.get(0).matches("(?i)delete")) {
                        rreq.addResourceBreadcrumb(ClientUrlUtil.sharedTemplates(rreq), tokens.get(0));
                        rreq.setNamedToken(RRequest.OPERATION_TOKEN, "delete");
                    }
                }
                
                return new SharedTemplatesHandler();
            }
        }

        // ---------------------------------
        // /services/<foldername>/<servicename>/<servicetype>/*
        if (serviceType.matches("(?i)MapServer")) {
            // String.matches needs the whole string to match, so "(?i)FeatureServer" does not
            // catch "OGCFeatureServer" and "(?i)MapServer" does not catch any longer name. The
            // order of this chain only matters when a type fits more than one pattern, such as a
            // custom type named like a built-in one.
            return mapserver();
        } else if (serviceType.matches("(?i)FeatureServer")) {
            return featureserver();
        } else if (serviceType.matches("(?i)GPServer")) {
            return gpserver();
        } else if (serviceType.matches("(?i)ImageServer")) {
            return imageserver();
        } else if (serviceType.matches("(?i)VectorTileServer")) {
            return vectortileserver();
        } else if (serviceType.matches("(?i)3DTilesServer")) {
            return tileserver3d();
        } else if (serviceType.matches("(?i)GeocodeServer")) {
            return geocodeserver();
        } else if (serviceType.matches("(?i)GeoDataServer")) {
            return geodataserver();
        } else if (serviceType.matches("(?i)GeometryServer")) {
            return geometryserver();
        } else if (serviceType.matches("(?i)NAServer")) {
            return naserver();
        } else if (serviceType.matches("(?i)MobileServer")) {
            return mobileserver();
        } else if (serviceType.matches("(?i)GlobeServer")) {
            return globeserver();
        } else if (serviceType.matches("(?i)GeoenrichmentServer")) {
            return geoenrichmentServer();
        } else if (serviceType.matches("(?i)UtilityNetworkServer")) {
            return utilityNetworkServer();
        } else if (serviceType.matches("(?i)VersionManagementServer")) {
            return versionManagementServer();
        } else if (serviceType.matches("(?i)NetworkDiagramServer")) {
            return networkDiagramServer();
        } else if (serviceType.matches("(?i)ParcelFabricServer")) {
            return parcelFabricServer();
        } else if (serviceType.matches("(?i)ValidationServer")) {
            return validationServer();
        } else if (serviceType.matches("(?i)TraceNetworkServer")) {
            return traceNetworkServer();
        } else if (serviceType.matches("(?i)TopographicProductionServer")) {
            return topographicProductionServer();
        } else if (serviceType.matches("(?i)SceneServer")) {
            return sceneserver();
        } else if (serviceType.matches("(?i)StreamServer")) {
            return streamServer();
        } else if (serviceType.matches("(?i)OGCFeatureServer")) {
            return ogcFeatureServer();
        } else if (serviceType.matches("(?i)" + TypeManager.getTypeManager().getServiceTypeByCLSID("esriFakeProgID.AnalyticQueryServer"))) {
            return analyticdataset();
        } else if (serviceType.matches("(?i)" + TypeManager.getTypeManager().getServiceTypeByCLSID("esriFakeProgID.RelationalCatalogServer"))) {
            return relationalCatalogServer();
        } else if (serviceType.matches("(?i)WorkspaceServer")) {
            // WorkspaceServer paths go to RequestHandler with the unconsumed tokens and no parsing
            // here.
            return new RequestHandler(tokens);
        } else if (serviceType.matches("(?i)BigDataCatalogServer")) {
            return bigdataCatalogServer();
        } else if (serviceType.matches("(?i)KnowledgeGraphServer")) {
            return knowledgeGraphServer();
        } else if (serviceType.matches("(?i)SymbolServer")) {
            return symbolserver();
        } else if (serviceType.matches("(?i)" + RUtil.joinStrings(customServerObjectTokens, "|"))) {
            // The custom handler gets the fully qualified service name, the type and all remaining
            // tokens, and parses the rest of the path itself.
            return new CustomServerObjectHandler(ClientUtil.getFullyQualifiedServiceName(folderName, serviceName), serviceType, tokens);
        } else {
            // Any type not listed above is rejected as an invalid URL.
            rreq.throwInvalidUrlHE(true);
        }

        return new CatalogHandler();
    }

    /**
     * Only query and queryInfo become operations. Any other token is consumed and ignored, and the
     * handler serves the service root.
     */
    protected RHandler analyticdataset() {
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenMatches("query", "queryInfo")) {
                setOperationTokenAndBreadcrumb(token, ClientUrlUtil.service(rreq) + "/" + token);
            }
        }
        return new AnalyticQueryServiceHandler();
    }

    private RHandler relationalCatalogServer() {
        // The relational catalog handler receives every remaining token unparsed.
        return new RelationalCatalogServerHandler(tokens);        
    }
    
    /**
     * generateImage and generateSymbol become the operation. Both paths return the same handler
     * type and differ only in whether an operation token and breadcrumb are set.
     */
    private RHandler symbolserver() {
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenMatches("generateImage", "generateSymbol")) {
                setOperationTokenAndBreadcrumb(token, ClientUrlUtil.service(rreq) + "/" + token);
                return new SymbolServerHandler();
            }
        }

        return new SymbolServerHandler();
    }

    // *** /<sceneserver>+/<layernumber>+/nodes/<x>+?/shared/?
    private RHandler sceneserver() {
        // /arcgis/rest/services/<serviceName>/SceneServer
        String resource = null;
        // After "layers", the next token is stored as layerName, and resource becomes the rest of
        // the path joined with "/"; e.g. layers/v1/0/nodes/3 gives layerName "v1" and resource
        // "0/nodes/3". Bare "layers" sets all_layers. variables and resources are voxel paths
        // whose resource keeps its prefix, e.g. resources/textures/1 gives "resources/textures/1".
        if (!tokens.isEmpty()) {
            nextToken();

            // /arcgis/rest/services/<serviceName>/SceneServer/layers[/v1[/layerId[/0/nodes...]]]
            // /arcgis/rest/services/<serviceName>/SceneServer/layers[/v1[/layerId[/0/resources...]]]
            // /arcgis/rest/services/<serviceName>/SceneServer/layers[/v1[/layerId[/0/nodepages...]]]
            // /arcgis/rest/services/<serviceName>/SceneServer/layers[/v1[/layerId[/statistics/fieldName]]]
            // /arcgis/rest/services/<serviceName>/SceneServer/layers[/v1[/layerId[/sublayers/layerId/0/nodes...]]]
            // /arcgis/rest/services/<serviceName>/SceneServer/layers[/v1[/layerId[/sublayers/layerId/0/nodepages...]]]
            // /arcgis/rest/services/<serviceName>/SceneServer/layers[/v1[/layerId[/sublayers/layerId/0/resources...]]]
            // /arcgis/rest/services/<serviceName>/SceneServer/layers[/v1[/layerId[/sublayers/layerId/statistics/fieldName]]]
            if (tokenMatches("layers")) {
                if (!tokens.isEmpty()) {
                    nextToken();

                    // [v1]
                    rreq.setNamedToken("layerName", token);
                    // The resource string is taken before the layer id and later segments are
                    // consumed, so it keeps the whole tail of the path for the handler.
                    resource = RUtil.joinStrings(tokens, "/");

                    // [/layerId]
                    if (!tokens.isEmpty()) {
                        nextToken();
                        // [nodes, nodepages, statistics, resources, attributeStorageInfo, shared]
                        if (tokenMatches("sublayers")) {
                            // [/sublayers]
                            nextToken();
                            // [/sublayerId]
                            rreq.setNamedToken("subLayerId", token);

                            // sublayers takes the sub-layer id without a check, and scenelayer()
                            // runs only if a segment follows that id.
                            if (!tokens.isEmpty()) {
                                nextToken();
                                // [nodes, nodepages, statistics, resources, attributeStorageInfo, shared]
                                scenelayer();
                            }
                        } else {
                            // Without sublayers, the segment after the layer id is parsed directly
                            // by scenelayer().
                            scenelayer();
                        }
                    }
                } else {
                    rreq.setNamedToken("all_layers", "all_layers");
                }
            }
            // /arcgis/rest/services/<serviceName>/SceneServer/layer
            else if (tokenMatches("layer")) {
                // resource is assigned only under layers, variables and resources, so the layer
                // handler gets null here.
                rreq.setNamedToken("layer", "layer");
                return new SceneServerHandler(resource);
            }

            // /arcgis/rest/services/<serviceName>/SceneServer/variables/0/0/queryams
            else if (tokenMatches("variables")) {
                rreq.setNamedToken("voxel", "voxel");
                resource = "variables/" + RUtil.joinStrings(tokens, "/");
                return new SceneServerHandler(resource);
            }

            // /arcgis/rest/services/<serviceName>/SceneServer/resources/textures
            else if (tokenMatches("resources")) {
                rreq.setNamedToken("voxel", "voxel");
                resource = "resources/" + RUtil.joinStrings(tokens, "/");
                return new SceneServerHandler(resource);
            }
        }

        // Reached for the service root and for unrecognised first tokens, both with a null
        // resource, and for layers paths, which carry the resource set above.
        return new SceneServerHandler(resource);
    }

    // *** <sceneserver>/<layerId>/<nodes,nodepages,,resources>/<nodeIndex>/?<geometries, textures,
    // attributes>
    // scenelayer contains node subtypes to ease interface

    private void scenelayer() {
        // nodes and node indexes are optional if 3dobjectsrequestinfo, textureRequestinfo, or
        // attribute requestinfo is present
        if (tokenMatchesAndMustHaveSubsequentToken("nodes")) {
            // The nodes value is recorded, then one optional trailing segment is tested against
            // shared, features, geometries, attributes and textures. These are independent if
            // statements, not an else chain, so each test runs against the same current token.
            rreq.setNamedToken("nodes", token);
            if (!tokens.isEmpty()) {
                nextToken();
                if (tokenMatches("shared")) {
                    rreq.setNamedToken("shared", "shared");
                }

                if (tokenMatchesAndMustHaveSubsequentToken("features")) {
                    rreq.setNamedToken("features", token);
                }

                if (tokenMatchesAndMustHaveSubsequentToken("geometries")) {
                    rreq.setNamedToken("geometries", token);
                }

                if (tokenMatchesAndMustHaveSubsequentToken("attributes")) {
                    rreq.setNamedToken("attributes", token);
                }

                if (tokenMatchesAndMustHaveSubsequentToken("textures")) {
                    rreq.setNamedToken("textures", token);
                }
            }
        } else if (tokenMatchesAndMustHaveSubsequentToken("resources")) {
            // handle resources/layerType/typeId

            String properString = "resources_" + token;
            // Folds the current token and every remaining token into one underscore-joined value.
            // For example, current token "layerType" with ["typeId"] left gives
            // "resources_layerType_typeId". The loop consumes the whole rest of the path.
            while (!tokens.isEmpty()) {
                properString += "_";
                nextToken();
                properString += token;
            }
            rreq.setNamedToken("resources", properString);

        } else if (tokenMatchesAndMustHaveSubsequentToken("nodepages")) {
            rreq.setNamedToken("nodepages", token);
        } else if (tokenMatches("statistics")) {
            // statistics takes the next token as the field name and stores it.
            nextToken();
            rreq.setNamedToken("statistics", token);
        }
    }

    /**
     * A digit-only first token is a layer id. layerId/tile/{face}/{level}/{row}/{col} builds a
     * tile handler; e.g. 2/tile/0/5/12/30 gives layer 2, face 0, level 5, row 12, column 30. A
     * missing or non-numeric part ends in throwInvalidUrlHE(true). A non-numeric first token falls
     * through to the service root.
     */
    private RHandler globeserver() {
        if (!tokens.isEmpty()) {
            nextToken();

            // a numeric token is the layer id
            if (tokenIsUnsignedIntOrLong()) {
                int layerId = Integer.parseInt(token);

                if (!tokens.isEmpty()) {
                    nextToken();

                    if (tokenMatches("tile")) {
                        // {GlobeServer}/<layerId>/tile/{face}/{level}/{row}/{col}
                        int face = -1;
                        int level = -1;
                        long row = -1;
                        long col = -1;
                        try {
                            face = Integer.parseInt(nextToken());
                            level = Integer.parseInt(nextToken());
                            row = Long.parseLong(nextToken());
                            col = Long.parseLong(nextToken());
                        } catch (Exception e) {
                            rreq.throwInvalidUrlHE(true);
                        }
                        return new GlobeTileHandler(layerId, face, level, row, col);
                    }
                }

                // With only the layer id present, the current token is still that id when
                // globeLayer() reads it.
                return globeLayer();
            }
        }

        return new GlobeServerHandler();
    }

    private RHandler globeLayer() {
        // The layer id is read from the current token, so this must run while that token is the
        // id. The layer breadcrumb gets a null label and is saved under LAYER_BREADCRUMB for later
        // steps.
        rreq.setNamedToken("layerId", token);
        String layerUrl = ClientUrlUtil.layer(rreq);
        Breadcrumb layerBreadcrumb = rreq.addResourceBreadcrumb(layerUrl, null);
        rreq.set(LAYER_BREADCRUMB, layerBreadcrumb);

        return new GlobeLayerHandler();
    }

    private RHandler extensions() {
        // The extension name is the next token. Service name and type come from named tokens set
        // by ServiceNameExtractor, so this must run after invoke(). The remaining tokens go to the
        // handler unparsed.
        String extensionName = nextToken();
        String serviceName = rreq.getNamedToken("serviceName");
        String serviceType = rreq.getNamedToken("serviceType");
        rreq.setNamedToken("extensionName", extensionName);
        rreq.addResourceBreadcrumb(ClientUrlUtil.extension(rreq, extensionName), extensionName);
        return new ExtensionHandler(serviceName, serviceType, extensionName, tokens);
    }

    private RHandler gpserver() {
        // Any token after GPServer is either a task name or "jobs", and gptask() tells them apart.
        if (!tokens.isEmpty()) {
            return gptask();
        }
        return new GPServerHandler();
    }

    private RHandler gptask() {
        // The first token is either "jobs", for a job addressed at service level, or a task name,
        // which is stored with a breadcrumb. After the task, execute, submitJob or metadata
        // becomes the operation and jobs leads to gpjob(). Both tests read the same token, so at
        // most one applies; e.g. Task1/submitJob gives operation submitJob and GPTaskHandler.
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenMatches("jobs")) {
                return gpjob();
            }
        }

        String taskName = token;
        rreq.setNamedToken("taskName", taskName);
        String taskUrl = ClientUrlUtil.task(rreq);
        rreq.addResourceBreadcrumb(taskUrl, taskName);

        if (!tokens.isEmpty()) {
            nextToken();

            if (tokenMatches("execute", "submitJob", "metadata")) {
                setOperationTokenAndBreadcrumb(token, taskUrl + "/" + token);
            }

            if (tokenMatches("jobs")) {
                return gpjob();
            }
        }

        return new GPTaskHandler();
    }

    private RHandler gpjob() {
        // A job id is required, and an empty list is rejected before nextToken() is called. After
        // the id, cancel is a job operation, and results or inputs select a parameter by the next
        // token; e.g. jobs/{id}/results/out gives gpResultParamName "out". Any other segment falls
        // back to the job handler.
        rreq.throwInvalidUrlHE(tokens.isEmpty());
        String jobId = nextToken();
        RUtil.isValidJobId(jobId);
        rreq.setNamedToken("jobId", jobId);
        rreq.addResourceBreadcrumb(ClientUrlUtil.job(rreq), jobId);

        if (!tokens.isEmpty()) {
            nextToken();

            if (tokenMatches("cancel")) {
                setOperationTokenAndBreadcrumb(token, ClientUrlUtil.job(rreq) + "/" + token);
                return new GPJobHandler();
            } else if (tokenMatches("results")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.job(rreq) + "/" + token, token);

                if (!tokens.isEmpty()) {
                    String paramName = nextToken();
                    rreq.setNamedToken("gpResultParamName", paramName);
                    rreq.addResourceBreadcrumb(ClientUrlUtil.gpResult(rreq), paramName);
                }
                return new GPResultHandler();
            } else if (tokenMatches("inputs")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.job(rreq) + "/" + token, token);

                if (!tokens.isEmpty()) {
                    String paramName = nextToken();
                    rreq.setNamedToken("gpInputParamName", paramName);
                    rreq.addResourceBreadcrumb(ClientUrlUtil.gpInput(rreq), paramName);
                }
                return new GPInputHandler();
            }
        }

        return new GPJobHandler();
    }

    private RHandler mobileserver() {
        // upload and generateReplica are service operations. A digit-only token is a layer id,
        // which may be followed by an export or import operation for changes or attachments. Both
        // layer paths return MobileLayerHandler and differ only in the operation token. Any other
        // token falls through to the service handler.
        if (!tokens.isEmpty()) {
            // *** /<mobileserver>/upload
            // *** /<mobileserver>/generateReplica
            // *** /<mobileserver>/<integer>/exportChanges | exportAttachments |
            // importChanges | importAttachments
            nextToken();
            if (tokenMatches("upload", "generateReplica")) {
                // *** /<mobileserver>/upload
                // *** /<mobileserver>/generateReplica
                setOperationTokenAndBreadcrumb(token, ClientUrlUtil.service(rreq) + "/" + token);
                return new MobileServerHandler();
            } else if (tokenIsUnsignedIntOrLong()) {
                rreq.setNamedToken("layerId", token);
                Breadcrumb layerBreadcrumb = rreq.addResourceBreadcrumb(ClientUrlUtil.layer(rreq), token);
                rreq.set(LAYER_BREADCRUMB, layerBreadcrumb);

                if (!tokens.isEmpty()) {
                    nextToken();
                    if (tokenMatches("exportChanges", "exportAttachments", "importChanges", "importAttachments")) {
                        setOperationTokenAndBreadcrumb(token, ClientUrlUtil.layer(rreq) + "/" + token);
                        return new MobileLayerHandler();
                    }
                }
                return new MobileLayerHandler();
            }
        }

        return new MobileServerHandler();
    }

    private RHandler ogcFeatureServer() {
        // Paths are matched on the count of remaining tokens without consuming them, using
        // exact-case equals and digit-only ids. Each recognised shape stores
        // OGCFEATURE_OPERATION_TYPE and breadcrumbs built from the fixed /arcgis/rest/services
        // prefix and the serviceName named token; e.g. collections/0/items/18 gives layerId "0"
        // and featureId "18". Other shapes break out and get the plain handler with no operation
        // type.
        switch (tokens.size()) {
        case 0:
            // OGC Feature Server
            // /arcgis/rest/services/{serviceName}/OGCFeatureServer
            return new OGCFeatureServerHandler();
        case 1:
            if (tokens.get(0).equals("api")) {
                // /arcgis/rest/services/polyScan/OGCFeatureServer/api
                rreq.setNamedToken("OGCFEATURE_OPERATION_TYPE", "OGCFEATURE_API");
                rreq.addOperationBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/api", "api");
                return new OGCFeatureServerHandler();
            }
            else if (tokens.get(0).equals("conformance")) {
                // /arcgis/rest/services/polyScan/OGCFeatureServer/conformance
                rreq.setNamedToken("OGCFEATURE_OPERATION_TYPE", "OGCFEATURE_CONFORMANCE");
                rreq.addOperationBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/conformance",
                        "conformance");
                return new OGCFeatureServerHandler();
            }
            else if (tokens.get(0).equals("collections")) {
                // /arcgis/rest/services/polyScan/OGCFeatureServer/collections
                rreq.setNamedToken("OGCFEATURE_OPERATION_TYPE", "OGCFEATURE_COLLECTIONS");
                rreq.addResourceBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections",
                        "collections");
                return new OGCFeatureServerHandler();
            }
            break;
        case 2:
            // /arcgis/rest/services/polyScan/OGCFeatureServer/collections/0
            if (tokens.get(0).equals("collections") && tokens.get(1).matches("\\d+")) {
                // OGC_FEATURE_SERVER_COLLECTION_LAYER
                rreq.setNamedToken("layerId", tokens.get(1));
                rreq.setNamedToken("OGCFEATURE_OPERATION_TYPE", "OGCFEATURE_COLLECTIONS_LAYER");
                rreq.addResourceBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections",
                        "collections");
                rreq.addResourceBreadcrumb(
                        "/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections/" + tokens.get(1),
                        tokens.get(1));
                return new OGCFeatureServerHandler();
            }
            break;
        case 3:
            // /arcgis/rest/services/polyScan/OGCFeatureServer/collections/0/items
            if (tokens.get(0).equals("collections") && tokens.get(1).matches("\\d+") && tokens.get(2).equals("items")) {
                // OGC_FEATURE_SERVER_COLLECTION_LAYER_ITEMS
                rreq.setNamedToken("layerId", tokens.get(1));
                rreq.setNamedToken("OGCFEATURE_OPERATION_TYPE", "OGCFEATURE_COLLECTIONS_LAYER_ITEMS");
                rreq.addResourceBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections",
                        "collections");
                rreq.addResourceBreadcrumb(
                        "/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections/" + tokens.get(1),
                        tokens.get(1));
                rreq.addOperationBreadcrumb(
                        "/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections/" + tokens.get(1) + "/items",
                        "items");
                return new OGCFeatureServerHandler();
            }
            else if (tokens.get(0).equals("collections") && tokens.get(1).matches("\\d+") && tokens.get(2).equals("schema")) {
                // /arcgis/rest/services/polyScan/OGCFeatureServer/collections/0/schema
                rreq.setNamedToken("layerId", tokens.get(1));
                rreq.setNamedToken("OGCFEATURE_OPERATION_TYPE", "OGCFEATURE_COLLECTIONS_LAYER_SCHEMA");
                rreq.addResourceBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections",
                        "collections");
                rreq.addResourceBreadcrumb(
                        "/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections/" + tokens.get(1),
                        tokens.get(1));
                rreq.addOperationBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName")
                                + "/OGCFeatureServer/collections/" + tokens.get(1) + "/schema", "schema");
                return new OGCFeatureServerHandler();
            }
            else if (tokens.get(0).equals("collections") && tokens.get(1).matches("\\d+") && tokens.get(2).equals("queryables")) {
                // /arcgis/rest/services/polyScan/OGCFeatureServer/collections/0/queryables
                rreq.setNamedToken("layerId", tokens.get(1));
                rreq.setNamedToken("OGCFEATURE_OPERATION_TYPE", "OGCFEATURE_COLLECTIONS_LAYER_QUERYABLES");
                rreq.addResourceBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections",
                        "collections");
                rreq.addResourceBreadcrumb(
                        "/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections/" + tokens.get(1),
                        tokens.get(1));
                rreq.addOperationBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName")
                        + "/OGCFeatureServer/collections/" + tokens.get(1) + "/queryables", "queryables");
                return new OGCFeatureServerHandler();
            }
            break;
        case 4:
            // /arcgis/rest/services/polyScan/OGCFeatureServer/collections/0/items/18
            if (tokens.get(0).equals("collections") && tokens.get(1).matches("\\d+") && tokens.get(2).equals("items")
                    && tokens.get(3).matches("\\d+")) {
                // OGC_FEATURE_SERVER_COLLECTION_LAYER_ITEM_BY_FEATURE_ID
                rreq.setNamedToken("layerId", tokens.get(1));
                rreq.setNamedToken("featureId", tokens.get(3));
                rreq.setNamedToken("OGCFEATURE_OPERATION_TYPE", "OGCFEATURE_COLLECTIONS_LAYER_ITEM_FEATURE_ID");
                rreq.addResourceBreadcrumb("/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections",
                        "collections");
                rreq.addResourceBreadcrumb(
                        "/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections/" + tokens.get(1),
                        tokens.get(1));
                rreq.addOperationBreadcrumb(
                        "/arcgis/rest/services/" + rreq.getNamedToken("serviceName") + "/OGCFeatureServer/collections/" + tokens.get(1) + "/items",
                        "items");
                return new OGCFeatureServerHandler();
            }
            break;
        default:
        }
        return new OGCFeatureServerHandler();
    }

    protected RHandler featureserver() {
        // The first token is a service operation, replicas, jobs, dynamicLayer, layers or a
        // digit-only layer id, and anything else is rejected with HTTP 400. With no tokens, the
        // service root handler is returned.
        if (!tokens.isEmpty()) {
            nextToken();

            if (tokenMatches("createReplica", "unregisterReplica", "applyEdits", "query", "synchronizeReplica", "redefineReplica", "queryDomains",
                    "extractChanges", "queryDataElements", "views", "sources", "relationships", "queryContingentValues", "append", "serverGen", "getEstimates")) {
                setOperationTokenAndBreadcrumb(token, ClientUrlUtil.service(rreq) + "/" + token);
                return new FeatureServerHandler();
            } else if (tokenMatches("replicas", "replica")) {
                // The replica name is optional. The breadcrumb label is whichever token was
                // consumed last, so it shows the name if one was given and otherwise the word
                // replicas or replica.
                if (!tokens.isEmpty()) {
                    nextToken();
                    rreq.setNamedToken("replicaName", token);
                }

                rreq.addResourceBreadcrumb(ClientUrlUtil.replicas(rreq), token);
                return new FeatureServiceReplicaHandler();
            } else if (tokenMatches("jobs")) {
                // The jobs breadcrumb is labelled with the word itself, and an optional following
                // job id is stored as the jobId named token.
                rreq.addResourceBreadcrumb(ClientUrlUtil.replica(rreq, token), token);

                if (!tokens.isEmpty()) {
                    nextToken();
                    rreq.setNamedToken("jobId", token);
                }

                return new FeatureServiceJobHandler();
            } else if (tokenMatches("dynamicLayer")) {
                return dynamicLayer();
            } else if (tokenMatches("layers")) {
                // layers lists every layer and table of the service under a fixed breadcrumb
                // label.
                rreq.addResourceBreadcrumb(ClientUrlUtil.allLayers(rreq), "All Layers and Tables");
                return new FeatureServiceAllLayersHandler();
            } else if (tokenIsUnsignedIntOrLong()) {
                return featureLayer();
            } else
                throw new HttpException(400, "Invalid URL");
        }

        return new FeatureServerHandler();
    }

    private RHandler featureLayer() {
        // The layer id is read from the current token, and the layer breadcrumb (null label) is
        // saved under LAYER_BREADCRUMB. The next token may be a layer operation, an info resource
        // with an optional update step, images, assets or a digit-only feature id. Anything else
        // gets HTTP 400.
        String layerId = token;
        rreq.setNamedToken("layerId", layerId);
        String layerUrl = ClientUrlUtil.layer(rreq);
        Breadcrumb layerBreadcrumb = rreq.addResourceBreadcrumb(layerUrl, null);
        rreq.set(LAYER_BREADCRUMB, layerBreadcrumb);
        String serviceName = rreq.getNamedToken("serviceName");

        if (!tokens.isEmpty()) {
            nextToken();

            if (tokenMatches("validateSQL", "query", "query3D", "queryDateBins", "queryBins", "queryRelatedRecords", "calculate", "append",
                    "applyEdits", "addFeatures", "updateFeatures", "deleteFeatures", "generateRenderer", "lod", "returnObjectIds", "reserveObjectIds",
                    "views", "sources", "queryTopFeatures", "queryAttachments", "queryAnalytic", "getEstimates", "hasAssets", "queryAssets", "convert3D", "uploadAssets", "cleanupAssets", "relationshipsFor3D", "contingentValues",
                    "fieldGroups")) {
                setOperationTokenAndBreadcrumb(token, layerUrl + "/" + token);

                // below a job path the layer handler gets no layer id
                if (rreq.getNamedToken("jobId") != null)
                    return new FeatureLayerHandler(serviceName);
                else
                    return new FeatureLayerHandler(serviceName, layerId);
            } else if (tokenMatches("metadata", "thumbnail", "iteminfo")) {
                setOperationTokenAndBreadcrumb(token, layerUrl + "/" + token);

                // After metadata, thumbnail or iteminfo, an update segment sets the update named
                // token, e.g. 3/metadata/update. Any other extra token is consumed and ignored.
                if (tokens.size() >= 1) {
                    nextToken();

                    if (tokenMatches("update")) {
                        rreq.setNamedToken("update", "update");
                    }
                }

                return new LayerInfoHandler();
            } else if (tokenMatches("images")) {
                return featureLayerImage();
            } else if (tokenMatches("assets")) {
                return featureLayerAssets();
            } else if (tokenIsUnsignedIntOrLong()) {
                return featureServiceFeature();
            } else
                throw new HttpException(400, "Invalid URL");
        }

        // below a job path the layer handler gets no layer id
        if (rreq.getNamedToken("jobId") != null)
            return new FeatureLayerHandler(serviceName);
        else
            return new FeatureLayerHandler(serviceName, layerId);
    }

    private RHandler featureLayerImage() {
        // Exactly one more token is needed, and it becomes the image key; a bare images path is
        // rejected.
        rreq.throwInvalidUrlHE(tokens.isEmpty());

        nextToken();
        rreq.setNamedToken("imageKey", token);
        return new FeatureLayerImageHandler();
    }
    
    private RHandler featureLayerAssets() {
        // The next token is the asset hash; a bare assets path is rejected.
        rreq.throwInvalidUrlHE(tokens.isEmpty());

        nextToken();
        rreq.setNamedToken("assetHash", token);
        return new FeatureLayerAssetHandler();
    }

    private RHandler featureServiceFeature() {
        // The feature id is read from the current token. The next token may be an attachment edit
        // operation, attachments or htmlPopup. Any other extra token is consumed, and the plain
        // feature handler is returned.
        rreq.setNamedToken("featureId", token);
        String featureUrl = ClientUrlUtil.feature(rreq);
        rreq.addResourceBreadcrumb(featureUrl, token);

        if (!tokens.isEmpty()) {
            nextToken();

            if (tokenMatches("addAttachment", "updateAttachment", "deleteAttachments")) {
                setOperationTokenAndBreadcrumb(token, featureUrl + "/" + token);
                return new FeatureServiceFeatureHandler();
            } else if (tokenMatches("attachments")) {
                return featureServiceAttachments();
            } else if (tokenMatches("htmlPopup")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.htmlPopup(rreq, true), "HTML Popup");
                return new FeatureServiceHtmlPopupHandler();
            }
        }

        return new FeatureServiceFeatureHandler();
    }

    private RHandler featureServiceAttachments() {
        String attachmentInfosUrl = null;

        // The attachments breadcrumb keeps the gdbVersion query parameter when it is set, e.g.
        // gdbVersion=v1 appends "?gdbVersion=v1" to the attachment list URL.
        if (RUtil.isEmptyString(rreq.param("gdbVersion")))
            attachmentInfosUrl = ClientUrlUtil.attachmentInfos(rreq);
        else
            attachmentInfosUrl = ClientUrlUtil.attachmentInfos(rreq) + "?gdbVersion=" + rreq.param("gdbVersion");

        rreq.addResourceBreadcrumb(attachmentInfosUrl, "attachments");

        if (!tokens.isEmpty()) {
            nextToken();

            // A digit-only token after attachments is an attachment id. Otherwise the attachment
            // list handler serves the request.
            if (tokenIsUnsignedIntOrLong()) {
                rreq.setNamedToken("attachmentId", token);
                rreq.addResourceBreadcrumb(ClientUrlUtil.attachment(rreq), token);
                return new FeatureServiceAttachmentHandler();
            }
        }

        return new FeatureServiceAttachmentsHandler();
    }

    private RHandler naserver() {
        // The first token is taken as a layer name without a check and becomes the layer
        // breadcrumb. A following solve-style operation or locate becomes the operation. Both
        // layer cases return NALayerHandler.
        if (!tokens.isEmpty()) {
            nextToken();

            rreq.setNamedToken("layerName", token);
            String layerUrl = ClientUrlUtil.service(rreq) + "/" + token;
            Breadcrumb layerBreadcrumb = rreq.addResourceBreadcrumb(layerUrl, token);
            rreq.set(LAYER_BREADCRUMB, layerBreadcrumb);

            if (!tokens.isEmpty()) {
                nextToken();
                if (tokenMatches("solve", "solveClosestFacility", "solveServiceArea",
                        "solveODCostMatrix", "retrieveTravelModes", "locate")) {
                    setOperationTokenAndBreadcrumb(token, layerUrl + "/" + token);
                    return new NALayerHandler();
                }
            }

            return new NALayerHandler();
        }

        return new NAServerHandler();
    }

    private RHandler geoenrichmentServer() {
        // The choice between the classic extension and the newer service handler depends on what
        // is installed. The classic path serves the request as the BAServer extension of a
        // MapServer. Any exception from building the newer handler is rethrown wrapped in a
        // RuntimeException.
        boolean useClassic = GeoEnrichmentVersionProvider.isClassicGeoEnrichmentInstalled();
        if (useClassic) {
            String extensionName = "BAServer";
            String serviceName = rreq.getNamedToken("serviceName");
            rreq.setNamedToken("extensionName", extensionName);
            return new ExtensionHandler(serviceName, "MapServer", extensionName, tokens);
        } else {
            try {
                return new GeoEnrichmentServiceHandler();
            }
            catch(Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private RHandler utilityNetworkServer() {
        // This type and the six after it are each served by a fixed-name extension of the
        // MapServer with the same service name. The tokens are passed unconsumed, so the extension
        // handler parses the whole remaining path.
        String extensionName = "UtilityNetworkServer";
        String serviceName = rreq.getNamedToken("serviceName");
        rreq.setNamedToken("extensionName", extensionName);
        return new ExtensionHandler(serviceName, "MapServer", extensionName, tokens);
    }

    private RHandler versionManagementServer() {
        String extensionName = "VersionManagementServer";
        String serviceName = rreq.getNamedToken("serviceName");
        rreq.setNamedToken("extensionName", extensionName);
        return new ExtensionHandler(serviceName, "MapServer", extensionName, tokens);
    }

    private RHandler networkDiagramServer() {
        String extensionName = "NetworkDiagramServer";
        String serviceName = rreq.getNamedToken("serviceName");
        rreq.setNamedToken("extensionName", extensionName);
        return new ExtensionHandler(serviceName, "MapServer", extensionName, tokens);
    }

    private RHandler parcelFabricServer() {
        String extensionName = "ParcelFabricServer";
        String serviceName = rreq.getNamedToken("serviceName");
        rreq.setNamedToken("extensionName", extensionName);
        return new ExtensionHandler(serviceName, "MapServer", extensionName, tokens);
    }

    private RHandler validationServer() {
        String extensionName = "ValidationServer";
        String serviceName = rreq.getNamedToken("serviceName");
        rreq.setNamedToken("extensionName", extensionName);
        return new ExtensionHandler(serviceName, "MapServer", extensionName, tokens);
    }

    private RHandler traceNetworkServer() {
        String extensionName = "TraceNetworkServer";
        String serviceName = rreq.getNamedToken("serviceName");
        rreq.setNamedToken("extensionName", extensionName);
        return new ExtensionHandler(serviceName, "MapServer", extensionName, tokens);
    }

    private RHandler topographicProductionServer() {
        String extensionName = "TopographicProductionServer";
        String serviceName = rreq.getNamedToken("serviceName");
        rreq.setNamedToken("extensionName", extensionName);
        return new ExtensionHandler(serviceName, "MapServer", extensionName, tokens);
    }

    private RHandler streamServer() {
        // broadcast and subscribe are the only operations; any other token is consumed and
        // ignored.
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenMatches("broadcast", "subscribe")) {
                setOperationTokenAndBreadcrumb(token, ClientUrlUtil.service(rreq) + "/" + token);
                return new StreamServerHandler();
            }
        }

        return new StreamServerHandler();
    }

    private RHandler bigdataCatalogServer() {
        // Only a leading manifest token, in any case, is consumed and set as the operation. Every
        // other token stays in the list passed to the handler.
        if (tokens.size() > 0 && tokens.get(0).equalsIgnoreCase("manifest")) {
            nextToken();
            setOperationTokenAndBreadcrumb(token, ClientUrlUtil.service(rreq) + "/" + token);
        }

        return new BigDataCatalogServerHandler(tokens);
    }

    private RHandler geometryserver() {
        // Geometry operations are listed by name. An unlisted token is consumed, and the service
        // root handler is returned with no operation.
        if (!tokens.isEmpty()) {
            nextToken();

            if (tokenMatches("project", "simplify", "areasAndLengths", "autoComplete", "buffer", "convexHull", "cut", "densify", "difference", "distance",
                    "generalize", "intersect", "labelPoints", "lengths", "offset", "relation", "reshape", "trimExtend", "union", "toGeoCoordinateString",
                    "fromGeoCoordinateString", "findTransformations")) {
                setOperationTokenAndBreadcrumb(token, ClientUrlUtil.service(rreq) + "/" + token);
                return new GeometryServerHandler();
            }
        }

        return new GeometryServerHandler();
    }

    private RHandler geocodeserver() {
        // The five geocoding operations set the operation token; other tokens are consumed and
        // ignored.
        if (!tokens.isEmpty()) {
            nextToken();

            if (tokenMatches("findAddressCandidates", "reverseGeocode", "geocodeAddresses", "find", "suggest")) {
                setOperationTokenAndBreadcrumb(token, ClientUrlUtil.service(rreq) + "/" + token);
                return new GeocodeServerHandler();
            }
        }

        return new GeocodeServerHandler();
    }

    private RHandler geodataserver() {
        // replicas takes an optional name and labels its breadcrumb as in featureserver().
        // versions reads the next token as the version name. unregisterReplica is the only service
        // operation.
        if (!tokens.isEmpty()) {
            nextToken();

            if (tokenMatches("replicas", "replica")) {
                if (!tokens.isEmpty()) {
                    nextToken();
                    rreq.setNamedToken("replicaName", token);
                }

                rreq.addResourceBreadcrumb(ClientUrlUtil.replicas(rreq), token);
                return new GeodataReplicaHandler();
            } else if (tokenMatches("versions")) {
                nextToken();
                rreq.addResourceBreadcrumb(ClientUrlUtil.version(rreq, token), token);
                rreq.setNamedToken("versionName", token);
                return new GeodataVersionHandler();
            } else if (tokenMatches("unregisterReplica")) {
                setOperationTokenAndBreadcrumb(token, ClientUrlUtil.service(rreq) + "/" + token);
                return new GeodataServerHandler();
            }
        }

        return new GeodataServerHandler();
    }

    private RHandler vectortileserver() {
        // resource is the whole remaining path, rebuilt before any token is consumed. The local
        // token shadows the field and keeps the first segment even after nextToken() moves the
        // field. tile and tilemap build tile requests, and exportTiles and jobs lead to the
        // export-tiles methods. Other paths go to the handler as a resource string, and no tokens
        // gives "/".
        if (!tokens.isEmpty()) {
            // put the original token string back together as some tokens contain
            // slashes
            String resource = RUtil.joinStrings(tokens, "/");
            String token = tokens.get(0);
            if (token != null && token.toLowerCase().matches("tile")) {
                nextToken();
                int level = -1;
                long row = -1;
                long col = -1;
                try {
                    // For example, tile/5/10/20.pbf gives level 5, row 10 and column 20, with
                    // resource "tile/5/10/20.pbf". A missing or non-numeric part ends in
                    // throwInvalidUrlHE(true).
                    level = Integer.parseInt(nextToken());
                    row = Long.parseLong(nextToken());
                    String str = nextToken();
                    // remove .pbf and .json extensions from tile column
                    str = str.split("\\.", 2)[0];
                    col = Long.parseLong(str);
                } catch (Exception e) {
                    rreq.throwInvalidUrlHE(true);
                }
                return new VectorTileHandler(resource, level, row, col);
            }
            // The following two tokens are part of "map alignment" specification:
            // {serviceroot}/tilemap/{level}/{row}/{col}/{w}/{h}
            if (token != null && token.toLowerCase().matches("tilemap")) {
                nextToken();
                // tilemap with nothing after it falls through to the resource handler with
                // resource "tilemap".
                if (!tokens.isEmpty()) {
                    rreq.setNamedToken(RRequest.OPERATION_TOKEN, "tilemap");
                    int level = -1;
                    long row = -1;
                    long col = -1;
                    short width = -1;
                    short height = -1;
                    try {
                        level = Integer.parseInt(nextToken());
                        row = Long.parseLong(nextToken());
                        col = Long.parseLong(nextToken());
                        // The casts keep the low 16 bits, so a width or height above 32767 wraps;
                        // e.g. 40000 becomes -25536.
                        width = (short) Integer.parseInt(nextToken());
                        height = (short) Integer.parseInt(nextToken());
                    } catch (Exception e) {
                        rreq.throwInvalidUrlHE(true);
                    }
                    return new VectorTileHandler(null, level, row, col, width, height);
                }
            } else if (token != null && token.matches("exportTiles")) {
                // /arcgis/rest/services/{serviceName}/VectorTileServer/exportTiles
                nextToken();
                return mapExportTiles("exportTiles", true);
            } else if (token != null && token.matches("jobs")) {
                // /arcgis/rest/services/{serviceName}/VectorTileServer/jobs/{jobId}
                nextToken();
                rreq.throwInvalidUrlHE(tokens.isEmpty());
                String jobId = nextToken();
                // Only job ids ending in _et are export-tiles jobs. Any other id leaves through
                // the resource handler with the full original path.
                if (RUtil.isValidJobId(jobId) && jobId.endsWith("_et")) {
                    // This is a vector tile server export jobs request
                    return mapExportTilesJob(jobId, "exportTiles", true);
                }
            }
            return new VectorTileHandler(resource);
        } else {
            return new VectorTileHandler("/");
        }
    }

    private RHandler tileserver3d() {
        // 3D tiles paths are not parsed. The handler gets the remaining path joined with "/", or
        // "/" for the service root.
        if (!tokens.isEmpty()) {
            // put the original token string back together as some tokens contain
            // slashes
            String resource = RUtil.joinStrings(tokens, "/");
            return new TileServer3DHandler(resource);
        } else {
            return new TileServer3DHandler("/");
        }
    }

    private RHandler imageserver() {

        // Tile and tilemap are tried first, then named sub-resources and operations, export-tiles
        // jobs, the raster attribute table, KML and WMTS. A digit-only token is a raster catalog
        // item, and any other token gets HTTP 404. The later tests are separate if statements, so
        // a token that none of them matches reaches the final numeric check.
        if (!tokens.isEmpty()) {
            nextToken();

            if (tokenMatches("tile")) {

                int level = -1;
                long row = -1;
                long col = -1;
                try {
                    // tile/{level}/{row}/{col}, e.g. tile/3/4/5 gives level 3, row 4, column 5. A
                    // missing or non-numeric part ends in throwInvalidUrlHE(true).
                    level = Integer.parseInt(nextToken());
                    row = Long.parseLong(nextToken());
                    col = Long.parseLong(nextToken());
                } catch (Exception e) {
                    rreq.throwInvalidUrlHE(true);
                }

                return new ImageTileHandler(level, row, col);
            }
            
            if (tokenMatches("tilemap")) {
                // tilemap/{level}/{row}/{col}/{width}/{height} sets the tilemap operation; width
                // and height are cast to short as in vectortileserver().
                rreq.setNamedToken(RRequest.OPERATION_TOKEN, "tilemap");
                int level = -1;
                long row = -1;
                long col = -1;
                short width = -1;
                short height = -1;
                try {
                    level = Integer.parseInt(nextToken());
                    row = Long.parseLong(nextToken());
                    col = Long.parseLong(nextToken());
                    width = (short) Integer.parseInt(nextToken());
                    height = (short) Integer.parseInt(nextToken());
                } catch (Exception e) {
                    rreq.throwInvalidUrlHE(true);
                }

                return new ImageTileHandler(level, row, col, width, height);
            }

            if (tokenMatches("histograms")) {
                // Each of these six sub-resources has its own handler and a breadcrumb labelled
                // with its name, without an operation token.
                rreq.addResourceBreadcrumb(ClientUrlUtil.service(rreq) + "/" + token, "histograms");
                return new ImageHistogramsHandler();
            } else if (tokenMatches("slices")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.service(rreq) + "/" + token, "slices");
                return new ImageSlicesHandler();
            } else if (tokenMatches("statistics")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.service(rreq) + "/" + token, "statistics");
                return new ImageStatisticsHandler();
            } else if (tokenMatches("colormap")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.service(rreq) + "/" + token, "colormap");
                return new ImageColormapHandler();
            } else if (tokenMatches("metadata")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.service(rreq) + "/" + token, "metadata");
                return new ImageMetadataHandler();
            } else if (tokenMatches("keyProperties")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.service(rreq) + "/" + token, "keyProperties");
                return new ImageKeyPropertiesHandler();
            } else if (tokenMatches("exportImage", "query", "identify", "legend", "file", "download", "add", "update", "delete", "measure",
                    "computeHistograms", "computeMultidimensionalInfo", "computeCacheInfo", "getSamples", "createView", "deleteView",
                    "updateView", "updateViewProperties", "cacheInfo", "computeClassStatistics", "computeTiePoints", "multiDimensionalInfo",
                    "rasterFunctionInfos", "project", "computeStatisticsHistograms", "queryBoundary", "queryGPSInfo", "find", "getImageUrl",
                    "imageToMap", "mapToImage", "measureFromImage", "imageToMapMultiray", "validate", "calculateVolume", "computeAngles",
                    "computePixelLocation")) {
                // These names are ImageServer operations served by the service handler with the
                // operation token set.
                setOperationTokenAndBreadcrumb(token, ClientUrlUtil.service(rreq) + "/" + token);
                return new ImageServerHandler();
            } else if (tokenMatches("jobs")) {
                // /arcgis/rest/services/{serviceName}/ImageServer/jobs/{jobId}
                rreq.throwInvalidUrlHE(tokens.isEmpty());
                String jobId = nextToken();
                if (RUtil.isValidJobId(jobId) && jobId.endsWith("_et")) {
                    // This is a image server export jobs request
                    return mapExportTilesJob(jobId, "exportTiles", false);
                }
            }

            // Both export-tiles entry points share mapExportTiles(), which tells them apart by the
            // name passed in.
            if (tokenMatches("estimateExportTilesSize")) {
                return mapExportTiles("estimateExportTilesSize", false);
            }
            else if (tokenMatches("exportTiles")) {
                return mapExportTiles("exportTiles", false);
            }
            else if (tokenMatches("rasterAttributeTable")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.rasterAttributeTable(rreq), "Raster Attribute Table");
                return new RasterAttributeTableHandler();
            }
            else if (tokenMatches("kml")) {
                // kml must be followed by mapImage.kmz to reach the KMZ handler; any other token
                // continues to the checks below.
                rreq.throwInvalidUrlHE(tokens.isEmpty());
                nextToken();
                if (tokenMatches("mapImage.kmz")) {
                    return new ImageServerKMZHandler();
                }
            }
            
            // WMTS Interface
            // {rootresource}/WMTS/tile/{version}/{layer}/{style}/{tileMatrixSet}/{tileMatrix}/{tileRow}/{tileCol}.{format}
            // and {rootresource}/WMTS/{version}/WMTSCapabilities.xml do not fit into
            // resourceUrl/operation/{parameters} pattern.
            // for these URLs, start parsing from "WMTS" token instead of the next
            // available (operation) token.
            
            if (tokenMatches("WMTS")) {
                // With no token after WMTS, the request uses key-value parameters. request=GetTile
                // (any case) reads version, layer, style, tileMatrixSet, tileMatrix, TileRow,
                // TileCol and format from the query. Any other request returns a capabilities
                // handler for the version parameter.
                String version;
                if (tokens.isEmpty()) {
                    String request = rreq.param("request");
                    if (!RUtil.isEmptyString(request) && request.equalsIgnoreCase("gettile")) {
                        rreq.setNamedToken(RRequest.OPERATION_TOKEN, "tile");
                        version = rreq.param("version");
                        String layer = rreq.param("layer");
                        String style = rreq.param("style");
                        String tileMatrixSet = rreq.param("tileMatrixSet");
                        String tileMatrix = rreq.param("tileMatrix");
                        int level = Integer.parseInt(tileMatrix);
                        long row = Long.parseLong(rreq.param("TileRow"));
                        long column = Long.parseLong(rreq.param("TileCol"));
                        String format = rreq.param("format");
                        return new ImageWMTSHandler().setVersion(version).setLayer(layer)
                            .setStyle(style).setTileMatrixSet(tileMatrixSet).setLevel(level)
                            .setRow(row).setColumn(column).setFormat(format);
                    }
                    version = rreq.param("version");
                    return new ImageWMTSHandler().setVersion(version);
                }
                
                nextToken();
                if (tokenMatches("tile")) {
                    rreq.setNamedToken(RRequest.OPERATION_TOKEN, "tile");
                    String[] format;
                    int level;
                    long row;
                    long col;

                    try {
                        version = nextToken();
                        String layer = nextToken();
                        String style = nextToken();
                        String tileMatrixSet = nextToken();
                        level = Integer.parseInt(nextToken());
                        row = Long.parseLong(nextToken());
                        // The last segment carries column and format; e.g. "7.png" splits into
                        // column 7 and format png. "7" alone or "7.a.b" falls back to jpg, because
                        // only a two-part split supplies a format. Any exception in the try is
                        // caught and followed by an invalid-URL error.
                        format = nextToken().split("\\.");
                        rreq.throwInvalidUrlHE(format.length == 0);
                        col = Long.parseLong(format[0]);
                        String tileFormat = (format.length == 2) ? format[1] : "jpg";
                        return new ImageWMTSHandler().setVersion(version).setLayer(layer)
                            .setStyle(style).setTileMatrixSet(tileMatrixSet).setLevel(level)
                            .setRow(row).setColumn(col).setFormat(tileFormat);
                    }
                    catch (Exception e) { }
                    rreq.throwInvalidUrlHE(true);
                }
                
                // Otherwise the current token is the version, and the next one must be
                // WMTSCapabilities.xml, e.g. WMTS/1.0.0/WMTSCapabilities.xml. Other shapes
                // continue to the numeric check.
                if (!tokens.isEmpty()) {
                    version = token; nextToken();
                    if (tokenMatches("WMTSCapabilities.xml")) {
                        return new ImageWMTSHandler().setVersion(version);
                    }
                }
            }
            
            // A digit-only token is a raster id. Anything else that reaches this point gets 404,
            // while mapserver() and featureserver() use 400.
            if (tokenIsUnsignedIntOrLong()) {
                return rasterCatalogItem();
            } else
                throw new HttpException(404, "Invalid URL");
        } else {
            // Check if this is view query request
            String viewID = rreq.param("viewId", null);
            if (!RUtil.isEmptyString(viewID)) {
                return new ImageServerViewHandler();
            } else {
                return new ImageServerHandler();
            }
        }
    }

    private RHandler rasterCatalogItem() {
        // The raster id is read from the current token. image, thumbnail and info may follow, and
        // any other token is consumed before the item handler is returned.
        rreq.setNamedToken("rasterId", token);
        rreq.addResourceBreadcrumb(ClientUrlUtil.rasterCatalogItem(rreq), token);

        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenMatches("image")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.rasterImage(rreq), "Raster Image");
                return new RasterImageHandler();
            } else if (tokenMatches("thumbnail")) {
                return new RasterThumbnailHandler();
            } else if (tokenMatches("info")) {
                // Under info, each known sub-resource picks its handler, and ics, icsToPixel and
                // sensor also set the operation token. An unknown or absent sub-resource falls
                // through to the raster info handler.
                if (!tokens.isEmpty()) {
                    nextToken();
                    if (tokenMatches("thumbnail")) {
                        rreq.addResourceBreadcrumb(ClientUrlUtil.rasterCatalogItem(rreq) + "/info/" + token, "thumbnail");
                        return new RasterThumbnailHandler();
                    } else if (tokenMatches("metadata")) {
                        rreq.addResourceBreadcrumb(ClientUrlUtil.rasterCatalogItem(rreq) + "/info/" + token, "metadata");
                        return new ImageMetadataHandler();
                    } else if (tokenMatches("imageSupportData")) {
                        rreq.addResourceBreadcrumb(ClientUrlUtil.rasterCatalogItem(rreq) + "/info/" + token, "imageSupportData");
                        return new ImageSupportDataHandler();
                    } else if (tokenMatches("keyProperties")) {
                        rreq.addResourceBreadcrumb(ClientUrlUtil.rasterCatalogItem(rreq) + "/info/" + token, "keyProperties");
                        return new ImageKeyPropertiesHandler();
                    } else if (tokenMatches("histograms")) {
                        rreq.addResourceBreadcrumb(ClientUrlUtil.rasterCatalogItem(rreq) + "/info/" + token, "histograms");
                        return new ImageHistogramsHandler();
                    } else if (tokenMatches("ics")) {
                        rreq.setNamedToken(RRequest.OPERATION_TOKEN, "ics");
                        rreq.addResourceBreadcrumb(ClientUrlUtil.rasterCatalogItem(rreq) + "/info/" + token, "ics");
                        return new ImageICSHandler();
                    } else if (tokenMatches("icsToPixel")) {
                        rreq.setNamedToken(RRequest.OPERATION_TOKEN, "icsToPixel");
                        rreq.addResourceBreadcrumb(ClientUrlUtil.rasterCatalogItem(rreq) + "/info/" + token, "icsToPixel");
                        return new ImageICSHandler();
                    } else if (tokenMatches("sensor")) {
                        rreq.setNamedToken(RRequest.OPERATION_TOKEN, "sensor");
                        rreq.addResourceBreadcrumb(ClientUrlUtil.rasterCatalogItem(rreq) + "/info/" + token, "sensor");
                        return new ImageICSHandler();
                    }
                }
                rreq.addResourceBreadcrumb(ClientUrlUtil.rasterInfo(rreq), "Raster Info");
                return new RasterInfoHandler();
            }
        }

        return new RasterCatalogItemHandler();
    }

    private RHandler mapserver() {
        if (!tokens.isEmpty()) {
            // A leading jobs/{id} goes to the export-tiles job parser when the id ends in _et.
            // Otherwise jobId is set and the rest of the path is parsed as usual, so
            // jobs/{id}/0/query reaches mapLayer() with jobId set. Then tile, tilemap, WMTS,
            // operations, export tiles, dynamicLayer, legend, layers, kml and a layer id are
            // tried; anything else gets HTTP 400.
            nextToken();

            if (tokenMatches("jobs")) {
                rreq.throwInvalidUrlHE(tokens.isEmpty());
                String jobId = nextToken();
                if (RUtil.isValidJobId(jobId) && jobId.endsWith("_et")) {
                    // This is a map server export tiles job request
                    return mapExportTilesJob(jobId, "exportTiles", false);
                }
                
                rreq.setNamedToken("jobId", jobId);
                // The service breadcrumb was stored by ServiceNameExtractor.invoke(), and this
                // cast relies on that. Its URL is rebuilt from the request now that jobId is set.
                Breadcrumb serviceBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.SERVICE_BREADCRUMB);
                serviceBreadcrumb.setUrl(ClientUrlUtil.service(rreq));

                // jobs/{id} with nothing after it is served by the map service handler.
                if (tokens.isEmpty()) {
                    return new MapServerHandler();
                }

                nextToken();
            }

            if (tokenMatches("tile")) {
                int level = -1;
                long row = -1;
                long col = -1;
                try {
                    // For example, tile/3/4/5 gives level 3, row 4, column 5. A missing or
                    // non-numeric part ends in throwInvalidUrlHE(true).
                    level = Integer.parseInt(nextToken());
                    row = Long.parseLong(nextToken());
                    col = Long.parseLong(nextToken());
                } catch (Exception e) {
                    rreq.throwInvalidUrlHE(true);
                }

                return new MapTileHandler(level, row, col);
            }
            
            if (tokenMatches("tilemap")) {
                // tilemap/{level}/{row}/{col}/{width}/{height} is parsed as in imageserver();
                // width and height are cast to short.
                rreq.setNamedToken(RRequest.OPERATION_TOKEN, "tilemap");
                int level = -1;
                long row = -1;
                long col = -1;
                short width = -1;
                short height = -1;
                try {
                    level = Integer.parseInt(nextToken());
                    row = Long.parseLong(nextToken());
                    col = Long.parseLong(nextToken());
                    width = (short) Integer.parseInt(nextToken());
                    height = (short) Integer.parseInt(nextToken());
                } catch (Exception e) {
                    rreq.throwInvalidUrlHE(true);
                }

                return new MapTileHandler(level, row, col, width, height);
            }

            // WMTS Interface 
            // {rootresource}/WMTS/tile/{version}/{layer}/{style}/{tileMatrixSet}/{tileMatrix}/{tileRow}/{tileCol}.{format}
            // and {rootresource}/WMTS/{version}/WMTSCapabilities.xml do not fit into
            // resourceUrl/operation/{parameters} pattern.
            // for these URLs, start parsing from "WMTS" token instead of the next
            // available (operation) token.
            
            if (tokenMatches("WMTS")) {
                String version;
                // WMTS is handled as in imageserver(), but it produces a MapWMTSHandler: key-value
                // parameters when nothing follows, otherwise the tile path or
                // {version}/WMTSCapabilities.xml.
                if (tokens.isEmpty()) {
                    String request = rreq.param("request");
                    if (!RUtil.isEmptyString(request) && request.equalsIgnoreCase("gettile")) {
                        rreq.setNamedToken(RRequest.OPERATION_TOKEN, "tile");
                        version = rreq.param("version");
                        String layer = rreq.param("layer");
                        String style = rreq.param("style");
                        String tileMatrixSet = rreq.param("tileMatrixSet");
                        String tileMatrix = rreq.param("tileMatrix");
                        int level = Integer.parseInt(tileMatrix);
                        long row = Long.parseLong(rreq.param("TileRow"));
                        long column = Long.parseLong(rreq.param("TileCol"));
                        String format = rreq.param("format");
                        return new MapWMTSHandler().setVersion(version).setLayer(layer)
                            .setStyle(style).setTileMatrixSet(tileMatrixSet).setLevel(level)
                            .setRow(row).setColumn(column).setFormat(format);
                    }
                    version = rreq.param("version");
                    return new MapWMTSHandler().setVersion(version);
                }
                
                nextToken();
                if (tokenMatches("tile")) {
                    rreq.setNamedToken(RRequest.OPERATION_TOKEN, "tile");
                    String[] format;
                    int level;
                    long row;
                    long col;

                    try {
                        version = nextToken();
                        String layer = nextToken();
                        String style = nextToken();
                        String tileMatrixSet = nextToken();
                        level = Integer.parseInt(nextToken());
                        row = Long.parseLong(nextToken());
                        format = nextToken().split("\\.");
                        rreq.throwInvalidUrlHE(format.length == 0);
                        col = Long.parseLong(format[0]);
                        String tileFormat = (format.length == 2) ? format[1] : "jpg";
                        return new MapWMTSHandler().setVersion(version).setLayer(layer)
                            .setStyle(style).setTileMatrixSet(tileMatrixSet).setLevel(level)
                            .setRow(row).setColumn(col).setFormat(tileFormat);
                    }
                    catch (Exception e) { }
                    rreq.throwInvalidUrlHE(true);
                }
                
                if (!tokens.isEmpty()) {
                    version = token; nextToken();
                    if (tokenMatches("WMTSCapabilities.xml")) {
                        return new MapWMTSHandler().setVersion(version);
                    }
                }
            }
            
            // These are MapServer operations served by the service handler with the operation
            // token and breadcrumb set.
            if (tokenMatches("export", "identify", "find", "generateKml", "cacheInfo", "queryDomains", "queryLegends", "queryDataElements")) {
                setOperationTokenAndBreadcrumb(token, ClientUrlUtil.service(rreq) + "/" + token);
                return new MapServerHandler();
            }
            else if (tokenMatches("estimateExportTilesSize")) {
                return mapExportTiles("estimateExportTilesSize", false);
                
            }
            else if (tokenMatches("exportTiles")) {
                return mapExportTiles("exportTiles", false);
            }
            else if (tokenMatches("dynamicLayer")) {
                return dynamicLayer();
            } else if (tokenMatches("legend")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.legend(rreq), "Legend");
                return new LegendHandler();
            } else if (tokenMatches("layers")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.allLayers(rreq), "All Layers and Tables");
                return new AllLayersHandler();
            } else if (tokenMatches("kml")) {
                // kml must be followed by mapImage.kmz or regions. regions takes an optional
                // region id, e.g. kml/regions/r1 stores kmlRegion "r1". Other tokens fall through
                // to the layer id check.
                rreq.throwInvalidUrlHE(tokens.isEmpty());
                nextToken();
                if (tokenMatches("mapImage.kmz")) {
                    return new MapImageKMZHandler();
                } else if (token.matches("regions")) {
                    rreq.setNamedToken("regions", token);
                    // /arcgis/rest/services/{service-name}/MapServer/kml/regions[/{id}]/{image|kmz}
                    if (!tokens.isEmpty()) {
                        nextToken();
                        if (!RUtil.isEmptyString(token)) {
                            // a potential kml region
                            rreq.setNamedToken("kmlRegion", token);
                        }
                    }
                    return new MapImageKMZHandler();
                }
            }

            // Digit-only tokens are layer ids; any other unmatched token is rejected with HTTP
            // 400.
            if (tokenIsUnsignedIntOrLong()) {
                return mapLayer();
            } else
                throw new HttpException(400, "Invalid URL");
        }

        return new MapServerHandler();
    }
    
    /**
     * 
     * @param estimateOrExport - estimateExportTilesSize or exportTiles
     * @param isVectorTiles - for VectorTileServer or MapServer
     */
    private RHandler mapExportTiles(String estimateOrExport, boolean isVectorTiles) {
        // {serviceUrl}/estimateExportTilesSize
        // {serviceUrl}/exportTiles
        // {serviceUrl}/exportTiles/jobs/{jobId}[/cancel | /results/{param} | /inputs/{param}]
    	
        setOperationTokenAndBreadcrumb(token, ClientUrlUtil.service(rreq) + "/" + token);
        // The current token, estimateExportTilesSize or exportTiles, becomes the operation, and
        // the task name is exportTiles for both. A following jobs/{id} sets jobId and a status
        // operation, after which cancel, results/{param} or inputs/{param} set their own. Any
        // token after the operation other than jobs is rejected.
        rreq.setNamedToken("taskName", "exportTiles");
        
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenMatches("jobs")) {
                rreq.throwInvalidUrlHE(tokens.isEmpty());
                String jobId = nextToken();
                RUtil.isValidJobId(jobId);
                rreq.setNamedToken("jobId", jobId);
                setOperationTokenAndBreadcrumb("status", ClientUrlUtil.job(rreq, jobId));
                rreq.addResourceBreadcrumb(ClientUrlUtil.job(rreq, jobId), jobId);
                if (!tokens.isEmpty()) {
                    nextToken();
                    if (tokenMatches("cancel")) {
                        setOperationTokenAndBreadcrumb(token, ClientUrlUtil.job(rreq) + "/" + token);
                    }
                    if (tokenMatches("results")) {
                        // results and inputs each require a parameter name and set the operation
                        // with no breadcrumb URL.
                        rreq.throwInvalidUrlHE(tokens.isEmpty());
                        setOperationTokenAndBreadcrumb(token, null);
                        String paramName = nextToken();
                        rreq.setNamedToken("gpResultParamName", paramName);
                        rreq.addResourceBreadcrumb(ClientUrlUtil.gpResult(rreq), paramName);                            
                    }
                    if (tokenMatches("inputs")) {
                        rreq.throwInvalidUrlHE(tokens.isEmpty());
                        setOperationTokenAndBreadcrumb(token, null);
                        String paramName = nextToken();
                        rreq.setNamedToken("gpInputParamName", paramName);
                        rreq.addResourceBreadcrumb(ClientUrlUtil.gpInput(rreq), paramName);
                    }
                }
            }
            else {
                rreq.throwInvalidUrlHE(true);
            }
        }
        // The estimate flag is true only when the name passed in is estimateExportTilesSize,
        // compared case-insensitively.
        return new MapExportTilesHandler("estimateExportTilesSize".equalsIgnoreCase(estimateOrExport), isVectorTiles);
    }

    private RHandler mapExportTilesJob(String jobId, String estimateOrExport, boolean isVectorTiles) {
        // {serviceUrl}/jobs/{jobId}
        rreq.setNamedToken("jobId", jobId);
        // Handles {serviceUrl}/jobs/{jobId} for export-tiles jobs whose id the caller has already
        // read and checked. The operation starts as status, and an optional cancel,
        // results/{param} or inputs/{param} segment sets its own, as in mapExportTiles(). All
        // three callers pass "exportTiles", so the estimate flag is false here.
        rreq.setNamedToken(RRequest.OPERATION_TOKEN, "status");
        rreq.addResourceBreadcrumb(ClientUrlUtil.job(rreq), "jobs");
        rreq.addResourceBreadcrumb(ClientUrlUtil.job(rreq, jobId), jobId);
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenMatches("cancel")) {
                setOperationTokenAndBreadcrumb(token, ClientUrlUtil.job(rreq) + "/" + token);
            }
            if (tokenMatches("results")) {
                rreq.throwInvalidUrlHE(tokens.isEmpty());
                setOperationTokenAndBreadcrumb(token, null);
                String paramName = nextToken();
                rreq.setNamedToken("gpResultParamName", paramName);
                rreq.addResourceBreadcrumb(ClientUrlUtil.gpResult(rreq), paramName);                            
            }
            if (tokenMatches("inputs")) {
                rreq.throwInvalidUrlHE(tokens.isEmpty());
                setOperationTokenAndBreadcrumb(token, null);
                String paramName = nextToken();
                rreq.setNamedToken("gpInputParamName", paramName);
                rreq.addResourceBreadcrumb(ClientUrlUtil.gpInput(rreq), paramName);
            }
        }
        return new MapExportTilesHandler("estimateExportTilesSize".equalsIgnoreCase(estimateOrExport), isVectorTiles);
    }
    
    private RHandler dynamicLayer() {
        // The layer query parameter is JSON whose source.type labels the breadcrumb; e.g.
        // {"id":3,"source":{"type":"mapLayer"}} gives type "mapLayer" and layerId "3". The parsed
        // object is stored under "layer", and a missing id yields 0 through optLong. If parsing or
        // the type lookup fails, nothing is stored, an error message is added, and the generic
        // breadcrumb is used.
        String dynamicLayerParam = rreq.param("layer", null);
        String dynamicLayerType = null;
        if (dynamicLayerParam != null) {
            try {
                JSONObject dynamicLayer = new JSONObject(dynamicLayerParam);
                dynamicLayerType = dynamicLayer.getJSONObject("source").getString("type");
                rreq.set("layer", dynamicLayer);
                long layerId = dynamicLayer.optLong("id");
                rreq.setNamedToken("layerId",String.valueOf(layerId));
            } catch (Exception ignore) {
                rreq.addErrorMessage("'layer' param invalid");
            }
        }

        Breadcrumb dynamicLayerBreadcrumb = null;
        // A valid layer parameter selects the breadcrumb URL form that carries it; otherwise the
        // plain dynamic layer URL is labelled "Dynamic Layer".
        if (dynamicLayerType != null) {
            dynamicLayerBreadcrumb = rreq.addResourceBreadcrumb(ClientUrlUtil.dynamicLayerWithLayerParameter(rreq), dynamicLayerType);
        } else {
            dynamicLayerBreadcrumb = rreq.addResourceBreadcrumb(ClientUrlUtil.dynamicLayer(rreq), "Dynamic Layer");
        }
        rreq.set(DYNAMIC_LAYER_BREADCRUMB, dynamicLayerBreadcrumb);

        if (!tokens.isEmpty()) {
            // A digit-only token is a feature id, which may be followed by attachments. query,
            // generateRenderer and queryAttachments are operations whose URL form depends on
            // whether a valid layer parameter was given. Other tokens are consumed and ignored.
            nextToken();

            if (tokenIsUnsignedIntOrLong()) {
                rreq.setNamedToken("featureId", token);
                rreq.addResourceBreadcrumb(ClientUrlUtil.dynamicFeatureWithLayerParameter(rreq, Long.parseLong(token)), token);

                if (!tokens.isEmpty()) {
                    nextToken();
                    if (tokenMatches("attachments")) {
                        return dynamicLayerAttachments();
                    }
                }
                return new DynamicLayerFeatureHandler();
            } else if (tokenMatches("query")) {
                String queryUrl;
                if (dynamicLayerType != null) {
                    queryUrl = ClientUrlUtil.dynamicLayerQueryWithLayerParameter(rreq);
                } else {
                    queryUrl = ClientUrlUtil.dynamicLayerQuery(rreq);
                }
                setOperationTokenAndBreadcrumb(token, queryUrl);
                return new DynamicLayerHandler();
            } else if (tokenMatches("generateRenderer")) {
                String generateRendererUrl;
                if (dynamicLayerType != null) {
                    generateRendererUrl = ClientUrlUtil.dynamicLayerGenerateRendererWithLayerParameter(rreq);
                } else {
                    generateRendererUrl = ClientUrlUtil.dynamicLayerGenerateRenderer(rreq);
                }
                setOperationTokenAndBreadcrumb(token, generateRendererUrl);
                return new DynamicLayerHandler();
            } else if (tokenMatches("queryAttachments")) {
                String queryAttachmentsUrl;
                if (dynamicLayerType != null) {
                    queryAttachmentsUrl = ClientUrlUtil.dynamicLayerQueryAttachmentsWithLayerParameter(rreq);
                } else {
                    queryAttachmentsUrl = ClientUrlUtil.dynamicLayerQueryAttachments(rreq);
                }
                setOperationTokenAndBreadcrumb(token, queryAttachmentsUrl);
                return new DynamicLayerHandler();
            }
        }
        
        return new DynamicLayerHandler();
    }

    private RHandler mapLayer() {
        // The layout is the same as featureLayer(), with a shorter operation list and no update,
        // assets or job-free checks beyond the layer id. The next token may be an operation, an
        // info resource, images or a digit-only feature id, and anything else gets HTTP 400.
        String layerId = token;
        rreq.setNamedToken("layerId", layerId);
        String layerUrl = ClientUrlUtil.layer(rreq);
        Breadcrumb layerBreadcrumb = rreq.addResourceBreadcrumb(layerUrl, null);
        rreq.set(LAYER_BREADCRUMB, layerBreadcrumb);

        String serviceName = rreq.getNamedToken("serviceName");

        if (!tokens.isEmpty()) {
            nextToken();

            if (tokenMatches("query", "queryRelatedRecords", "generateRenderer", "queryAttachments", "queryAnalytic", "getEstimates")) {
                setOperationTokenAndBreadcrumb(token, layerUrl + "/" + token);
                // below a job path the layer handler gets no layer id
                if (rreq.getNamedToken("jobId") != null)
                    return new MapLayerHandler(serviceName);
                else
                    return new MapLayerHandler(serviceName, layerId);
            } else if (tokenMatches("metadata", "thumbnail", "iteminfo")) {
                setOperationTokenAndBreadcrumb(token, layerUrl + "/" + token);
                return new LayerInfoHandler();
            } else if (tokenMatches("images")) {
                return mapLayerImage();
            } else if (tokenIsUnsignedIntOrLong()) {
                return mapFeature();
            } else
                throw new HttpException(400, "Invalid URL");
        }

        // below a job path the layer handler gets no layer id
        if (rreq.getNamedToken("jobId") != null)
            return new MapLayerHandler(serviceName);
        else
            return new MapLayerHandler(serviceName, layerId);
    }

    private RHandler mapLayerImage() {
        // A bare images path is rejected; otherwise the next token is stored as the image key.
        rreq.throwInvalidUrlHE(tokens.isEmpty());
        nextToken();
        rreq.setNamedToken("imageKey", token);
        return new MapLayerImageHandler();
    }

    private RHandler mapFeature() {
        // The feature id comes from the current token. attachments or htmlPopup may follow, and
        // any other token is consumed and ignored.
        rreq.setNamedToken("featureId", token);
        rreq.addResourceBreadcrumb(ClientUrlUtil.feature(rreq), token);

        if (!tokens.isEmpty()) {
            nextToken();

            if (tokenMatches("attachments")) {
                return mapAttachments();
            }
            // /services/<serviceName>/MapServer/<layerId>/<featureId>/htmlPopup
            else if (tokenMatches("htmlPopup")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.htmlPopup(rreq, true), "HTML Popup");
                return new MapHtmlPopupHandler();
            }
        }

        return new MapFeatureHandler();
    }

    private RHandler mapAttachments() {
        // A digit-only token after attachments is an attachment id; otherwise the attachment list
        // handler is returned.
        rreq.addResourceBreadcrumb(ClientUrlUtil.attachmentInfos(rreq), "attachments");
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenIsUnsignedIntOrLong()) {
                rreq.setNamedToken("attachmentId", token);
                rreq.addResourceBreadcrumb(ClientUrlUtil.attachment(rreq), token);
                return new MapAttachmentHandler();
            }
        }
        return new MapAttachmentsHandler();
    }

    private RHandler dynamicLayerAttachments() {
        // Feature and attachment ids are read back from named tokens that are set only from
        // digit-only tokens, so Long.parseLong receives digits.
        rreq.addResourceBreadcrumb(ClientUrlUtil.dynamicAttachmentInfos(rreq, Long.parseLong(rreq.getNamedToken("featureId"))), "attachments");
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenIsUnsignedIntOrLong()) {
                rreq.setNamedToken("attachmentId", token);
                rreq.addResourceBreadcrumb(ClientUrlUtil.dynamicAttachment(rreq, Long.parseLong(rreq.getNamedToken("featureId")),
                        Long.parseLong(rreq.getNamedToken("attachmentId"))), token);
                return new DynamicLayerAttachmentHandler();
            }
        }
        return new DynamicLayerAttachmentsHandler();
    }

    private RHandler uploadItem() {
        // The first token is the item id, taken without a check. One optional step among parts,
        // uploadPart, commit, delete and download becomes the operation; other tokens are ignored.
        if (!tokens.isEmpty()) {
            nextToken();
            
            rreq.setNamedToken("itemId", token);
            rreq.addResourceBreadcrumb(ClientUrlUtil.uploadItem(rreq), token);

            if (!tokens.isEmpty()) {
                nextToken();

                if (tokenMatches("parts")) {
                    rreq.addResourceBreadcrumb(ClientUrlUtil.uploadItem(rreq) + "/" + token, token);
                    rreq.setNamedToken(RRequest.OPERATION_TOKEN, "parts");
                } else if (tokenMatches("uploadPart")) {
                    rreq.addResourceBreadcrumb(ClientUrlUtil.uploadItem(rreq) + "/" + token, token);
                    rreq.setNamedToken(RRequest.OPERATION_TOKEN, "uploadPart");
                } else if (tokenMatches("commit")) {
                    rreq.addResourceBreadcrumb(ClientUrlUtil.uploadItem(rreq) + "/" + token, token);
                    rreq.setNamedToken(RRequest.OPERATION_TOKEN, "commit");
                } else if (tokenMatches("delete")) {
                    rreq.addResourceBreadcrumb(ClientUrlUtil.uploadItem(rreq) + "/" + token, token);
                    rreq.setNamedToken(RRequest.OPERATION_TOKEN, "delete");
                } else if (tokenMatches("download")) {
                    rreq.addResourceBreadcrumb(ClientUrlUtil.uploadItem(rreq) + "/" + token, token);
                    rreq.setNamedToken(RRequest.OPERATION_TOKEN, "download");
                }
            }
        }
        return new UploadItemHandler();
    }

    protected RHandler knowledgeGraphServer() {
        // graph, dataModel, jobs, clientData, replicas and dataTransfer are the only accepted
        // first segments, and any other is rejected. Leaf segments are stored as the operation
        // token without a name check, and a leaf followed by anything more is rejected. For
        // example, graph/query sets operation "query", while graph/query/x fails.
        if (!tokens.isEmpty()) {
            nextToken();

            if (tokenMatches("graph")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.graphUrl(rreq), token);
                if (!tokens.isEmpty()) {
                    nextToken();
                    rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
                    rreq.throwInvalidUrlHE(!tokens.isEmpty());
                }
                return new GraphHandler();
            } else if (tokenMatches("dataModel")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.dataModelUrl(rreq), token);
                if (!tokens.isEmpty()) {
                    nextToken();
                    // Under dataModel, edit, domains and searchIndex have their own parsers; any
                    // other token is taken as an operation and must be last.
                    if (tokenMatches("edit")) {
                        return kgsEditDataModel();
                    } else if (tokenMatches("domains")) {
                        return kgsDomains();
                    } else if (tokenMatches("searchIndex")) {
                        return kgsSearch();
                    }
                    rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
                    rreq.throwInvalidUrlHE(!tokens.isEmpty());
                }
                return new DataModelHandler();
            } else if (tokenMatches("jobs")) {
                return kgsJobs();
            } else if (tokenMatches("clientData")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.clientDataUrl(rreq), token);
                if (!tokens.isEmpty()) {
                    nextToken();
                    rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
                    rreq.throwInvalidUrlHE(!tokens.isEmpty());
                }
                return new ClientDataHandler();
            } else if (tokenMatches("replicas")) {
                return kgsReplicas();
            } else if (tokenMatches("dataTransfer")) {
                return kgsDataTransfer();
            }
            else {
                rreq.throwInvalidUrlHE(true);
            }
        }

        return new KnowledgeServerHandler();
    }

    private RHandler kgsEditDataModel() {
        // After edit, namedTypes goes one level deeper. Any other token is the operation and must
        // be the last one.
        rreq.addResourceBreadcrumb(ClientUrlUtil.editDataModelUrl(rreq), token);
        // /services/<serviceName>/KnowledgeGraphServer/dataModel/edit
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenMatches("namedTypes")) {
                return kgsNamedTypes();
            }
            rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
            rreq.throwInvalidUrlHE(!tokens.isEmpty());
            return new EditDataModelHandler();
        }
        return new EditDataModelHandler();
    }

    private RHandler kgsNamedTypes() {
        // add, in any case, is the collection operation. Any other token is a named type name,
        // which may be followed by fields, indexes or one final operation; e.g.
        // namedTypes/Person/fields/add reaches kgsFields() with operation "add".
        rreq.addResourceBreadcrumb(ClientUrlUtil.namedTypeUrl(rreq), token);
        if (!tokens.isEmpty()) 
        {
            nextToken();
            if (token.equalsIgnoreCase("add")) 
            {
                rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
                rreq.throwInvalidUrlHE(!tokens.isEmpty());
                return new NamedTypeHandler();
            }
            rreq.setNamedToken("NamedType", token);
            rreq.addResourceBreadcrumb(ClientUrlUtil.namedType(rreq), token);
            if (!tokens.isEmpty()) 
            {
                nextToken();
                if (tokenMatches("fields")) 
                {
                    return kgsFields();
                } 
                else if (tokenMatches("indexes")) 
                {
                    return kgsIndexes();
                }
                rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
                rreq.throwInvalidUrlHE(!tokens.isEmpty());
            }
        }
        return new NamedTypeHandler();
    }

    private RHandler kgsDomains() {
        // add, in any case, is the collection operation. Any other token is a domain name, which
        // may be followed by one final operation.
        rreq.addResourceBreadcrumb(ClientUrlUtil.kgsDomainsUrl(rreq), token);
        if (!tokens.isEmpty()) 
        {
            nextToken();
            if (token.equalsIgnoreCase("add")) 
            {
                rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
                rreq.throwInvalidUrlHE(!tokens.isEmpty());
                return new DomainHandler();
            }
            rreq.setNamedToken("DomainName", token);
            rreq.addResourceBreadcrumb(ClientUrlUtil.domainName(rreq), token);
            if (!tokens.isEmpty())
            {
                nextToken();
                rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
                rreq.throwInvalidUrlHE(!tokens.isEmpty());
                return new DomainHandler();
            }
        }
        return new DomainHandler();
    }

    private RHandler kgsFields() {
        // At most one further token is accepted as the field operation, and it must be last.
        rreq.addResourceBreadcrumb(ClientUrlUtil.kgsFieldsUrl(rreq), token);
        if (!tokens.isEmpty()) 
        {
            nextToken();
            rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
            rreq.throwInvalidUrlHE(!tokens.isEmpty());
        }
        return new FieldHandler();
    }

    private RHandler kgsIndexes() {
        // At most one further token is accepted as the index operation, and it must be last.
        rreq.addResourceBreadcrumb(ClientUrlUtil.kgsIndexesUrl(rreq), token);
        if (!tokens.isEmpty()) 
        {
            nextToken();
            rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
            rreq.throwInvalidUrlHE(!tokens.isEmpty());
        }
        return new IndexHandler();
    }

    private RHandler kgsSearch() {
        // At most one further token is accepted as the search index operation, and it must be
        // last.
        rreq.addResourceBreadcrumb(ClientUrlUtil.kgsSearchIndexUrl(rreq), token);
        if (!tokens.isEmpty()) 
        {
            nextToken();
            rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
            rreq.throwInvalidUrlHE(!tokens.isEmpty());
            return new SearchHandler();
        }
        return new SearchHandler();
    }

    private RHandler kgsJobs() {
        // An optional job id is stored as jobId, and one optional final operation may follow it.
        rreq.addResourceBreadcrumb(ClientUrlUtil.kgsJobsUrl(rreq), token);
        if (!tokens.isEmpty()) 
        {
            String jobId = nextToken();
            RUtil.isValidJobId(jobId);
            rreq.setNamedToken("jobId", jobId);
            if (!tokens.isEmpty()) 
            {
                String operationName = nextToken();
                rreq.setNamedToken(RRequest.OPERATION_TOKEN, operationName);
                rreq.throwInvalidUrlHE(!tokens.isEmpty());
                return new KnowledgeServerJobHandler();
            }
        }
        return new KnowledgeServerJobHandler();
    }

    private RHandler kgsReplicas() {
        // create, unregister and trimChangeLog, in any case, are collection operations. Any other
        // token is a replica id, which may be followed by one final operation.
        rreq.addResourceBreadcrumb(ClientUrlUtil.kgsReplicasUrl(rreq), token);
        if (!tokens.isEmpty()) 
        {
            nextToken();
            if (token.equalsIgnoreCase("create") 
                    || token.equalsIgnoreCase("unregister") 
                    || token.equalsIgnoreCase("trimChangeLog")) 
            {
                rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
                rreq.throwInvalidUrlHE(!tokens.isEmpty());
            } 
            else 
            {
                rreq.setNamedToken("replicaId", token);
                rreq.addResourceBreadcrumb(ClientUrlUtil.kgsReplicaId(rreq), token);
                if (!tokens.isEmpty()) 
                {
                    nextToken();
                    rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
                    rreq.throwInvalidUrlHE(!tokens.isEmpty());
                }
            }
        }
        return new ReplicasHandler();
    }

    private RHandler kgsDataTransfer() {
        // At most one further token is accepted as the data transfer operation, and it must be
        // last.
        rreq.addResourceBreadcrumb(ClientUrlUtil.kgsDataTransferUrl(rreq), token);
        if (!tokens.isEmpty())
        {
            nextToken();
            rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
            rreq.throwInvalidUrlHE(!tokens.isEmpty());
        }
        return new DataTransferHandler();
    }

    protected boolean tokenIsUnsignedIntOrLong() {
        // True only for a non-empty run of the digits 0–9; "42" passes, while "-1" and "4.2" do
        // not. Callers use it to tell ids from named segments before parsing them as numbers.
        return token.matches("\\d+");
    }

    /**
     * An inner class, so it can use the parser's rreq and tokens. invoke() must run before the
     * getters, which return the bare folder, service name and type. invoke() consumes the leading
     * tokens and sets the named tokens and breadcrumbs that every later step reads.
     */
    public class ServiceNameExtractor {
        private String folderName;
        private String serviceName;
        private String serviceType;

        public String getFolderName() {
            return folderName;
        }

        public String getServiceName() {
            return serviceName;
        }

        public String getServiceType() {
            return serviceType;
        }

        public ServiceNameExtractor invoke() {
            // The fields are reset to empty strings so that a service at the root reports an empty
            // folder name.
            folderName = "";
            serviceName = "";
            serviceType = "";

            // enforce two parts to the URL at a minimum <servicename>/<servicetype>
            rreq.throwInvalidUrlHE(tokens.size() < 2);

            // fetch the index of the servicetype in question:
            int serviceTypeIndex = getServiceTypeIndex();
            rreq.throwInvalidUrlHE(serviceTypeIndex == -1);

            // alright.. all seems acceptable... capture the various parts and move to the rest of
            // the tokens:
            serviceType = tokens.get(serviceTypeIndex--);
            // The post-decrement walks back from the type. For ["Hydro","Rivers","MapServer","0"]
            // the index goes 2→1→0, giving type MapServer and name Rivers, and index 0 marks Hydro
            // as the folder. For ["Rivers","MapServer","0"] it goes 1→0→-1, and there is no
            // folder.
            serviceName = tokens.get(serviceTypeIndex--);

            if (serviceTypeIndex == 0) // first token is the folder name
            {
                folderName = tokens.get(serviceTypeIndex);
                nextToken();
            }

            // Three tokens are consumed with a folder and two without, matching the leading tokens
            // the service path used, so tokens then starts with whatever follows the type.
            nextToken();
            nextToken();
            
            rreq.setNamedToken("folderName", folderName);

            // A web-encrypted folder requires a secure connection, and a request without one gets
            // HTTP 403 with subcode 4. A null folder skips the check.
            ClientFolder folder = ClientFolder.getFolder(folderName, (UserRoles) rreq.get("userRoles"), rreq.isSecurityEnabled(), null);
            if (folder != null && folder.isWebEncrypted()) {
                if ( !rreq.getRequest().isSecure() )
                    throw new HttpException(403, 4, "SSL Required");
            }
                
            // The serviceName named token holds the fully qualified name built from folder and
            // service name. The breadcrumb label uses the bare name with the type, e.g. "Rivers
            // (MapServer)".
            rreq.setNamedToken("serviceName", ClientUtil.getFullyQualifiedServiceName(folderName, serviceName));
            rreq.setNamedToken("serviceType", serviceType);

            if (!ClientUtil.isEmptyString(folderName)) {
                // When the admin named token is non-empty, the folder breadcrumb gets an empty URL
                // instead of the folder link.
                if (rreq.getNamedToken("admin") != null && !rreq.getNamedToken("admin").isEmpty()) {
                    rreq.addResourceBreadcrumb("", folderName);
                } else {
                    rreq.addResourceBreadcrumb(ClientUrlUtil.folder(rreq, folderName), folderName);
                }
            }

            Breadcrumb serviceBreadcrumb = rreq.addResourceBreadcrumb(ClientUrlUtil.service(rreq), serviceName + " (" + serviceType + ")");
            // Stored so that mapserver() can later change this breadcrumb's URL.
            rreq.set(ClientRequestParser.SERVICE_BREADCRUMB, serviceBreadcrumb);

            return this;
        }

    }

    private int getServiceTypeIndex() {
        // Looks for the type at index 2 first, then at index 1. A type is any token with at least
        // one character before "Server", in any case. invoke() has already required two tokens, so
        // index 1 exists. Rivers/MapServer/0 has "0" at index 2, so index 1 is used; if neither
        // index matches, -1 is returned.
        int numTokens = tokens == null ? 0 : tokens.size();
        int serviceTypeIndex = -1;
        if (numTokens > 2 && tokens.get(2).matches("(?i).+Server$")) {
            serviceTypeIndex = 2;
        } else if (tokens.get(1).matches("(?i).+Server$")) {
            serviceTypeIndex = 1;
        }

        return serviceTypeIndex;
    }
}
