package com.esri.client.app.sceneserver;

import com.esri.arcgis.discovery.cache.CacheRandomAccessFile;
import com.esri.arcgis.discovery.cache.CacheRandomAccessFileFactory;
import com.esri.arcgis.discovery.cache.ExplodedTileReader;
import com.esri.arcgis.discovery.cache.Tile;
import com.esri.arcgis.discovery.cache.TileReader;
import com.esri.client.app.mapserver.TileDescriptor;
import com.esri.rf.util.RUtil;

import java.util.logging.Level;

/**
 * Read scene cloud bucket resource with given resource key and return Tile descriptor.
 *
 */
public class SceneTileCloudReader {

    /**
     * Read scene cloud bucket resource with given resource key and return Tile descriptor. If the resource cannot
     * be read then null is returned.
     *
     * @param tileResource key for resource, required
     * @param bucketName bucket name, required
     * @param cacheRandomAccessFileType underlying cloud-bucket storage type, required
     * @param connectionString connection string, required
     * @return Tile Descriptor
     */
    public static TileDescriptor getTileDescriptor(String tileResource, String bucketName, CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType, String connectionString) {
        // Same lookup without an etag.
        return getTileDescriptor(tileResource, bucketName, cacheRandomAccessFileType, connectionString, null);
    }

    /**
     * Read scene cloud bucket resource with given resource key and return Tile descriptor. If the resource cannot
     * be read then null is returned.
     *
     * @param tileResource key for resource, required
     * @param bucketName bucket name, required
     * @param cacheRandomAccessFileType underlying cloud-bucket storage type, required
     * @param connectionString connection string, required
     * @param etag md5 of resource, optional
     * @return Tile Descriptor
     */
    public static TileDescriptor getTileDescriptor(String tileResource, String bucketName, CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType, String connectionString, String etag) {
        // Any exception thrown while building the reader or reading the tile is logged at FINE and
        // turned into a null return, so callers must check for null.
        try{
            TileReader tr = new ExplodedTileReader(bucketName);
            tr.setCacheRandomAccessFileFactory(new CacheRandomAccessFileFactory(cacheRandomAccessFileType, connectionString));
            TileDescriptor descriptor = new TileDescriptor();
            // Object keys always use "/". Collapses a doubled slash when tileResource starts with
            // one: "bkt" and "/a/0.json" give "bkt//a/0.json", then "bkt/a/0.json".
            String resourceKey = bucketName + "/" + tileResource;
            resourceKey = resourceKey.replace("//", "/");

            Tile tile = tr.readMapTile(resourceKey, etag);
            // The tile becomes the descriptor's input stream and is not closed here, so whoever
            // writes the descriptor owns it.
            descriptor.setInputStream(tile);

            String contentType = tile.getContentType();
            String contentEncoding = tile.getContentEncoding();
            String contentDisposition = tile.getContentDisposition();
            descriptor.setRecordLength(tile.getContentLength()).setTileLastModified(tile.getLastModifiedDateTime());
            descriptor.setContentType(contentType);
            descriptor.setContentEncoding(contentEncoding);
            descriptor.setContentDisposition(contentDisposition);
            return descriptor;
        } catch (Exception e) {
            RUtil.logger().log(Level.FINE, "Exception in getting TileDescriptor for resource " + tileResource, e);
            return null;
        }
    }

}
