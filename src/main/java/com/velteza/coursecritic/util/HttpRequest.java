package com.velteza.coursecritic.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

/**
 * Class to execute a http request, using either GET or POST, for a given url
 * and response handler.
 * ============================================================================
 */
public class HttpRequest {

	protected static final String TAG = "HttpReq";

    /**
     * Up to 5 attempts with waits of 500, 1000, 2000 and 4000 ms, about 7.5 s in total before
     * giving up.
     */
    protected static final int    MAX_RETRY_ATTEMPTS = 5;
    protected static final long   RETRY_INTERVAL_MS  = 500;

    protected ResponseHandler<?> mResponder;
    protected String             mUrl;
    protected String             mPostEntity;
    protected boolean            mUsePost;

	/**
	 * Counts the attempts of one call; back to 0 when it succeeds or the retries run out.
	 */
	protected int                mAttempts;
	
	/**
	 * Constructor.
	 */
	public HttpRequest(String url, ResponseHandler<?> responder) {
		this(url, null, responder);
	}
	
	/**
	 * Constructor.
	 */
	public HttpRequest(String url, String data, ResponseHandler<?> responder) {
		mPostEntity = data;
		// Even an empty string selects POST; only null means GET.
		mUsePost = (data != null);
		mUrl = url;
		mResponder = responder;
	}
	
	/**
	 * Getter for value of url.
	 */
	public String getUrl() {
		return mUrl;
	}
	
	/**
	 * Getter for post entity.
	 */
	public String getPostEntity() {
		return mPostEntity;
	}
	
	/**
	 * Returns the response handler being used for this request.
	 */
	public ResponseHandler<?> getResponseHandler() {
		return mResponder;
	}
	
	/**
	 * Wrapper for the http client's execute method. This method contains ware
	 * to retry requests when encountering any exception. The retry strategy
	 * uses a timed-exponential fallback. After {@link #MAX_RETRY_ATTEMPTS} is
	 * reached an {@link IOException} is thrown.
	 */
	public void execute(HttpClient client) throws IOException,
			ClientProtocolException, SocketException {
        try {
            mAttempts += 1;
            client.execute(getHttpUriRequest(), mResponder);
            mAttempts = 0;
        } catch (Exception ex) {
            if (mAttempts >= MAX_RETRY_ATTEMPTS) {
                // reset retries and give up
                mAttempts = 0;
                Log.e(TAG, "Giving up!", ex);
                throw new IOException("Unable to connect to network");
            } else {
                // Use exponential back off
                try {
                    // Delay is 500 * 2^(attempt - 1) ms. For example, after the third failed
                    // attempt it waits 2000 ms.
                    Thread.sleep(Math.round(RETRY_INTERVAL_MS
                            * Math.pow(2, mAttempts - 1)));
                } catch (InterruptedException ie) {
                    Log.e(TAG, "Inteerrupted during retry sleep", ex);
                    throw new IOException("Interrupted during retry sleep");
                }
                Log.w(TAG, "Network error, retrying...", ex);

                // call recurse
                execute(client);
            }
        }
	}
	
	/**
     * Helper method to return http request either as a get or post.
     */
    public HttpUriRequest getHttpUriRequest() {
        HttpUriRequest request = null;
        if (!TextUtils.isEmpty(mUrl)) {
            if (mUsePost) {
                try {
                    HttpPost post = new HttpPost(mUrl);
                    request = post;
                    post.setHeader("Content-Type", "application/text");
                    // The body is sent as UTF-8 under the content type set above.
                    post.setEntity(new StringEntity(mPostEntity, "UTF-8"));
                } catch (UnsupportedEncodingException uee) {
                    Log.e(TAG, "Unsupported encoding: " + uee.getMessage());
                    request = null;
                }
            } else {
                try {
                    // HttpGet throws IllegalArgumentException for a malformed URL, leaving request
                    // null.
                    request = new HttpGet(mUrl);
                } catch (IllegalArgumentException iae) {
                    Log.e(TAG, "IAE: " + iae.getMessage());
                }
            }
        }
        return request;
    }
	
}
