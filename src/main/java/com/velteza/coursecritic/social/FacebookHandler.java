/*
 * Fetches recent posts from one Facebook account's feed and turns them into social_item rows. The
 * constructor builds the full Graph feed URL once. buildNetworkRequest returns a ContentRequest
 * whose callback parses the JSON response into the list that SocialHandler owns, which
 * storeSocialItems later writes to the database.
 */
package com.velteza.coursecritic.social;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import com.velteza.coursecritic.provider.GolfModel.SocialFeed;
import com.velteza.coursecritic.util.ContentRequest;
import com.velteza.coursecritic.util.HttpRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHandler extends SocialHandler {
	// URLs/Params used in Facebook operations
	public static final String URL_FACEBOOK_SEARCH = System.getProperty("facebook.graph", "https://graph.facebook.com/");
	public static final String PATH_FEED = "feed";
	public static final String PARAM_ACCESS_TOKEN = "access_token";
	public static final String PARAM_LIMIT = "limit";

	// Other strings & constants
	public static final String FACEBOOK_DATE = "yyyy-MM-dd'T'HH:mm:ssZZZ";
	public static final int FEED_LIMIT = 10;
	
	protected String mUrl;

	/**
	 * For account name "foo", the URL is the base followed by foo/feed. It carries an app access
	 * token made of appId and appSecret joined by "|", plus limit=10, with parameters encoded by
	 * Uri.
	 */
	public FacebookHandler(String accountName, String appId, String appSecret) {
		super(accountName);
		
		// Construct the URL for subsequent feed-grab
        mUrl = Uri.parse(URL_FACEBOOK_SEARCH).buildUpon()
        		.appendPath(accountName)
        		.appendPath(PATH_FEED)
        		.appendQueryParameter(PARAM_ACCESS_TOKEN, appId + "|" + appSecret)
        		.appendQueryParameter(PARAM_LIMIT, Integer.toString(FEED_LIMIT))
        		.build().toString();
	}

	@Override
	protected HttpRequest buildNetworkRequest(final List<ContentValues> socialItems,
			final String accountName) {
		return new ContentRequest(mUrl,
			new ContentRequest.OnContentReadyListener() {

				@Override
				public void onContentReady(String content) {
					try {
						// Cleared first, so each response replaces the previous rows instead of
						// adding to them.
						socialItems.clear();
						
						JSONObject results = new JSONObject(content);
						JSONArray jsa = results.getJSONArray("data");
						
			            for (int i = 0; i < jsa.length(); i++) {
			            		ContentValues v = new ContentValues();
			            		JSONObject o = jsa.getJSONObject(i);

			                v.put("acct_name", accountName);
		                	v.put("feed_type", SocialFeed.TYPE_FACEBOOK);
			                // A post without "from" or "id" throws JSONException, which ends the
			                // loop. Rows added before it stay in the list.
			                v.put("from_user", o.getJSONObject("from").getString("name"));
			                // optString yields an empty string when picture, message or
			                // description is absent.
			                v.put("image_url", o.optString("picture"));
			                v.put("body_text", o.optString("message"));
			                v.put("desc", o.optString("description"));
		                	v.put("id", o.getString("id"));

			                // Convert ISO-8601 timestamp into DB-appropriate value
			                try {
		                		// ZZZ matches a numeric zone offset such as +0000.
		                		SimpleDateFormat sdf = new SimpleDateFormat(FACEBOOK_DATE);
			                	Date d = sdf.parse(o.getString("created_time"));
			                	// Stored as epoch milliseconds; if parsing fails, the row has no
			                	// date column.
			                	v.put("date", d.getTime());
			                } catch (ParseException pe) {
			                	// No date; no problem
			                }

			                socialItems.add(v);
			            }
			            
					} catch (JSONException je) {
						Log.e("CourseCritic", "Facebook JSON Error: " + je.getMessage());
					}
				}
			});
	}
}
