/*
 * Holds one OAuth 1.0a client's state. The consumer key, secret and callback are fixed by the
 * constructor. The request and access tokens and their secrets start empty and are changed through
 * setters as the flow advances. Building the service's URLs and trading tokens are left to a
 * subclass.
 */
package org.tornerex.program.android.sync.miso.security;

/**
 * An OAuth 1.0a client's consumer credentials, callback and tokens; the subclass knows the
 * service's URLs and how tokens are traded.
 */
public abstract class OAuth1Client {

	protected String consumerKey;

	protected String consumerSecret;

	protected String callbackUrl;

	/**
	 * Tokens start as the empty string, not null, and MisoAuthenticator.credentialsKnown treats an
	 * empty access token as not signed in.
	 */
	protected String requestToken = "";

	protected String requestTokenSecret = "";

	protected String accessToken = "";

	protected String accessTokenSecret = "";

	public OAuth1Client(String consumerKey, String consumerSecret,
			String callbackUrl) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.callbackUrl = callbackUrl;
	}

	public abstract String getAccessTokenUrl(String requestToken, String oauth_verifier);

	public abstract String getAuthorizationUrl();

	public abstract String retreiveAccessToken(String requestToken, String verifier);

	public String getAccessToken() {
		return accessToken;
	}

	public String getAccessTokenSecret() {
		return accessTokenSecret;
	}

	public String getConsumerSecret() {
		return consumerSecret;
	}

	public String getRequestToken() {
		return requestToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setAccessTokenSecret(String accessTokenSecret) {
		this.accessTokenSecret = accessTokenSecret;
	}

	public void setRequestToken(String requestToken) {
		this.requestToken = requestToken;
	}

	public void setRequestTokenSecret(String requestTokenSecret) {
		this.requestTokenSecret = requestTokenSecret;
	}

}
