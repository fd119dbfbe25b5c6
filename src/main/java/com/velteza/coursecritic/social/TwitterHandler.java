/*
 * Builds a Twitter search request for the latest tweets from one account and turns the JSON
 * response into ContentValues rows for the social feed. The constructor fixes the query URL once.
 * buildNetworkRequest returns a ContentRequest whose callback refills the caller's list each time
 * content arrives.
 */
package com.velteza.coursecritic.social;

import android.content.ContentValues;
import android.util.Log;

import com.velteza.coursecritic.provider.GolfModel.SocialFeed;
import com.velteza.coursecritic.util.ContentRequest;
import com.velteza.coursecritic.util.HttpRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterHandler extends SocialHandler {

    public static final String ACCT_PREFIX = "q=from:";
    public static final int FEED_LIMIT = 10;
    public static final String LIMIT = "rpp=" + FEED_LIMIT;
    /**
     * The base search URL can be replaced through the twitter.search system property; it ends in
     * "?" so query parameters append directly.
     */
    public static final String URL_TWITTER_SEARCH = System.getProperty("twitter.search", "http://search.twitter.com/search.json?");
    public static final String TWITTER_DATE = "EEE, dd MMM yyyy HH:mm:ss ZZZ";

    protected String mUrl;

    public TwitterHandler(String account) {
        super(account);

        mUrl = URL_TWITTER_SEARCH + ACCT_PREFIX;
        if (account.charAt(0) == '@')
            account = account.substring(1);
        mUrl += account;
        mUrl += "&" + LIMIT;

    }

    @Override
    public HttpRequest buildNetworkRequest(final List<ContentValues> socialItems, final String account) {
        return new ContentRequest(mUrl, new ContentRequest.OnContentReadyListener() {
            public void onContentReady(String content) {
                JSONArray items;
                ContentValues values;
                JSONObject object;

                try {
                    // The list is cleared before parsing, so after a JSON error it holds only the
                    // items read before the failure.
                    socialItems.clear();
                    JSONObject result = new JSONObject(content);
                    items = result.getJSONArray("results");
                    for(int i = 0; i < items.length(); i++) {
                        values = new ContentValues();
                        object = items.getJSONObject(i);
                        values.put("acct_name", account);
                        values.put("feed_type", SocialFeed.TYPE_TWITTER);
                        values.put("from_user", object.getString("from_user"));
                        values.put("image_url", object.getString("profile_image_url"));
                        values.put("body_text", object.getString("text"));
                        values.put("id", object.getString("id_str"));
                        // parse the date; items with an unparseable date are kept without one
                        try {
                            // Locale.US keeps English day and month names parseable whatever the
                            // device locale; a failed parse leaves the row without a date key.
                            SimpleDateFormat df  = new SimpleDateFormat(TWITTER_DATE, Locale.US);
                            Date dt  = df.parse(object.getString("created_at"));
                            // the value is stored in MS
                            values.put("date", dt.getTime());
                        }
                        catch (ParseException e) { }
                        socialItems.add(values);
                    }
                }
                catch (JSONException e) {
                    Log.e("CourseCritic", "Twitter JSON Error: " + e.getMessage());
                }
            }
        });
    }
}
