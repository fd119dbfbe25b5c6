package com.velteza.coursecritic.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

/**
 * A helper class to fire a thread-safe http request for content defined via a URL string.  This class specifically
 * inflates the response and returns it as a string back to your {@link OnContentReadyListener} callback.
 * ==============================================================================
 */
public class ContentRequest extends HttpRequest {
	
	/**
	 * Constructor.
	 */
	public ContentRequest(String url, OnContentReadyListener callback) {
		this(url, null, callback, false);
	}
	
	public ContentRequest(String url, OnContentReadyListener callback, boolean isCompressed) {
	    this(url, null, callback, isCompressed);
	}
	
	/**
	 * Constructor.
	 */
	public ContentRequest(String url, String data, OnContentReadyListener callback) {
        this(url, data, callback, false);
    }
	
	/**
	 * Constructor.
	 */
	public ContentRequest(String url, String data, OnContentReadyListener callback, boolean isCompressed) {
	    // Null data makes the request a GET; any non-null data makes it a POST.
	    super(url, data, new ContentResponder(callback, isCompressed));
	}

	/**
	 * HttpResponse to extract content for given request.
	 */
	public static class ContentResponder implements ResponseHandler<Void> {
		
		private OnContentReadyListener mListener;
		private boolean mIsCompressed;
		
		/**
		 * Constructor.
		 */
		public ContentResponder(OnContentReadyListener listener, boolean isCompressed) {
			mListener = listener;
			mIsCompressed = isCompressed;
		}
		
		/**
		 * Reads the content and pushes to listener.
		 */
		public Void handleResponse(HttpResponse response) throws ClientProtocolException,
				IOException {
			
			InputStream in = response.getEntity().getContent();
			
			// Compressed responses must be zip archives; only the first entry is inflated, fully
			// in memory.
			if (mIsCompressed) {
			    in = FileUtils.unzip(new ZipInputStream(in));
            }
			
			if (mListener != null) {
				// DataUtils.toString reads the whole stream and closes it.
				mListener.onContentReady(DataUtils.toString(in));
			}
			
			// Runs even with no listener, so the remaining entity content is released either way.
			response.getEntity().consumeContent();
			
			return null;
		}
		
	}
	
	/**
	 * Handler interface to allow this class to function as a thread-safe http request
	 * helper class.
	 */
	public interface OnContentReadyListener {
		
		/**
		 * Response handler.
		 */
		public void onContentReady(String content);
		
	}
}
