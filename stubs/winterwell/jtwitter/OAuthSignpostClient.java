// Stand-in for JTwitter's OAuth client, which is not served here: only what the app calls.
// The authorize URL leads straight to the callback with a request token and verifier, as if
// the user had allowed access; the verifier is then exchanged for two access tokens.
package winterwell.jtwitter;

import java.net.URI;
import java.util.UUID;

public class OAuthSignpostClient {
	private String mConsumerKey;
	private String mCallbackUrl;
	private String mRequestToken;
	private String mVerifier;
	private String mAuthorizationCode;
	private String mAccessToken;
	private String mAccessTokenSecret;

	/** A client that still has to be authorized; callbackUrl ends with "?". */
	public OAuthSignpostClient(String consumerKey, String consumerSecret, String callbackUrl) {
		// consumerSecret is ignored here, where the real client signs every request with it.
		mConsumerKey = consumerKey;
		mCallbackUrl = callbackUrl;
	}

	/** A client holding the access tokens of an earlier login. */
	public OAuthSignpostClient(String consumerKey, String consumerSecret, String accessToken,
			String accessTokenSecret) {
		mConsumerKey = consumerKey;
		mAccessToken = accessToken;
		mAccessTokenSecret = accessTokenSecret;
	}

	public URI authorizeUrl() {
		mRequestToken = "request-" + UUID.randomUUID();
		mVerifier = "verifier-" + UUID.randomUUID();
		return URI.create(mCallbackUrl + "oauth_token=" + mRequestToken + "&oauth_verifier="
				+ mVerifier);
	}

	public void setAuthorizationCode(String verifier) {
		mAuthorizationCode = verifier;
	}

	/** The two access tokens, only for the verifier issued by authorizeUrl(). */
	public String[] getAccessToken() {
		if (mVerifier == null || !mVerifier.equals(mAuthorizationCode))
			throw new IllegalStateException("Verifier does not match the request token");
		// The tokens are made up here; the real client fetches them from Twitter with the request
		// token and verifier.
		mAccessToken = "access-" + mConsumerKey + "-" + UUID.randomUUID();
		mAccessTokenSecret = "secret-" + UUID.randomUUID();
		return new String[] { mAccessToken, mAccessTokenSecret };
	}

	boolean hasAccessTokens() {
		return mAccessToken != null && mAccessTokenSecret != null;
	}
}
