/*
 * Streams scene-layer cache content (statistics, variables, node pages, resources, and node parts)
 * from a `SceneServerCacheConnector` into the HTTP response. Each method asks the connector for a
 * `SceneServiceCacheResponse` and builds a header map from fixed values and the cached content
 * type. It then writes the stream. Every method except `stats` first returns early when the
 * request's ETag matches, leaving the 304 to `RRequest`. Every method ends in a `finally` that
 * quietly closes the stream and then closes the cache response, so the cache response is released
 * whether writing succeeds or throws.
 */
package com.esri.client.app.sceneserver;

import com.esri.client.sceneserver.SceneServerCacheConnector;
import com.esri.client.sceneserver.SceneServiceCacheResponse;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.io.IOUtils;

/**
 * Read serialized tile data for CouchDB from the CouchDB.
 *
 */
public class SceneTileCouchDBReader {
    /**
     * Shared by every call on this reader; all lookups go through it.
     */
    private SceneServerCacheConnector sceneServerCacheConnector;

    public SceneTileCouchDBReader(SceneServerCacheConnector sceneServerCacheConnector) {
        this.sceneServerCacheConnector = sceneServerCacheConnector;
    }

    /**
     * Point-cloud scene layer (PCLS) statistics are sent as gzip-encoded JSON with an explicit
     * length. Other statistics are sent as JSON with no encoding or length header. Neither path
     * checks the ETag.
     */
    protected void stats(RRequest rreq, String serviceName, String layerName, String subLayerName, String attributeID, boolean isPCLSLayer) throws IOException, ServletException {
        // Get statistics stream from couch DB of given attributeID.
        if (isPCLSLayer){
            SceneServiceCacheResponse sceneServiceCacheResponse = null;
            try{
                sceneServiceCacheResponse = sceneServerCacheConnector.getStatsPCLSLayer(serviceName, layerName, subLayerName, attributeID);
                Map<String, Object> headers = new HashMap<>();
                headers.put("Content-Type", "application/json;charset=UTF-8");
                headers.put("Content-Encoding", "gzip");
                // The stored PCLS statistics are sent with a gzip encoding header and the cache
                // response's length.
                headers.put("Content-Length", sceneServiceCacheResponse.getContentLength());
                rreq.writeTileResponse(sceneServiceCacheResponse.asInputStream(), headers);
            } finally {
                if(sceneServiceCacheResponse != null){
                    try {
                        // Closing the stream before the response itself; failures here are logged
                        // at FINEST and do not hide an exception from the try block.
                        IOUtils.closeQuietly(sceneServiceCacheResponse.asInputStream());
                    } catch (Exception ignore) {
                        RUtil.logger().log(Level.FINEST, "Error in closing sceneServiceCacheResponse ", ignore);
                    }
                    sceneServiceCacheResponse.close();
                }
            }
        } else {
            SceneServiceCacheResponse statistics = null;
            try{
                statistics = sceneServerCacheConnector.getStats(serviceName, layerName, subLayerName, attributeID);
                Map<String, Object> headers = new HashMap<>();
                headers.put("Content-Type", "application/json;charset=UTF-8");
                rreq.writeTileResponse(statistics.asInputStream(), headers);
            } finally {
                if(statistics != null){
                    try {
                        IOUtils.closeQuietly(statistics.asInputStream());
                    } catch (Exception ignore) {
                        RUtil.logger().log(Level.FINEST, "Error in closing sceneServiceCacheResponse ", ignore);
                    }
                    statistics.close();
                }
            }
        }
    }

    /**
     * Turns the requested variable path into the key used in the cache, fetches it, and sets
     * headers from the stored content type. Paths containing "index" or "stats" keep their name
     * with slashes turned into underscores and get no download filename. Every other path gets a
     * Content-Disposition attachment header.
     */
    protected void variables(RRequest rreq, String serviceName, String layerName, String subLayerName, String variableResource, boolean isPCLSLayer) throws IOException, ServletException {
        // Fetch the variable data for the given variable.
        SceneServiceCacheResponse variableResponse = null;

        try{
            String contentType = null;
            long contentLength = 0;

            String contentDisposition = null;
            // resourceInDB is in the replaced format eg: resources/b6e0b720_a3df_4336_8645_a7380fff240f/0
            String resourceInDB = variableResource;

            // The test is a substring match anywhere in the path, so any segment containing
            // "index" or "stats" lands here; e.g. "1/index/2" becomes "1_index_2".
            if (resourceInDB.contains("index") || resourceInDB.contains("stats")){
                // Index and stats resources are saved in the couchdb under the resource name itself
                resourceInDB = resourceInDB.replace("/", "_");
            } else {
                // With no slash after the first character (idx of -1 or 0), the download filename
                // stays "0.bin".
                int idx = resourceInDB.lastIndexOf("/");
                String filename = "0.bin";
                if (idx > 0) {
                    if (resourceInDB.contains(".bin.gz")) {
                        // resources/b6e0b720_a3df_4336_8645_a7380fff240f/0.bin.gz
                        // Filename is 0.bin
                        filename = resourceInDB.substring(idx + 1).replace(".gz", "");
                    } else if (resourceInDB.contains(".bin")) {
                        // resources/b6e0b720_a3df_4336_8645_a7380fff240f/b6e0b720_a3df_4336_8645_a7380fff240f_2.bin
                        // Filename is b6e0b720_a3df_4336_8645_a7380fff240f_2.bin
                        filename = resourceInDB.substring(idx + 1);
                    } else {
                        // variables/0/db/b6e0b720_a3df_4336_8645_a7380fff240f/0
                        // Filename is 0.bin
                        filename = resourceInDB.substring(idx + 1) + ".bin";
                    }
                }
                // The filename is fixed here from the request path, before the key is rewritten
                // below.
                contentDisposition = "attachment; filename=\"" + filename + "\"";


                // Need to refer to couch DB which has encoded variable resource
                if (resourceInDB.startsWith("resources")) {
                    // Both resource-folder forms end in "/attachment". For example,
                    // "resources/abc/0.bin.gz" becomes "resources_abc_0.bin.gz/attachment".
                    // "resources/abc/0" gets ".bin.gz" appended, giving
                    // "resources_abc_0.bin.gz/attachment".
                    if (resourceInDB.contains(".bin")) {
                        // Resource from the resource folder , available as resource name itself
                        // eg: resources/b6e0b720_a3df_4336_8645_a7380fff240f/b6e0b720_a3df_4336_8645_a7380fff240f_2.bin
                        resourceInDB = resourceInDB.replace("/", "_") + "/attachment";
                    } else {
                        // Couch DB stores the resource with a .bin.gz suffix
                        resourceInDB = resourceInDB.replace("/", "_") + ".bin.gz" + "/attachment";
                    }
                } else {
                    // variables are requested by the JSAPI layer in the format variableId/variableIndex, eg: 1/2 or 1/stats/2 or 1/index/2
                    String variableId = "0";
                    // The id is taken from the second segment, which must be followed by another
                    // slash. For example, "a/3/5" gives id "3" and key
                    // "variables_3_resources/a_3_5". "1/2" has no second slash, so the id stays
                    // "0" and the key is "variables_0_resources/1_2".
                    int vStartIdx = resourceInDB.indexOf("/");
                    if (vStartIdx > 0) {
                        int vEndIdx = resourceInDB.indexOf("/", vStartIdx + 1);

                        if (vEndIdx > vStartIdx) {
                            variableId = resourceInDB.substring(vStartIdx + 1, vEndIdx);
                        }
                    }
                    // Hyphens are replaced after slashes, so both separators become underscores in
                    // the key's last part.
                    resourceInDB = "variables_" + variableId + "_resources/" +  resourceInDB.replace("/", "_").replace("-", "_");
                }
            }

            // A null layer name is sent to the connector as "0".
            variableResponse = sceneServerCacheConnector.getVariable(serviceName, layerName == null ? "0" : layerName, subLayerName, resourceInDB);

            if (rreq.etagMatch(variableResponse.getETag())) {
                return; // already written 304 notmodified
            }

            contentType = variableResponse.getContentType();
            contentLength = variableResponse.getContentLength();

            Map<String, Object> headers = new HashMap<>();
            // Non-JSON types get headers only when they contain "application/octet-stream"
            // (binary, gzip, length); any other non-null type sends no Content-Type. A null type
            // is treated like JSON.
            if (null != contentType && !contentType.contains("application/json")) {
                if (null != contentType && contentType.contains("application/octet-stream")) {
                    headers.put("Content-Type", "application/octet-stream; charset=binary");
                    headers.put("Content-Encoding", "gzip");
                    headers.put("Content-Length", contentLength);
                }
            } else {
                headers.put("Content-Type", "application/json;charset=UTF-8");
                headers.put("Content-Length", contentLength);
            }

            // for optional attachment to download the variable as file 
            if (null != contentDisposition) {
                headers.put("Content-Disposition", contentDisposition);
            }

            rreq.writeTileResponse(variableResponse.asInputStream(), headers);
        } finally {
            if(variableResponse != null){
                try {
                    IOUtils.closeQuietly(variableResponse.asInputStream());
                } catch (Exception ignore) {
                    RUtil.logger().log(Level.FINEST, "Error in closing sceneServiceCacheResponse ", ignore);
                }
                variableResponse.close();
            }
        }
    }

    /**
     * Node pages are sent as JSON after the ETag check; no encoding or length is set.
     */
    protected void nodepages(RRequest rreq, String serviceName, String layerName, String subLayerName, String nodepageID) throws IOException, ServletException {
        // Get node page from couch DB of given layer , sublayer, and nodepageID.
        SceneServiceCacheResponse node = null;
        try{
            node = sceneServerCacheConnector.getNodePage(serviceName, layerName, subLayerName, nodepageID);

            if(rreq.etagMatch(node.getETag())){
                return;	// already written 304 notmodified
            }

            Map<String, Object> headers = new HashMap<>();
            headers.put("Content-Type", "application/json;charset=UTF-8");
            rreq.writeTileResponse(node.asInputStream(), headers);
        } finally {
            if(node  != null){
                try {
                    IOUtils.closeQuietly(node.asInputStream());
                }catch(Exception ignore) {
                    RUtil.logger().log(Level.FINEST, "Error in closing sceneServiceCacheResponse ", ignore);
                }
                node.close();
            }
        }
    }

    /**
     * Any stored type containing "application" (e.g. application/octet-stream) is replaced by
     * gzip-encoded JSON with a length. A null type is handled the same way. Other types, such as
     * image ones, are passed through unchanged with no encoding header.
     */
    protected void resources(RRequest rreq, String serviceName, String layerName, String subLayerName, String resourceID) throws IOException, ServletException {
        // Get resource from couch DB of given layer , sublayer, and resourceID.
        SceneServiceCacheResponse resourceResponse = null;
        try{
            resourceResponse = sceneServerCacheConnector.getResource(serviceName, layerName, subLayerName, resourceID);

            if(rreq.etagMatch(resourceResponse.getETag())){
                return;	// already written 304 notmodified
            }

            String contentType = resourceResponse.getContentType();
            Map<String, Object> headers = new HashMap<>();
            if(null != contentType && !contentType.contains("application")){
                headers.put("Content-Type", contentType);
            }else{
                headers.put("Content-Type", "application/json;charset=UTF-8");
                // since resouce index is gzipped by default.
                headers.put("Content-Encoding", "gzip");
                headers.put("Content-Length", resourceResponse.getContentLength());
            }

            rreq.writeTileResponse(resourceResponse.asInputStream(), headers);
        } finally {
            if(resourceResponse != null){
                try {
                    IOUtils.closeQuietly(resourceResponse.asInputStream());
                } catch (Exception ignore) {
                    RUtil.logger().log(Level.FINEST, "Error in closing sceneServiceCacheResponse ", ignore);
                }
                resourceResponse.close();
            }
        }
    }

    /**
     * The named tokens decide what is served, checked in a fixed order: shared, features,
     * geometries, attributes, textures, and otherwise the node document itself. Only the first
     * present token counts, so a request carrying both "features" and "textures" gets features.
     */
    protected void nodes(RRequest rreq, String serviceName, String layerName, String subLayerName, String nodeIndex, boolean isPointCloud) throws IOException, ServletException {
        // Check the type of the tile data required.
        boolean nodeSharedResource = !RUtil.isEmptyString(rreq.getNamedToken("shared"));
        boolean featureRequested = !RUtil.isEmptyString(rreq.getNamedToken("features"));
        boolean geometryRequested = !RUtil.isEmptyString(rreq.getNamedToken("geometries"));
        boolean textureRequested = !RUtil.isEmptyString(rreq.getNamedToken("textures"));
        boolean attributeRequested = !RUtil.isEmptyString(rreq.getNamedToken("attributes"));

        Map<String, Object> headers = new HashMap<>();

        if(nodeSharedResource){
            // Get shared resource from couch DB of given layer , sublayer, and nodeID.
            SceneServiceCacheResponse nodeShared = null;
            try{
                nodeShared = sceneServerCacheConnector.getNodeShared(serviceName, layerName, subLayerName, nodeIndex);

                if(rreq.etagMatch(nodeShared.getETag())){
                    return;	// already written 304 notmodified
                }
                headers.put("Content-Type", "application/json;charset=UTF-8");
                rreq.writeTileResponse(nodeShared.asInputStream(), headers);
            } finally {
                if(nodeShared != null){
                    try {
                        IOUtils.closeQuietly(nodeShared.asInputStream());
                    } catch (Exception ignore) {
                        RUtil.logger().log(Level.FINEST, "Error in closing sceneServiceCacheResponse ", ignore);
                    }
                    nodeShared.close();
                }
            }
        }else if(featureRequested){
            // Get feature data from couch DB of given layer , sublayer, nodeID and featureID.
            String featureIndex = rreq.getNamedToken("features");
            headers.put("Content-Type", "application/json;charset=UTF-8");
            SceneServiceCacheResponse feature = null;
            try{
                feature = sceneServerCacheConnector.getFeature(serviceName, layerName, subLayerName, nodeIndex, featureIndex);
                if(rreq.etagMatch(feature.getETag())){
                    return;	// already written 304 notmodified
                }
                rreq.writeTileResponse(feature.asInputStream(), headers);
            } finally {
                if(feature != null){
                    try {
                        IOUtils.closeQuietly(feature.asInputStream());
                    } catch (Exception ignore) {
                        RUtil.logger().log(Level.FINEST, "Error in closing sceneServiceCacheResponse ", ignore);
                    }
                    feature.close();
                }

            }
        }else if(geometryRequested){
            // Get geometry data from couch DB of given layer , sublayer, nodeID and geometryID.
            String geometryIndex = rreq.getNamedToken("geometries");
            SceneServiceCacheResponse geometry = null;
            try{
                // Geometry and attributes go through `writeResponse` rather than
                // `writeTileResponse`. For non-point-cloud layers they are always marked gzip. For
                // point clouds the gzip header is added only when the stored type is exactly
                // "application/octet-stream+gzip", ignoring case.
                geometry = sceneServerCacheConnector.getGeometry(serviceName, layerName, subLayerName, nodeIndex, geometryIndex, isPointCloud);
                if(rreq.etagMatch(geometry.getETag())){
                    return;	// already written 304 notmodified
                }
                if(!isPointCloud){
                    headers.put("Content-Type", "application/octet-stream");
                    headers.put("Content-Encoding", "gzip");
                }else{
                    String contentType = geometry.getContentType();
                    headers.put("Content-Type", "application/octet-stream");
                    if("application/octet-stream+gzip".equalsIgnoreCase(contentType)){
                        headers.put("Content-Encoding", "gzip"); // Add content encoding if stored gzipped
                    }
                }
                headers.put("Content-Length", geometry.getContentLength());
                rreq.writeResponse(geometry.asInputStream(), headers);
            } finally {
                if(geometry != null){
                    try {
                        IOUtils.closeQuietly(geometry.asInputStream());
                    } catch (Exception ignore) {
                        RUtil.logger().log(Level.FINEST, "Error in closing sceneServiceCacheResponse ", ignore);
                    }
                    geometry.close();
                }
            }
        }else if(attributeRequested){
            // Get attribute data from couch DB of given layer , sublayer, attribute and attributeID.
            String attributeIndex = rreq.getNamedToken("attributes");
            // The sub-index is read from the named token whose name is the attribute index value,
            // e.g. index "2" reads token "2"; it may be null.
            String attributeSubIndex = rreq.getNamedToken(attributeIndex);
            SceneServiceCacheResponse attribute = null;
            try{
                attribute = sceneServerCacheConnector.getAttribute(serviceName, layerName, subLayerName, nodeIndex, attributeIndex, attributeSubIndex, isPointCloud);
                if(rreq.etagMatch(attribute.getETag())){
                    return;	// already written 304 notmodified
                }
                String contentType = attribute.getContentType();
                if(!isPointCloud){
                    headers.put("Content-Type", "application/octet-stream");
                    headers.put("Content-Encoding", "gzip");
                }else{
                    headers.put("Content-Type", "application/octet-stream");
                    if("application/octet-stream+gzip".equalsIgnoreCase(contentType)){
                        headers.put("Content-Encoding", "gzip");
                    }
                }
                headers.put("Content-Length", attribute.getContentLength());
                rreq.writeResponse(attribute.asInputStream(), headers);
            } finally {
                if(attribute != null){
                    try {
                        IOUtils.closeQuietly(attribute.asInputStream());
                    } catch (Exception ignore) {
                        RUtil.logger().log(Level.FINEST, "Error in closing sceneServiceCacheResponse ", ignore);
                    }
                    attribute.close();
                }
            }
        }else if(textureRequested){
            // Get texture data from couch DB of given layer , sublayer, textureID and textureIndex/type.
            String textureId = rreq.getNamedToken("textures");
            // get the texture from the cache
            if(textureId.endsWith("0")){
                // JPEG
                headers.put("Content-Type", "image/jpeg");
            }
            else if(textureId.endsWith("1")){
                // dxt
                headers.put("Content-Type", "application/octet-stream");
                headers.put("Content-Encoding", "gzip");
            }
            else if(textureId.endsWith("2")){
                // ktx1 png + gzip
                // ktx2
                headers.put("Content-Type", "application/octet-stream");
            }

            SceneServiceCacheResponse texture = null;
            try{
                texture = sceneServerCacheConnector.getTexture(serviceName, layerName, subLayerName, nodeIndex, textureId);
                if(rreq.etagMatch(texture.getETag())){
                    return;	// already written 304 notmodified
                }
                // Length comes from the stored texture, which may be a different format than the
                // id suffix asked for.
                headers.put("Content-Length", texture.getContentLength());
                // returned content type may be differ than requested texture type if not available
                String ct = texture.getContentType();
                // A stored KTX2 texture drops any gzip header set from the suffix, e.g. an id
                // ending "1" that comes back as image/ktx2 is sent unencoded.
                if(null !=ct && ct.equalsIgnoreCase("image/ktx2")){
                    // ktx2 texture doesn't want to be encoded in gzip
                    headers.remove("Content-Encoding");
                }
                rreq.writeResponse(texture.asInputStream(), headers);
            } finally {
                if(texture != null){
                    try {
                        IOUtils.closeQuietly(texture.asInputStream());
                    } catch (Exception ignore) {
                        RUtil.logger().log(Level.FINEST, "Error in closing sceneServiceCacheResponse ", ignore);
                    }
                    texture.close();
                }
            }
        }else{
            // Get nodes from couch DB of given layer , sublayer,and nodeID..
            SceneServiceCacheResponse node = null;
            try{
                node = sceneServerCacheConnector.getNode(serviceName, layerName, subLayerName, nodeIndex);
                if(rreq.etagMatch(node.getETag())){
                    return;	// already written 304 notmodified
                }
                headers.put("Content-Type", "application/json;charset=UTF-8");
                rreq.writeTileResponse(node.asInputStream(), headers);
            } finally {
                if(node  != null){
                    try {
                        IOUtils.closeQuietly(node.asInputStream());
                    }catch(Exception ignore) {
                        RUtil.logger().log(Level.FINEST, "Error in closing sceneServiceCacheResponse ", ignore);
                    }
                    node.close();
                }
            }
        }
    }

}
