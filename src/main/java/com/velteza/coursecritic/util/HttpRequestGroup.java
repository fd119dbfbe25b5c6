package com.velteza.coursecritic.util;

import android.util.Log;

import java.io.IOException;
import java.util.Vector;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;

/**
 * Helper class to intelligently treat multiple http requests as one. This is useful for when you have a collection of
 * http requests and want them to be executed as a group.
 * 
 * This class will fire an http request for every {@link HttpRequest} added to this
 * group. When an {@link IllegalStateException} is encountered, the iteration loop of requests is broken.
 * ==========================================================================================
 */
public class HttpRequestGroup extends HttpRequest {

	private Vector<HttpRequest> mRequests;
	
	private static final String TAG = "HttpGroup";
	
	public HttpRequestGroup() {
		this(null);
	}
	
	public HttpRequestGroup(String label) {
		// The group sends no request of its own; mUrl only labels it in the log.
		this(null, null);
		
        // label this group, if any to track it down for an async calling class
        mUrl = label;
	}
	
	/**
	 * Constructor.
	 */
	public HttpRequestGroup(String url, ResponseHandler<?> responder) {
		super(url, responder);

		// create a list for all our requests
		mRequests = new Vector<HttpRequest>();
	}
	
	public void addRequest(HttpRequest request) {
		// Vector synchronizes add(), so requests can be added from another thread.
		mRequests.add(request);
	}
	
	@Override
	public void execute(HttpClient client) throws IOException,
			ClientProtocolException {
		Log.v(TAG, "Request: "+ mUrl);
		
		// execute each request in turn with its own response handler
		for (HttpRequest request : mRequests) {
			if (request == null) {
				continue;
			}
			
			// Each request retries on its own. An IOException after its retries stops the group
			// and reaches the caller, while an IllegalStateException only ends the loop.
			try {
				// TODO: provide requeue support here.
				request.execute(client);
			} catch (IllegalStateException e) {
				Log.e(TAG, "ISE for "+ request.getUrl(), e);
				break;
			}
		}
	}

}
