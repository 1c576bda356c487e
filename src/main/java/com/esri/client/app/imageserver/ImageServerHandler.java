/*
 * Routes each request for one image service to a per-operation handler and returns the result as
 * an HTML page, JSON, an image, KMZ, a layer file or a file download. service reads the
 * serviceName token, chooses a handler from the request's operation name, and falls back to the
 * service's root resource when no operation matches. Almost every handler builds its own
 * ImageServiceClient and configures an OperationTemplate or StaticResourceTemplate with its
 * allowed formats and error texts. It then overrides hooks: doOperation or doResource calls the
 * service, and requestAttributes hands the client and the result to a JSP. Nothing is kept between
 * requests, because every handler creates a new client and template on each call.
 */
package com.esri.client.app.imageserver;

import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.cache.CacheFactory;
import com.esri.client.imageserver.ImageServiceClient;
import com.esri.client.util.ClientUtil;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RLink;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * Has no fields. All per-request data lives in locals and in the anonymous template subclasses
 * created on each call, so nothing carries over from one request to the next.
 */
public class ImageServerHandler implements RHandler {

    /**
     * Entry point for every request. The serviceName token is passed unchanged to each handler,
     * and each handler builds its own client from it. Operations are tested in a fixed order and
     * the first match wins. A name that matches none of the first group reaches the second chain.
     */
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        
        // Read once and shared by every branch below, including the root-resource fallback.
        String serviceName = rreq.getNamedToken("serviceName");
        
        // This first group is matched before the footprints option is read. A request for any of
        // these operations therefore runs that operation even when option=footprints is also sent.
        if (rreq.isOperation("exportImage")) {
            exportImage(rreq, serviceName);
        } else if (rreq.isOperation("query")) {
            query(rreq, serviceName);
        } else if (rreq.isOperation("identify")) {
            identify(rreq, serviceName);
        } else if (rreq.isOperation("legend")) {
            legend(rreq, serviceName);
        } else if (rreq.isOperation("download")) {
            download(rreq, serviceName);
        } else if (rreq.isOperation("file")) {
            file(rreq, serviceName);
        } else if (rreq.isOperation("add")) {
            add(rreq, serviceName);
        } else if (rreq.isOperation("update")) {
            update(rreq, serviceName);
        } else if (rreq.isOperation("delete")) {
            delete(rreq, serviceName);
        } else if (rreq.isOperation("measure")) {
            measure(rreq, serviceName);
        } else if (rreq.isOperation("computeHistograms")) {
            computeHistograms(rreq, serviceName);
        } else if (rreq.isOperation("computeStatisticsHistograms")) {
            computeStatisticsHistograms(rreq, serviceName);            
        } else if (rreq.isOperation("computeMultidimensionalInfo")) {
            computeMultidimensionalInfo(rreq, serviceName);
        } else if (rreq.isOperation("computeCacheInfo")) {
            computeCacheInfo(rreq, serviceName);
        } else if (rreq.isOperation("project")) {
            project(rreq, serviceName);
        } else if (rreq.isOperation("getSamples")) {
            getSamples(rreq, serviceName);
        } else if (rreq.isOperation("createView")) { 
            createView(rreq, serviceName);
        } else if (rreq.isOperation("updateView")) {
            updateView(rreq, serviceName);
        } else if (rreq.isOperation("updateViewProperties")) {
            updateViewProperties(rreq, serviceName);
        } else if (rreq.isOperation("deleteView")) {
            deleteView(rreq, serviceName);
        } else if (rreq.isOperation("cacheInfo")) {
            cacheInfo(rreq, serviceName);
        } else if (rreq.isOperation("computeClassStatistics")) {
            computeClassStatistics(rreq, serviceName);
        } else if (rreq.isOperation("computeTiePoints")) {
            computeTiePoints(rreq, serviceName);
        } else if (rreq.isOperation("multiDimensionalInfo")) {
            multiDimensionalInfo(rreq, serviceName);
        } else if (rreq.isOperation("rasterFunctionInfos")) {
            rasterFunctionInfos(rreq, serviceName);
        } else {
            // option is read only after the first group has failed to match.
            String option = rreq.param("option");
            // Compared case-insensitively, option=footprints takes precedence over every operation
            // in this inner chain and over the root resource. For example, queryBoundary with
            // option=FOOTPRINTS returns the feature collection instead. The emptiness check skips
            // the comparison when the option is absent or blank.
            if (!RUtil.isEmptyString(option) && option.equalsIgnoreCase("footprints")) {
                getFeatureCollection(rreq, serviceName);
            } else if (rreq.isOperation("queryBoundary")) {
                queryBoundary(rreq, serviceName);
            } else if (rreq.isOperation("queryGPSInfo")) {
                queryGPSInfo(rreq, serviceName);
            } else if (rreq.isOperation("find")) {
                findImages(rreq, serviceName);
            } else if (rreq.isOperation("getImageUrl")) {
                getImageUrl(rreq, serviceName);
            } else if (rreq.isOperation("imageToMap")) {
                imageToMap(rreq, serviceName);
            } else if (rreq.isOperation("mapToImage")) {
                mapToImage(rreq, serviceName);
            } else if (rreq.isOperation("measureFromImage")) {
                measureFromImage(rreq, serviceName);
            } else if (rreq.isOperation("imageToMapMultiray")) {
                imageToMapMultiray(rreq, serviceName);
            } else if (rreq.isOperation("validate")) {
                validate(rreq, serviceName);          
            } else if (rreq.isOperation("calculateVolume")) {
                calculateVolume(rreq, serviceName);  
            } else if (rreq.isOperation("computeAngles")) {
                computeAngles(rreq, serviceName);  
            } else if (rreq.isOperation("computePixelLocation")) {
                computePixelLocation(rreq, serviceName);
            } else {
                // Anything not matched above, including requests with no recognised operation,
                // renders the service's root resource.
                imageserver(rreq, serviceName);
            }
        }

    }
    

    

    /**
     * Runs computeHistograms through OperationTemplate. The config limits output to HTML and JSON
     * and supplies the two error texts. The anonymous subclass supplies the service call and the
     * attributes for the JSP.
     */
    private void computeHistograms(final RRequest rreq, final String serviceName) throws IOException, ServletException {
         
        // The page title embeds the service name; for example, service Elev gives "Compute
        // Histograms: (Elev)".
        RView view = RView.newInstance( ClientAppUtil.clientFilePath("/imageserver/computeHistograms.jsp"), "Compute Histograms: ("+serviceName+")");
        // A new client is built on each call. It is final because both overridden methods of the
        // anonymous template capture it.
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform computeHistograms operation");
        cfg.executionErrorMessage("Error performing computeHistograms operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // An empty first argument with the operation name in the second targets an
                // operation on the service. The file, legend, multidimensionalInfo and
                // rasterFunctionInfos handlers instead put their name in the first argument and
                // leave the second empty.
                return isclient.handleRequest("", "computeHistograms", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // RUtil.toMap is given alternating keys and values here. The keys are the
                // attribute names the JSP reads, so renaming one breaks that page.
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "computeHistogramsResponse", response.toResponseJson()
                });
            }
        }.execute();

    }
    
    /**
     * Same flow as computeHistograms. It sends computeStatisticsHistograms and exposes the result
     * as computeStatisticsHistogramsResponse.
     */
    private void computeStatisticsHistograms(final RRequest rreq, final String serviceName) throws IOException, ServletException {
         
        RView view = RView.newInstance( ClientAppUtil.clientFilePath("/imageserver/computeStatisticsHistograms.jsp"), "Compute Statistics Histograms: ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform computeStatisticsHistograms operation");
        cfg.executionErrorMessage("Error performing computeStatisticsHistograms operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // Parameters go to the service as they arrive, with no defaults or checks added in
                // this handler.
                return isclient.handleRequest("", "computeStatisticsHistograms", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "computeStatisticsHistogramsResponse", response.toResponseJson()
                });
            }
        }.execute();

    }
    
    /**
     * Forwards project with the request parameters unchanged. Unlike most handlers, the result
     * attribute is named project, with no Response suffix, and the project JSP must read that
     * name.
     */
    private void project (final RRequest rreq, final String serviceName) throws IOException, ServletException {
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/project.jsp"), "Project: ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform project operation");
        cfg.executionErrorMessage("Error performing project operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "project", params, ClientAppUtil.createAGSInput(rreq));
            }
            
            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "project", response.toResponseJson()
                });
            }

        }.execute();

    }
    
    /**
     * Sends computeMultidimensionalInfo as an operation. This differs from the
     * multiDimensionalInfo handler further down, which fetches a resource through
     * StaticResourceTemplate with an unconditional ETag.
     */
    private void computeMultidimensionalInfo(final RRequest rreq, final String serviceName) throws IOException, ServletException {
         
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/computeMultidimensionalInfo.jsp"), "Compute Multidimensional Info: ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform computeMultidimensionalInfo operation");
        cfg.executionErrorMessage("Error performing computeMultidimensionalInfo operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "computeMultidimensionalInfo", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "computeMultidimensionalInfoResponse", response.toResponseJson()
                });
            }
        }.execute();

    }
    
    /**
     * Sends computeCacheInfo as an operation. The cacheInfo handler below instead assembles its
     * JSON locally from two client getters.
     */
    private void computeCacheInfo(final RRequest rreq, final String serviceName) throws IOException, ServletException { 
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/computeCacheInfo.jsp"), "Compute Cache Info: ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform computeCacheInfo operation");
        cfg.executionErrorMessage("Error performing computeCacheInfo operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "computeCacheInfo", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "computeCacheInfoResponse", response.toResponseJson()
                });
            }
        }.execute();

    }
    
    /**
     * Forwards measure from the first routing group, so option=footprints never overrides it.
     * measureFromImage is a separate operation in the inner chain.
     */
    private void measure (final RRequest rreq, final String serviceName) throws IOException, ServletException {
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/measure.jsp"), "Measure: ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform measure operation");
        cfg.executionErrorMessage("Error performing measure operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "measure", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "measureResponse", response.toResponseJson()
                });
            }
        }.execute();

    }
    
    /**
     * Streams one file from the service as an attachment, without any template, view or format
     * negotiation. The service is first asked to describe the file. The bytes then come either
     * from a URL or from a path on this server, depending on the isURL flag in that description.
     */
    private void file(RRequest rreq, String serviceName) throws IOException, ServletException {
   
        ImageServiceClient isclient = new ImageServiceClient(serviceName);
        // Every request parameter becomes part of the JSON sent to the service.
        JSONObject params = rreq.paramsToJson();
        // The request must carry id or rasterId. With neither, a 404 is thrown before the service
        // is contacted.
        if(!params.has("id") && ! params.has("rasterId"))
        {
            throw new HttpException(404, "ID or Raster ID parameter missing.");
        }
        // file goes in the resource argument with no operation name. The reply is JSON describing
        // the file (path, name, content type), not the file's bytes.
        AGSResponse response = isclient.handleRequest("file", "", params, ClientAppUtil.createAGSInput(rreq));
        JSONObject jsonResponse = response.toResponseJson();        
        // optBoolean yields false when isURL is absent, so a reply without the flag is treated as
        // a local path.
        boolean isUrl = RUtil.bool(jsonResponse.optBoolean("isURL"),false);
        String outputPath = jsonResponse.optString("outputPath");
        // When the service omits a name, the attachment is called file.
        String name = jsonResponse.optString("name", "file");
        
        // An empty or missing outputPath leaves nothing to stream. The request fails with 500
        // instead of sending an empty attachment.
        if(ClientUtil.isEmptyString(outputPath)){
            throw new HttpException(500, "Error downloading file.");
        }
        // The content type comes from the service reply and defaults to application/octet-stream.
        // It is set before any body is written.
        rreq.getResponse().setContentType(jsonResponse.optString("contentType", "application/octet-stream"));
        // The name is inserted between quotes as given; for example, name scene.tif gives
        // attachment; filename="scene.tif".
        Map<String,Object> headers = RUtil.toMap(new Object[] {"Content-Disposition", "attachment; filename=\"" + name + "\""});
        // With isURL true, the path is opened as a URL and its stream is copied to the client.
        // Otherwise it is read as a file on this server through writeFile. Both paths send the
        // same headers.
        if(isUrl){
            rreq.writeResponse(new URL(outputPath).openStream(), headers);
        }else{
            rreq.writeFile(new File(outputPath), headers);
        }        
    }

    /**
     * Adds rasters, POST only. Request parameters named file followed by digits are folded into a
     * single files array before add is sent.
     */
    private void add(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/addRasters.jsp"), "Add Rasters: ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        // Placed on the request before execute, in addition to appearing in the map that
        // requestAttributes returns after the operation.
        rreq.set("imageServiceClient", isclient);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        // Like update, delete and the four view operations, add is configured POST-only. The read
        // operations leave this unset.
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform add rasters operation");
        cfg.executionErrorMessage("Error performing add rasters operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // params may be null. paramLen is then 0, no files are collected, and params
                // reaches handleRequest as null without being written to.
                JSONArray paramNames = params == null ? null : params.names();
                int paramLen = paramNames == null ? 0 : paramNames.length();
                JSONArray files = new JSONArray();
                
                // names() is a snapshot taken before the loop, so removing keys inside the loop
                // does not disturb the iteration.
                for (int i = 0; i < paramLen; i++) {
                    String paramName = paramNames.optString(i);
                    // The pattern ignores case and needs at least one trailing digit. file1,
                    // FILE12 and File007 match; file, file1a and myfile1 do not.
                    if (paramName.matches("(?i)^file\\d+$")) {
                        // remove returns the removed value, so each matching parameter moves from
                        // params into files. The array follows the order names() produced, not the
                        // numeric order of the suffixes.
                        files.put(params.remove(paramName));
                    }
                }
                // files is added only when something matched, so a request without fileN
                // parameters reaches the service untouched. A caller's own files parameter is
                // replaced when any fileN is present.
                if (files.length() > 0) {
                    params.put("files", files);
                }
                return isclient.handleRequest("", "add", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "addRastersResponse", response.toResponseJson()
                });
            }
        }.execute();

    }
    
    /**
     * Same POST-only flow as add, including folding fileN parameters into files, but it sends
     * update and exposes updateResponse. Unlike add, it does not set the client on the request
     * before execute.
     */
    private void update(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/update.jsp"), "Update Raster: ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform update raster operation");
        cfg.executionErrorMessage("Error performing update raster operation");
        
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                JSONArray paramNames = params == null ? null : params.names();
                int paramLen = paramNames == null ? 0 : paramNames.length();
                JSONArray files = new JSONArray();
                
                // Same snapshot-and-move logic as in add. For example, params file2, rasterId and
                // file1 leave rasterId plus a two-element files array.
                for (int i = 0; i < paramLen; i++) {
                    String paramName = paramNames.optString(i);
                    if (paramName.matches("(?i)^file\\d+$")) {
                        files.put(params.remove(paramName));
                    }
                }
                if (files.length() > 0) {
                    params.put("files", files);
                }
                return isclient.handleRequest("", "update", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "updateResponse", response.toResponseJson()
                });
            }
        }.execute();

    }
    
    /**
     * POST-only removal of rasters. Parameters pass to the service without any rewriting, so ids
     * are sent exactly as the caller gave them.
     */
    private void delete(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/delete.jsp"), "Delete Rasters: ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.postOnly(true);
        cfg.paramsErrorMessage("Unable to perform delete rasters operation");
        cfg.executionErrorMessage("Error performing delete rasters operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "delete", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "deleteResponse", response.toResponseJson()
                });
            }
        }.execute();

    }
    
    /**
     * Forwards download with unchanged parameters. It is not POST-only and returns the service's
     * JSON reply, unlike file, which streams the bytes itself.
     */
    private void download(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/download.jsp"), "Download Rasters: ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform download rasters operation");
        cfg.executionErrorMessage("Error performing download rasters operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "download", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "downloadResponse", response.toResponseJson()
                });
            }
        }.execute();

    }
    
    /**
     * Forwards identify and exposes identifyResponse to the identify JSP. HTML and JSON are the
     * only formats accepted.
     */
    private void identify(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        RView view = RView.newInstance( ClientAppUtil.clientFilePath("/imageserver/identify.jsp"), "Identify: ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform identify operation");
        cfg.executionErrorMessage("Error performing identify operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "identify", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "identifyResponse", response.toResponseJson()
                });
            }
        }.execute();

    }
    
    /**
     * Builds cache information locally from two client getters instead of forwarding an operation.
     * The config has no view and allows only JSON, so requestAttributes returns null.
     */
    private void cacheInfo(RRequest rreq, String serviceName) throws IOException, ServletException {
        
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, null);
        cfg.supportedFormats(RFormat.JSON);
        cfg.executionErrorMessage("Error performing cacheInfo operation");
        
        // A service ETag is attached only when security is enabled and the format is not HTML.
        // With only JSON allowed, the security flag alone decides here. The imageserver handler
        // uses the same rule.
        if(rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML){
            cfg.etag(isclient.getServiceETag()); 
        }
        
        new StaticResourceTemplate(cfg){
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                // No view is configured, so there is no page attribute to fill.
                return null;
            }
            @Override
            protected JSONObject doResource() {
                JSONObject cacheInfo = new JSONObject();
                JSONObject storageInfo = isclient.getCacheStorageInfo();
                // JSONObject.wrap turns null into JSONObject.NULL, so storageInfo is always
                // present in the result, possibly as JSON null.
                cacheInfo.put("storageInfo", JSONObject.wrap(storageInfo));
                JSONObject spatialReferenceDomain = isclient.getSpatialReferenceDomain();
                // By contrast, org.json's put removes the key when given null.
                // spatialReferenceDomain is therefore left out entirely when the getter returns
                // null.
                cacheInfo.put("spatialReferenceDomain", spatialReferenceDomain);
                return cacheInfo;
            }
        }.execute();
    }
    
    /**
     * Forwards query with unchanged parameters. The queryResponse attribute feeds the query JSP.
     */
    private void query(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/query.jsp"), "Query: ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform query operation");
        cfg.executionErrorMessage("Error performing query operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "query", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "queryResponse", response.toResponseJson()
                });
            }
        }.execute();

    }
    
    /**
     * Exports an image. This is the only operation here that also offers IMAGE and KMZ output.
     * paramsCheck fills defaults in place. handleResponse sends KMZ through a JSP-built archive,
     * while other formats get cache headers and the template's usual handling.
     */
    private void exportImage(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/exportImage.jsp"), "Export Image ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        // Set before execute, so the client is already on the request when the KMZ branch renders
        // its JSP. That branch sets only exportResponse itself.
        rreq.set("imageServiceClient", isclient);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.IMAGE, RFormat.KMZ);
        cfg.paramsErrorMessage("Unable to export image");
        cfg.executionErrorMessage("Error exporting image");
        // The MIME type is taken from the raw format parameter when the config is built, before
        // paramsCheck runs. When format is absent, both this call and the later default use
        // jpgpng, so the two agree.
        cfg.imageContentType( ClientUtil.getImageMimeType( rreq.param("format", "jpgpng") ) );
        
        new OperationTemplate(cfg) {
            @Override
            protected void paramsCheck(JSONObject params) {
                // A missing bbox only records an error message on the request; nothing is thrown
                // here. The defaults below are still applied.
                if (!params.has("bbox")) {
                    rreq.addErrorMessage("bbox must be specified");
                }
                // A caller who gives no size gets 400,400.
                if (!params.has("size")) {
                    params.put("size", "400,400");
                }
                if (!params.has("format")) {
                    params.put("format", "jpgpng");
                }
                // For KMZ output, imageSR is always overwritten with 4326, whatever the caller
                // sent.
                if (rreq.getFormat() == RFormat.KMZ) {
                    params.put("imageSR", 4326);
                }
            }

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "exportImage", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "exportResponse", response.toResponseJson()
                });
            }
            
            @Override
            protected void handleResponse(AGSResponse response) throws ServletException, IOException {
                // KMZ does not call super.handleResponse. The result goes on the request as
                // exportResponse, and the KMZ JSP writes an archive named exportImage.kmz.
                if (rreq.getFormat() == RFormat.KMZ) {
                    rreq.set("exportResponse", response.toResponseJson());
                    ClientAppUtil.writeKmzResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/imageserver/exportImageKMZ.jsp"), "exportImage.kmz");                    
                } else {
                    // All other formats get cache-control headers derived from the client before
                    // the template writes the response.
                    ClientAppUtil.setCacheControlHeaders(isclient, rreq);
                    super.handleResponse(response);
                }
            }
        }.execute();  

    }
    
    
    /**
     * Creates a view. POST only, JSON only, with no view page. An empty query string is refused
     * and gatherParams is set. updateView, updateViewProperties and deleteView share this same
     * configuration.
     */
    private void createView(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
               
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
        cfg.supportedFormats( RFormat.JSON);
        cfg.postOnly(true);
        cfg.emptyQueryStringAllowed(false);
        cfg.gatherParams(true);
        cfg.paramsErrorMessage("Unable to perform createView operation");
        cfg.executionErrorMessage("Error performing createView operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // The request parameters are sent as they are, with no cache handling, unlike
                // updateViewProperties.
                return isclient.handleRequest("", "createView", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // There is no page to fill, so no attributes are returned.
                return null;
            }
        }.execute();

    }
    
    /**
     * Before forwarding updateViewProperties, clears the cache entry for the view named in the
     * view parameter, keyed by service name and viewId.
     */
    private void updateViewProperties(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
               
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
        cfg.supportedFormats( RFormat.JSON);
        cfg.postOnly(true);
        cfg.emptyQueryStringAllowed(false);
        cfg.gatherParams(true);
        cfg.paramsErrorMessage("Unable to perform updateViewProperties operation");
        cfg.executionErrorMessage("Error performing updateViewProperties operation");
                    
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {

                // view is read as a raw string from the request, separately from params. A
                // malformed string makes the JSONObject constructor throw before any cache
                // clearing or service call.
                String viewJson = rreq.param("view", null);
                String viewId = null;
                if (!RUtil.isEmptyString(viewJson)) {
                    JSONObject jsonObj = new JSONObject(viewJson);
                    // optString returns an empty string when viewId is missing. viewId therefore
                    // stays null only when the view parameter itself is absent or empty.
                    viewId = (jsonObj != null) ? jsonObj.optString("viewId") : null;
                }
                // Clearing happens only when a cache exists. The key joins the service name and
                // viewId; for example, service Elev and viewId 3 give imageserver:Elev/3. It runs
                // before the service call, so the entry is already gone even if the update then
                // throws.
                if (CacheFactory.getCache() != null && viewId != null) {
                    CacheFactory.getCache().clear("imageserver:" + serviceName + "/" + viewId);
                }
                
                return isclient.handleRequest("", "updateViewProperties", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return null;
            }
        }.execute();

    }
    
    /**
     * Same POST-only, JSON-only configuration as createView. Parameters pass unchanged, and no
     * cache entry is cleared, unlike updateViewProperties.
     */
    private void deleteView(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
               
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
        cfg.supportedFormats( RFormat.JSON);
        cfg.postOnly(true);
        cfg.emptyQueryStringAllowed(false);
        cfg.gatherParams(true);
        cfg.paramsErrorMessage("Unable to perform deleteView operation");
        cfg.executionErrorMessage("Error performing deleteView operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "deleteView", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return null;
            }
        }.execute();

    }
    
    /**
     * Forwards updateView with the shared view-operation configuration. Like deleteView, it leaves
     * the view cache alone.
     */
    private void updateView(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
               
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
        cfg.supportedFormats( RFormat.JSON);
        cfg.postOnly(true);
        cfg.emptyQueryStringAllowed(false);
        cfg.gatherParams(true);
        cfg.paramsErrorMessage("Unable to perform updateView operation");
        cfg.executionErrorMessage("Error performing updateView operation");
                    
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "updateView", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return null;
            }
        }.execute();

    }

    
    /**
     * Serves the service's root description as HTML, JSON, KMZ, JSAPI or a layer file. Links to
     * SOAP, WMS, WCS and WMTS endpoints are added to the view according to the service's
     * capabilities. doResource either returns the stored description or asks the service for one
     * when renderingRule or raster is supplied.
     */
    private void imageserver(RRequest rreq, String serviceName) throws IOException, ServletException {

        // newInstanceWithDefaultJsonUrl is used here and for the two resource handlers, while the
        // operation handlers use newInstance.
        RView view = RView.newInstanceWithDefaultJsonUrl( ClientAppUtil.clientFilePath("/imageserver/imageserver.jsp"), serviceName+" (ImageServer)");
        ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        // The SOAP description link is left out for tiles-only services.
        if(!isclient.isTilesOnlyService()){
            view.addLink( new RLink("SOAP", ClientUrlUtil.soapService(rreq)+"?wsdl") );
        }
        
        // WMS and WCS links appear only when the service reports the matching extension. Both are
        // built from the SOAP service URL with a GetCapabilities query.
        if(isclient.supportsExtension("WMSServer")){
            view.addLink( new RLink("WMS", ClientUrlUtil.soapService(rreq) + "/WMSServer?request=GetCapabilities&service=WMS") );
        }
        
        if(isclient.supportsExtension("WCSServer")){
            view.addLink( new RLink("WCS", ClientUrlUtil.soapService(rreq) + "/WCSServer?request=GetCapabilities&service=WCS") );
        }      
        
        // WMTS is offered only for cached services. Unlike the links above, it is built from the
        // service URL, not the SOAP one.
        if(isclient.isCached()){
            view.addLink( new RLink("WMTS", ClientUrlUtil.service(rreq) + "/WMTS/1.0.0/WMTSCapabilities.xml") );
        }
        
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.JSAPI, RFormat.LAYER);
        
        // Same ETag rule as cacheInfo: only with security enabled and a non-HTML format.
        if(rreq.isSecurityEnabled() && rreq.getFormat() != RFormat.HTML){
            cfg.etag(isclient.getServiceETag()); 
        }
        
        // Extension names are fetched once, before execute, and captured by the anonymous class.
        final JSONArray supportedExtensions = isclient.getSupportedExtensionNames();
        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                Map<String, Object> attrs = RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "serviceInfo", response    
                });                
                // The attribute is added only when non-null, so the JSP must cope with
                // supportedExtensions being absent.
                if (supportedExtensions != null) {
                    attrs.put("supportedExtensions", supportedExtensions);
                }
                return attrs;
            }
            @Override
            protected JSONObject doResource() {
                // If either parameter is non-empty, all request parameters go to the service with
                // empty resource and operation arguments. When that reply is null, or neither
                // parameter is given, the stored description from imageServiceResource is returned
                // instead.
                if (!RUtil.isEmptyString(rreq.param("renderingRule")) || !RUtil.isEmptyString(rreq.param("raster"))) {
                    AGSResponse agsResponse = null;
                    agsResponse = isclient.handleRequest("", "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq));
                    if (agsResponse != null) {
                        return isclient.getNonCachedImageServerJSON(agsResponse);
                    }                            
                } 
                return isclient.imageServiceResource();
            }
            
            @Override
            protected void handleOtherResponse(JSONObject response) throws ServletException, IOException {
                String fname = null;
                switch(rreq.getFormat()){
                    case LAYER:
                        
                        // The layer request carries only the optional v parameter and a secure
                        // flag. The flag is the string true or false, depending on whether a user
                        // is present in the request. Other request parameters are not passed on.
                        JSONObject json = new JSONObject();
                        if (!RUtil.isEmptyString(rreq.param("v"))) {
                            json.put("v", rreq.param("v"));
                        }                        
                        if (ClientAppUtil.isUserPresentInRequest(rreq)) {
                            json.put("secure", "true");
                        } else {
                            json.put("secure", "false");
                        }
                        AGSResponse agsResponse = isclient.handleRequest("", "", json, ClientAppUtil.createAGSInput(rreq));
                        
                        // Slashes and spaces become underscores; for example, Folder/My Images
                        // gives Folder_My_Images.lyr. No other characters are changed.
                        fname = serviceName.replace('/', '_').replace(' ', '_');
                        // The raw bytes of the service reply are sent as an octet-stream
                        // attachment, not parsed as JSON.
                        rreq.writeByteArrayResponse(agsResponse.getResponse(), RUtil.toMap(new Object[] {
                                            "Content-Type", "application/octet-stream",
                                            "Content-Disposition", "attachment; filename=\"" + fname + ".lyr\""
                        }));   
                        
                        break;
                    case KMZ:
                        // Uses the same name cleaning as LAYER and renders the imageserver KMZ JSP
                        // into fname.kmz.
                        fname = serviceName.replace('/', '_').replace(' ', '_');
                        ClientAppUtil.writeKmzResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/imageserver/imageserverKMZ.jsp"), fname+".kmz");
                        break;
                    default:
                        // All remaining formats are forwarded through the servlet dispatcher. The
                        // JSAPI JSP then writes the whole response.
                        String jspPage = "/imageserver/imageserverJSAPI.jsp";                        
                        rreq.getRequest().getRequestDispatcher(ClientAppUtil.clientFilePath( jspPage )).forward(rreq.getRequest(), rreq.getResponse());                        
                }
            }
        }.execute();

    }
    
    /**
     * Answers option=footprints without a template. It puts the service description and item info
     * on the request, names the featureCollection JSP in jspPage, and lets the callback JSP write
     * the JSON. No format or HTTP-method checks are applied here.
     */
    private void getFeatureCollection(RRequest rreq, String serviceName) throws ServletException, IOException {
        ImageServiceClient client = new ImageServiceClient(serviceName);
        
        rreq.set("serviceInfo", client.imageServiceResource());
        rreq.set("itemInfo", client.getItemInfo()); 
 
        rreq.set("jspPage", "/includes/featureCollection.jsp");
        ClientAppUtil.writeJsonResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/includes/callback.jsp"));
    }
    

    /**
     * Fetches the legend resource. legend goes in the first handleRequest argument with no
     * operation name. gatherParams is set here, as in the four view operations, but not in the
     * other read handlers.
     */
    private void legend(final RRequest rreq, final String serviceName) throws IOException, ServletException {

        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/legend.jsp"), "Legend: ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.gatherParams(true);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform legend operation");
        cfg.executionErrorMessage("Error performing legend operation");
        
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("legend", "", params, ClientAppUtil.createAGSInput(rreq));
            }
            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "legend", response.toResponseJson()
                });
            }
        }.execute();

    }

    /**
     * Forwards getSamples with unchanged parameters. getSamplesResponse feeds the getSamples JSP.
     */
    private void getSamples(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/getSamples.jsp"), "Get Samples: ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform getSamples operation");
        cfg.executionErrorMessage("Error performing getSamples operation");
          
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "getSamples", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "getSamplesResponse", response.toResponseJson()
                });
            }
        }.execute();

    }
    
    /**
     * Forwards computeClassStatistics from the first routing group and exposes
     * computeClassStatisticsResponse.
     */
    private void computeClassStatistics (final RRequest rreq, final String serviceName) throws IOException, ServletException {
         
        RView view = RView.newInstance( ClientAppUtil.clientFilePath("/imageserver/computeClassStatistics.jsp"), "Compute Class Statistics: ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform computeClassStatistics operation");
        cfg.executionErrorMessage("Error performing computeClassStatistics operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "computeClassStatistics", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "computeClassStatisticsResponse", response.toResponseJson()
                });
            }
        }.execute();

    }
    
    /**
     * Forwards computeTiePoints from the first routing group and exposes computeTiePointsResponse.
     */
    private void computeTiePoints (final RRequest rreq, final String serviceName) throws IOException, ServletException {
         
        RView view = RView.newInstance( ClientAppUtil.clientFilePath("/imageserver/computeTiePoints.jsp"), "Compute Tie Points: ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform computeTiePoints operation");
        cfg.executionErrorMessage("Error performing computeTiePoints operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "computeTiePoints", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "computeTiePointsResponse", response.toResponseJson()
                });
            }
        }.execute();
    }
    
    /**
     * Serves multidimensionalInfo as a resource in HTML or JSON. The ETag is set unconditionally,
     * unlike cacheInfo and the root resource, which add it only under security for non-HTML
     * formats.
     */
    private void multiDimensionalInfo(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/multiDimensionalInfo.jsp"), serviceName+" (ImageServer)");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.etag(isclient.getServiceETag()); 
        new StaticResourceTemplate(cfg){
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "multiDimensionalInfo", response    
                });                
            }
            @Override
            protected JSONObject doResource() {
                // The resource name, spelled with a lower-case d, goes in the first argument,
                // although the routed operation is multiDimensionalInfo. createAGSInput is called
                // in its three-argument form with null and false, while the operation handlers use
                // the one-argument form.
                return isclient.handleRequest("multidimensionalInfo", "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq, null, false)).toResponseJson();
            }
        }.execute();
    }
    
    /**
     * Serves rasterFunctionInfos as a resource in HTML or JSON, with the same unconditional ETag
     * and the same three-argument input as multiDimensionalInfo.
     */
    private void rasterFunctionInfos(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/imageserver/rasterFunctionInfos.jsp"), serviceName+" (ImageServer)");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.etag(isclient.getServiceETag()); 
        new StaticResourceTemplate(cfg){
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "rasterFunctionInfos", response    
                });                
            }
            @Override
            protected JSONObject doResource() {
                // The reply is converted to JSON here. requestAttributes then exposes that same
                // object as rasterFunctionInfos.
                return isclient.handleRequest("rasterFunctionInfos", "", rreq.paramsToJson(), ClientAppUtil.createAGSInput(rreq, null, false)).toResponseJson();
            }
        }.execute();
    }
    
    /**
     * Reached only through the inner chain, so option=footprints overrides it. Otherwise it is a
     * plain forward of queryBoundary.
     */
    private void queryBoundary (final RRequest rreq, final String serviceName) throws IOException, ServletException {
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/queryBoundary.jsp"), "Query Boundary: ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform queryBoundary operation");
        cfg.executionErrorMessage("Error performing queryBoundary operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "queryBoundary", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "queryBoundaryResponse", response.toResponseJson()
                });
            }
        }.execute();

    }
    
    
    /**
     * Reached only through the inner chain, like queryBoundary. It forwards queryGPSInfo and
     * exposes queryGPSInfoResponse.
     */
    private void queryGPSInfo (final RRequest rreq, final String serviceName) throws IOException, ServletException {
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/queryGPSInfo.jsp"), "Query GPS Info: ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform queryGPSInfo operation");
        cfg.executionErrorMessage("Error performing queryGPSInfo operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "queryGPSInfo", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "queryGPSInfoResponse", response.toResponseJson()
                });
            }
        }.execute();

    }
    
    
    /**
     * Routed from the operation name find. It sends find and exposes findResponse to the
     * findImages JSP.
     */
    private void findImages (final RRequest rreq, final String serviceName) throws IOException, ServletException {
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/findImages.jsp"), "Find images: ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform find operation");
        cfg.executionErrorMessage("Error performing find operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "find", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "findResponse", response.toResponseJson()
                });
            }
        }.execute();

    }
    
    /**
     * Inner-chain forward of getImageUrl, exposed as getImageUrlResponse.
     */
    private void getImageUrl (final RRequest rreq, final String serviceName) throws IOException, ServletException {
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/getImageUrl.jsp"), "Get image url: ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform getImageUrl operation");
        cfg.executionErrorMessage("Error performing getImageUrl operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "getImageUrl", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "getImageUrlResponse", response.toResponseJson()
                });
            }
        }.execute();

    }
    
    /**
     * Inner-chain forward of imageToMap, exposed as imageToMapResponse.
     */
    private void imageToMap(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/imageToMap.jsp"), "Image to map: ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform imageToMap operation");
        cfg.executionErrorMessage("Error performing imageToMap operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "imageToMap", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "imageToMapResponse", response.toResponseJson()
                });
            }
        }.execute();

    }
    
    /**
     * Inner-chain forward of mapToImage, exposed as mapToImageResponse.
     */
    private void mapToImage(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/mapToImage.jsp"), "Map to image: ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform mapToImage operation");
        cfg.executionErrorMessage("Error performing mapToImage operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "mapToImage", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "mapToImageResponse", response.toResponseJson()
                });
            }
        }.execute();
        
    }
    
    /**
     * Inner-chain forward of measureFromImage. Unlike measure in the first group,
     * option=footprints overrides it.
     */
    private void measureFromImage(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/measureFromImage.jsp"), "Measure from image: ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform measureFromImage operation");
        cfg.executionErrorMessage("Error performing measureFromImage operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "measureFromImage", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "measureFromImageResponse", response.toResponseJson()
                });
            }
        }.execute();
        
    }
    
    /**
     * Inner-chain forward of imageToMapMultiray, exposed as imageToMapMultirayResponse.
     */
    private void imageToMapMultiray(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/imageToMapMultiray.jsp"), "Image to map multiray: ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform imageToMapMultiray operation");
        cfg.executionErrorMessage("Error performing imageToMapMultiray operation");
        
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "imageToMapMultiray", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "imageToMapMultirayResponse", response.toResponseJson()
                });
            }
        }.execute();
        
    }

    /**
     * Inner-chain forward of validate, exposed as validateResponse to the validate JSP.
     */
    private void validate(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/validate.jsp"), "Validate : ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform validate operation");
        cfg.executionErrorMessage("Error performing validate operation");
          
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "validate", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "validateResponse", response.toResponseJson()
                });
            }
        }.execute();

    }
    
    /**
     * Inner-chain forward of calculateVolume. Its result uses the generic key jsonResponse, which
     * computeAngles and computePixelLocation share, so each of their JSPs reads that same name.
     */
    private void calculateVolume(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/calculateVolume.jsp"), "Calculate Volume : ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform CalculateVolume operation");
        cfg.executionErrorMessage("Error performing CalculateVolume operation");
          
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "calculateVolume", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "jsonResponse", response.toResponseJson()
                });
            }
        }.execute();

    }
    
    /**
     * Inner-chain forward of computeAngles. The result is exposed under the shared jsonResponse
     * key.
     */
    private void computeAngles(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/computeAngles.jsp"), "Compute Angles : ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform computeAngles operation");
        cfg.executionErrorMessage("Error performing computeAngles operation");
          
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "computeAngles", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "jsonResponse", response.toResponseJson()
                });
            }
        }.execute();

    }
    
    /**
     * Inner-chain forward of computePixelLocation. The result is exposed under the shared
     * jsonResponse key, as in calculateVolume and computeAngles.
     */
    private void computePixelLocation(final RRequest rreq, final String serviceName) throws IOException, ServletException {
        
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/imageserver/computePixelLocation.jsp"), "Compute Pixel Location : ("+serviceName+")");
        final ImageServiceClient isclient = new ImageServiceClient(serviceName);
        
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform computePixelLocation operation");
        cfg.executionErrorMessage("Error performing computePixelLocation operation");
          
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return isclient.handleRequest("", "computePixelLocation", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(new Object[]{
                        "imageServiceClient", isclient,
                        "jsonResponse", response.toResponseJson()
                });
            }
        }.execute();

    }
}
