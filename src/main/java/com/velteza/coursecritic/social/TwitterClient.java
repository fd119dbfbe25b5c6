/*
 * Posts, replies and retweets to Twitter through JTwitter and manages the OAuth login those calls
 * need. A session exists only while mTwitter is non-null. It is rebuilt from two access tokens
 * kept in the private "twitter-session" preferences, either at construction or again when
 * authenticate runs. When no valid session exists, authenticate launches the nested OAuthActivity.
 * That activity loads the provider's authorization page in a WebView, catches the callback URL,
 * exchanges its verifier for tokens and writes them to the same preferences, so a later
 * authenticate can restore them. Network work runs in AsyncTasks, and results reach listeners on
 * the UI thread.
 */
package com.velteza.coursecritic.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velteza.coursecritic.R;

import winterwell.jtwitter.OAuthSignpostClient;
import winterwell.jtwitter.Status;
import winterwell.jtwitter.Twitter;

public class TwitterClient extends SocialClient {

    public static final String TWITTER = "Twitter";
    /**
     * Name of the preferences file shared by restoreSession, clearSession and OAuthActivity; all
     * three must use the same name for saved tokens to be found.
     */
    private static final String KEY = "twitter-session";
    /**
     * Preference keys for the two strings returned by getAccessToken, stored as index 0 and 1 and
     * passed in that order as the token arguments of OAuthSignpostClient in restoreSession.
     */
    private static final String TOKEN_1 = "access_token_1";
    private static final String TOKEN_2 = "access_token_2";

    /**
     * Both are set together by restoreSession; mTwitter is the session flag every action checks
     * before doing work, and logout clears only mTwitter.
     */
    private OAuthSignpostClient mOAuthClient;
    private Twitter mTwitter;

    private String mConsumerKey;
    private String mConsumerSecret;
    /**
     * Receives the OAuth result in onActivityResult, because authenticate starts OAuthActivity
     * through this activity rather than through its context argument.
     */
    private Activity mActivity;
    /**
     * Forwarded to OAuthActivity, which builds its callback URL from it and treats any page URL
     * starting with it as the callback.
     */
    private String mOAuthScheme;

    public interface OnAuthCheckListener {
        public void onCheckComplete(boolean isAuthenticated);
    }

    /**
     * Reads stored tokens immediately, so a client created after an earlier login works without
     * calling authenticate; with no stored tokens mTwitter stays null and every action reports
     * false.
     */
    public TwitterClient(Activity activity, String scheme, String consumerKey, String consumerSecret) {
        mActivity = activity;
        mOAuthScheme = scheme;
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;

        // attempt to restore a previous session, if there is one
        restoreSession(activity);
    }

    /**
     * With no session the listener is told false at once on the calling thread and nothing is
     * posted; otherwise the post runs in the background and the listener hears the outcome on the
     * UI thread.
     */
    public void updateStatus(final String status, final OnActionResultListener listener) {
        if (mTwitter == null) {
            if (listener != null)
                listener.onActionResult(false);
        }
        else {
            new AsyncTask<Void, Void, Boolean>() {
                protected Boolean doInBackground(Void... args) {
                    String newStatus;
                    // Keeps only the first 160 characters: a 200-character status is posted as
                    // characters 0 to 159.
                    if (status.length() > 160)
                        newStatus = status.substring(0, 160);
                    else
                        newStatus = status;

                    try {
                        // Any exception from the library, network or service ends in false; the
                        // cause is only logged.
                        mTwitter.updateStatus(newStatus);
                        return true;
                    }
                    catch(Exception e) {
                        Log.w(TWITTER, "Reply error", e);
                        return false;
                    }
                }

                protected void onPostExecute(Boolean result) {
                    if (listener != null)
                        listener.onActionResult(result);
                }
            }.execute();
        }
    }

    /**
     * Posts status as a reply to reply_id and makes sure the text mentions from_user; like
     * updateStatus, it fails immediately when there is no session.
     */
    public void reply(final String status, final String from_user, final Number reply_id, final OnActionResultListener listener) {
        if (mTwitter == null) {
            if (listener != null)
                listener.onActionResult(false);
        }
        else {
            new AsyncTask<Void, Void, Boolean>() {
                protected Boolean doInBackground(Void... args) {
                    String shortName = from_user;
                    // Normalizes the user name to an @-mention, so "golfer" and "@golfer" both
                    // give "@golfer".
                    if (!shortName.startsWith("@"))
                        shortName = "@"  + shortName;

                    String newStatus = status;
                    // Prepends the mention only when the text lacks it: "Nice round" to golfer
                    // becomes "@golfer Nice round", while "Thanks @golfer" is left as is.
                    if (!newStatus.contains(shortName))
                        newStatus = shortName + " " + newStatus;

                    // Truncation happens after the prefix is added, so the mention and its space
                    // count toward the 160 characters and the end of the message is what gets cut.
                    if (newStatus.length() > 160)
                        newStatus = newStatus.substring(0, 160);

                    try {
                        mTwitter.updateStatus(newStatus, reply_id);
                        return true;
                    }
                    catch(Exception e) {
                        Log.w(TWITTER, "Reply error", e);
                        return false;
                    }
                }

                protected void onPostExecute(Boolean result) {
                    if (listener != null)
                        listener.onActionResult(result);
                }
            }.execute();
        }
    }

    /**
     * The library retweets a Status object, so the tweet is first fetched by id and then
     * retweeted; a failure in either call yields false.
     */
    public void retweet(final Number tweet_id, final OnActionResultListener listener) {
        if (mTwitter == null) {
            if (listener != null)
                listener.onActionResult(false);
        }
        else {
            new AsyncTask<Void, Void, Boolean>() {
                protected Boolean doInBackground(Void... args) {
                    try {
                        winterwell.jtwitter.Status tweet = mTwitter.getStatus(tweet_id);
                        mTwitter.retweet(tweet);
                        return true;
                    }
                    catch(Exception e) {
                        Log.w(TWITTER, "Retweet error", e);
                        return false;
                    }
                }

                protected void onPostExecute(Boolean result) {
                    if (listener != null)
                        listener.onActionResult(result);
                }
            }.execute();
        }
    }

    /**
     * Restores and validates the session off the UI thread. When valid, the listener is called
     * with true. Otherwise OAuthActivity is started and the listener is not called here, since the
     * outcome arrives later as an activity result under activityCode.
     */
    @Override
    public void authenticate(final Context context, final int activityCode, final OnAuthenticatedListener listener) {

        // check authentication on background thread because it might
        //   require some disk I/O, which is bad on the UI thread
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... args) {
                // attempt (again) to restore a previous session, if there is one
                restoreSession(context);
                return isAuthenticated();
            }

            protected void onPostExecute(Boolean result) {
                if (!result) {
                    // need to get credentials
                    Intent loginIntent = new Intent(context, OAuthActivity.class);
                    // Extra names match OAuthActivity's EXTRA_KEY, EXTRA_SECRET and EXTRA_SCHEME
                    // constants, which it reads in onCreate.
                    loginIntent.putExtra("key", mConsumerKey);
                    loginIntent.putExtra("secret", mConsumerSecret);
                    loginIntent.putExtra("scheme", mOAuthScheme);
                    mActivity.startActivityForResult(loginIntent, activityCode);
                }
                else {
                    // already authenticated; call listener
                    if (listener != null)
                        listener.onAuthenticated(TwitterClient.this, true);
                }
            }
        }.execute();
    }

    /**
     * Only validates the in-memory session; unlike authenticate it does not reload saved tokens,
     * so it reports false after OAuthActivity has stored new ones until authenticate runs again.
     */
    public void checkAuthentication(final OnAuthCheckListener listener) {

        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... args) {
                return isAuthenticated();
            }

            protected void onPostExecute(Boolean result) {
                if (listener != null)
                    listener.onCheckComplete(result);
            }
        }.execute();

    }

    @Override
    public String getName() { return TWITTER; }

    @Override
    public boolean isAuthenticated() {
        try {
            return (mTwitter != null && mTwitter.isValidLogin());
        }
        catch (NullPointerException e) {
            // treated as recoverable; the session is considered not authenticated
            Log.e(TWITTER, "Recoverable error during auth check", e);
            Log.i(TWITTER, "Ignoring NPE from JTwitter");
            return false;
        }
        catch (Exception e) {
            Log.e(TWITTER, "Error during auth check", e);
            return false;
        }
        catch (NoSuchMethodError e) {
            // NoSuchMethodError is an Error, not an Exception, so the clause above does not catch
            // it and it needs its own.
            Log.e(TWITTER, "No such method error during auth check", e);
            return false;
        }
    }

    /**
     * Deletes the stored tokens and drops the in-memory session, then reports success
     * synchronously; nothing is sent to the service.
     */
    @Override
    public void logout(final Context context, final OnLogoutListener listener) {
        clearSession(context);
        mTwitter = null;
        if (listener != null)
            listener.onLogout(TwitterClient.this, true);
    }

    /**
     * Builds a session only when both tokens are non-empty; a partial or missing pair leaves the
     * fields as they were. Called from the constructor on the caller's thread and from
     * authenticate on a background thread.
     */
    private void restoreSession(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);

        String token1 = prefs.getString(TOKEN_1, null);
        String token2 = prefs.getString(TOKEN_2, null);

        if (!TextUtils.isEmpty(token1) && !TextUtils.isEmpty(token2)) {
            mOAuthClient = new OAuthSignpostClient(mConsumerKey, mConsumerSecret, token1, token2);
            mTwitter = new Twitter(null, mOAuthClient);
        }
    }

    private void clearSession(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        // Clears every key in the file, not only the two token keys; commit writes synchronously.
        editor.clear().commit();
    }

    /**
     * Web-based OAuth flow. onCreate fetches an authorization URL in the background and shows it
     * in a WebView. The provider then redirects to the callback URL, which is resent as a VIEW
     * intent and arrives in onNewIntent, where the verifier is exchanged for access tokens.
     * mOAuthClient links the two steps, so onNewIntent relies on the client created in onCreate.
     */
    public static class OAuthActivity extends Activity {

        // the URL host portion of the callback URL (scheme passed as extra)
        public static final String CALLBACK_HOST = "oauth";

        // paramaters for launching this activity instance
        public static final String EXTRA_KEY = "key";
        public static final String EXTRA_SECRET = "secret";
        public static final String EXTRA_SCHEME = "scheme";

        // return parameters from this activity
        public static final String EXTRA_TOKEN_1 = "token1";
        public static final String EXTRA_TOKEN_2 = "token2";

        // parameters from the web auth callback
        public static final String PARAM_OAUTH_VERIFIER = "oauth_verifier";
        public static final String PARAM_OAUTH_TOKEN = "oauth_token";

        // result codes sent back to the caller
        public static final int RESULT_SUCCESS = 1;
        public static final int RESULT_FAILURE = 2;

        /**
         * Created in onCreate with the callback URL and reused in onNewIntent, which needs this
         * same client instance to exchange the verifier.
         */
        protected OAuthSignpostClient mOAuthClient;
        protected WebView mWebView;

        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

            // read consumer credentials and callback scheme from the launching intent
            Intent in = getIntent();
            final String key = in.getStringExtra(EXTRA_KEY);
            final String secret = in.getStringExtra(EXTRA_SECRET);
            final String scheme = in.getStringExtra(EXTRA_SCHEME);
            final String callbackUrl = scheme + "://"  + CALLBACK_HOST + "?";

            // build contents of activity
            mWebView = new WebView(this);
            setContentView(mWebView);
            WebSettings settings = mWebView.getSettings();
            settings.setSavePassword(false);
            settings.setJavaScriptEnabled(true);
            mWebView.setWebViewClient(new WebViewClient() {

                // Every navigation is taken over. A URL starting with the scheme is the callback
                // and leaves the WebView as a VIEW intent, and anything else is loaded in this
                // same WebView. Returning true stops the WebView from loading the URL by itself.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // hand the callback URL back via a VIEW intent
                    if (url.startsWith(scheme)) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    else {
                        view.loadUrl(url);
                    }

                    return true;
                }

                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    setProgressBarIndeterminateVisibility(true);
                }

                public void onPageFinished(WebView view, String url) {
                    setProgressBarIndeterminateVisibility(false);
                }
            });

            // do remaining work on background thread
            new AsyncTask<Void, Void, String>() {

                private ProgressDialog mProgress;

                protected void onPreExecute() {
                    super.onPreExecute();
                    mProgress = ProgressDialog.show(OAuthActivity.this, null,
                            getString(R.string.social_auth_progress),
                            true, // indeterminate progress
                            true, // cancelable
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    // Cancelling the dialog cancels the task, which leads to
                                    // onCancelled and a failure result.
                                    cancel(true);
                                }
                            });

                }

                // Runs instead of onPostExecute after a cancel, so the activity ends with
                // RESULT_FAILURE and no extras.
                protected void onCancelled() {
                    super.onCancelled();
                    setResult(RESULT_FAILURE);
                    finish();
                }

                protected String doInBackground(Void... params) {
                    // request the authorization URL
                    try {
                        // Done off the UI thread because obtaining the authorization URL contacts
                        // the provider.
                        mOAuthClient = new OAuthSignpostClient(key, secret, callbackUrl);
                        return mOAuthClient.authorizeUrl().toString();
                    }
                    catch(Exception e) {
                        Log.e(TWITTER, "Error during auth while creating OAuthActivity", e);
                        return null;
                    }
                }

                // A null or empty URL means the request failed, and the activity ends with
                // RESULT_FAILURE.
                protected void onPostExecute(String url) {
                    mProgress.dismiss();
                    if (!TextUtils.isEmpty(url))
                        mWebView.loadUrl(url);
                    else {
                        setResult(RESULT_FAILURE);
                        finish();
                    }
                }
            }.execute();
        }


        /**
         * Receives the callback URL intent delivered to this existing instance; a missing or empty
         * oauth_verifier ends with RESULT_FAILURE without contacting the provider.
         */
        public void onNewIntent(Intent intent) {
            final Intent result = new Intent();

            // parse out callback values
            final String verifier = intent.getData().getQueryParameter(PARAM_OAUTH_VERIFIER);

            // exchange verifier for access tokens
            if (TextUtils.isEmpty(verifier)) {
                setResult(RESULT_FAILURE);
                finish();
            }
            // do remaining work on background thread
            else {
                new AsyncTask<Void, Void, String[]>() {

                    private ProgressDialog mProgress;

                    protected void onPreExecute() {
                        super.onPreExecute();
                        mProgress = ProgressDialog.show(OAuthActivity.this, null,
                                getString(R.string.social_auth_progress),
                                true, // indeterminate progress
                                true, // cancelable
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        cancel(true);
                                    }
                                });

                    }

                    // Sets the verifier on the client from onCreate and exchanges it; the returned
                    // pair is what restoreSession later reads as TOKEN_1 and TOKEN_2.
                    protected String[] doInBackground(Void... params) {
                        try {
                            // get auth token using verifier
                            mOAuthClient.setAuthorizationCode(verifier);
                            return mOAuthClient.getAccessToken();
                        }
                        catch (Exception e) {
                            Log.e(TWITTER, "Error on return from OAuth", e);
                            return null;
                        }
                    }

                    protected void onCancelled() {
                        super.onCancelled();
                        setResult(RESULT_FAILURE);
                        finish();
                    }

                    // On success the tokens go both to the shared preferences, where
                    // TwitterClient.authenticate restores them, and into the result intent. Either
                    // way the activity finishes and control returns to the caller's activity
                    // result.
                    protected void onPostExecute(String[] tokens) {
                        mProgress.dismiss();
                        if (tokens != null) {
                            // save tokens
                            SharedPreferences prefs = getSharedPreferences(KEY, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(TOKEN_1, tokens[0]);
                            editor.putString(TOKEN_2, tokens[1]);
                            editor.commit();
                            result.putExtra(EXTRA_TOKEN_1, tokens[0]);
                            result.putExtra(EXTRA_TOKEN_2, tokens[1]);
                            setResult(RESULT_SUCCESS, result);
                        }
                        else
                            setResult(RESULT_FAILURE, result);
                        finish();
                    }
                }.execute();
            }
        }
    }
}
