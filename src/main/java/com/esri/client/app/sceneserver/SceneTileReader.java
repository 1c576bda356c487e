/*
 * Describes a scene tile stored as a file under a base directory, so the caller can stream it. The
 * tile path must stay inside the base once resolved. The descriptor covers the whole file,
 * starting at offset 0, with its length, its type guessed from the resource name, and its
 * modification time.
 */
package com.esri.client.app.sceneserver;

import com.esri.client.app.mapserver.TileDescriptor;
import com.esri.rf.util.RUtil;

import java.io.File;
import java.nio.file.Path;

/**
 * Scene Tile Reader class to get the tile associated with request.
 * 
 */
public class SceneTileReader {
	
    public static TileDescriptor getTileDescriptor(
            String tileResource,
            String basePath) {
        
        String path = basePath + "/" + tileResource;
        // A resource such as "../etc/x" under base "/data" normalises to "/etc/x", so null is
        // returned. A null base is compared as the text "null".
        if (!isWithinBase(String.valueOf(basePath), path)) {
            return null;
        }
        
        TileDescriptor descriptor = new TileDescriptor();
        
        // `File.length` and `lastModified` give 0 for a missing file, so no existence check is
        // made here.
        File tileFile = new File(path);
        String contentType = RUtil.guessContentTypeFromName(tileResource);
        descriptor.setTilePath(path)
                .setTileStart(0)
                .setRecordLength(tileFile.length())
                .setContentType(contentType)
                .setTileLastModified(tileFile.lastModified());
        
        return descriptor;
    }   

    private static boolean isWithinBase(String basePath, String path) {
        // An empty base is treated as "/". Normalising removes "." and ".." segments.
        // `Path.startsWith` compares whole name elements, so "/data2/x" is not inside "/data".
        Path base = new File(basePath.isEmpty() ? "/" : basePath).getAbsoluteFile().toPath().normalize();
        Path target = new File(path).getAbsoluteFile().toPath().normalize();
        return target.startsWith(base);
    }
    
}
