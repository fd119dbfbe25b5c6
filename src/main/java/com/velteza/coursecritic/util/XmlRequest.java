/*
 * Runs an HTTP request, optionally with a POST body, and streams the response body into a SAX
 * ContentHandler, unzipping it first when compression is requested. The caller reads the parsed
 * results from the handler's own state, because the response handler returns nothing.
 */
package com.velteza.coursecritic.util;

import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class XmlRequest extends HttpRequest {
    public XmlRequest(String requestUrl, ContentHandler parser) {
        this(requestUrl, null, parser, false);
    }
    
    public XmlRequest(String requestUrl, ContentHandler parser, boolean compress) {
        this(requestUrl, null, parser, compress);
    }
    
    public XmlRequest(String requestUrl, String postData, ContentHandler parser) {
        this(requestUrl, postData, parser, false);
    }
    
    /**
     * The other constructors delegate here, passing null postData for GET-style requests and false
     * for compress when it is omitted.
     */
    public XmlRequest(String requestUrl, String postData, ContentHandler parser, boolean compress) {
        super(requestUrl, postData, new XmlResponder(parser, compress));
    }
    
    /**
     * The XmlResponder runs a SAX parse of the HTTP response body with
     * the given ContentHandler. When the response is compressed, the
     * first entry of the zip stream is parsed.
     */
    public static class XmlResponder implements ResponseHandler<Void> {
        private ContentHandler mParser;
        private boolean mIsCompressed;
        
        public XmlResponder(ContentHandler parser, boolean compress) {
            mParser = parser;
            mIsCompressed = compress;
        }
        
        @Override public Void handleResponse(HttpResponse response) throws ClientProtocolException, IOException, SocketException {
            InputStream source = new BufferedInputStream(response.getEntity().getContent(), 8192);
            if (mIsCompressed) {
                // getNextEntry moves the stream to the first entry's data, so the parser reads the
                // unzipped content.
                source = new ZipInputStream(source);
                ((ZipInputStream) source).getNextEntry();
            }
            try {
                Xml.parse(source, Xml.Encoding.UTF_8, mParser);
            } catch (SAXException e) {
                Log.w("SAX", "Error parsing XML: " + e.getMessage());
            } finally {
                // This runs even when parsing throws, so the stream is closed and the entity's
                // content is released either way.
                source.close();
                response.getEntity().consumeContent();
            }
            return null;
        }
    }
}
