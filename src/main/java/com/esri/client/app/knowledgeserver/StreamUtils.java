/*
 * Writes a knowledge server response body to the servlet output only when the request format is
 * PBF; any other format leaves the output untouched. POST requests are relayed as a stream: a
 * graph query result header followed by length-delimited frames, each flushed as it is copied.
 * Other methods read the whole body, compress it with CoreUtils.compress, and send it with headers
 * declaring gzip encoding.
 */
package com.esri.client.app.knowledgeserver;

import com.esri.arcgis.protobuf.graph.QueryResponse;
import com.esri.client.AGSResponse;
import com.esri.kgs.core.util.CoreUtils;
import com.esri.kgs.core.util.QueryUtils;
import com.esri.rf.RFormat;
import com.esri.rf.RRequest;

import jakarta.servlet.ServletOutputStream;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public final class StreamUtils {

    /**
     * Private constructor: the class holds static helpers only.
     */
    private StreamUtils(){
    }
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * Set only on streamed POST responses; the buffered path sets x-esri-compressed instead.
     */
    private static final String HEADER_STREAM_RESPONSE = "X-Esri-Stream-Response";
    private static final String HEADER_ESRI_COMPRESSED = "x-esri-compressed";
    private static final String HEADER_CONTENT_ENCODING = "content-encoding";
    private static final String CONTENT_TYPE_PROTOBUF = "application/x-protobuf";
    private static final String CONTENT_ENCODING_GZIP = "gzip";

    /**
     * This reads InputStream and creates expected protobuf data that will be sent as response
     *
     * @param rreq
     * @param response
     * @throws IOException
     */
    public static void handleStreamResponse(RRequest rreq, AGSResponse response) throws IOException {
        RFormat f = rreq.getFormat();
        String requestMethod = rreq.getRequest().getMethod();

        // Requests for application/x-protobuf can be streamed if it is a query request.
        if (f == RFormat.PBF) {
            // Set before either branch writes, since response headers must go out ahead of the
            // body.
            rreq.getResponse().setHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE_PROTOBUF);

            // Case-insensitive method check: a method of POST builds the regex (?i)POST, which
            // matches the literal post.
            if ("post".matches("(?i)" + requestMethod)) {
                rreq.getResponse().setHeader(HEADER_STREAM_RESPONSE, Boolean.TRUE.toString());

                // Both streams are closed whether writing completes or throws.
                try(InputStream inputStream = response.getInputStream();
                    ServletOutputStream servletOutputStream = rreq.getResponse().getOutputStream()){
                    writeResponse(servletOutputStream, inputStream);
                }

            } else {
                byte[] compressedBytes;
                try(InputStream inputStream = response.getInputStream()){
                    // The whole body is buffered in memory before compressing, and the input
                    // stream is closed once read.
                    compressedBytes = CoreUtils.compress(IOUtils.toByteArray(inputStream));
                }
                rreq.getResponse().setHeader(HEADER_ESRI_COMPRESSED, Boolean.TRUE.toString());
                rreq.getResponse().setHeader(HEADER_CONTENT_ENCODING, CONTENT_ENCODING_GZIP);
                // Written only after both compression headers are set, so they precede the body.
                rreq.getResponse().getOutputStream().write(compressedBytes);
            }
        }
    }

    private static void writeResponse(ServletOutputStream os, InputStream is) throws IOException {
        // The header message is parsed first; the frames follow it on the same stream.
        QueryResponse.GraphQueryResultHeader resultHeader = QueryUtils.parseGraphQueryResultHeader(is);

        CoreUtils.writeDelimited(resultHeader.toByteArray(), os);
        os.flush();

        // Each frame is rewritten length-delimited and flushed at once; a null from
        // parseDelimitedBytes ends the loop, so a response with no frames sends only the header.
        byte[] frameBytes = CoreUtils.parseDelimitedBytes(is);
        while (null != frameBytes){
            CoreUtils.writeDelimited(frameBytes, os);
            os.flush();
            frameBytes = CoreUtils.parseDelimitedBytes(is);
        }
    }
}
