/*
 * Builds HMAC-SHA1-signed OAuth 1.0 URLs for the gomiso.com token endpoints and fetches tokens
 * from them over HTTP GET. The flow is retreiveRequestToken, then getAuthorizationUrl, then
 * retreiveAccessToken with the verifier. Each retrieval stores its token and secret through the
 * superclass setters. signRequest appends a signature from calculateSHA1, whose key joins the
 * consumer secret and the stored access-token secret, so whichever secret is stored at signing
 * time decides the key.
 */
package org.tornerex.program.android.sync.miso.security;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.common.net.PercentEscaper;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class MisoOAuth1Client extends OAuth1Client {

	/**
	 * Created on the first calculateSHA1 call and reused after that; percentEncode relies on it
	 * already existing.
	 */
	PercentEscaper percentEscaper = null;

	/**
	 * Constructor
	 * 
	 * @param consumerKey
	 * @param consumerSecret
	 * @param callbackUrl
	 */
	public MisoOAuth1Client(String consumerKey, String consumerSecret,
			String callbackUrl) {
		// The superclass keeps consumerKey, consumerSecret and callbackUrl, which the URL builders
		// below read directly.
		super(consumerKey, consumerSecret, callbackUrl);
	}

	public String getRequestTokenUrl() {

		// The callback is a value inside the query string, so its reserved characters are escaped
		// before it is appended.
		String callbackUrlEncoded = URLEncoder.encode(callbackUrl);

		// OAuth timestamps are in seconds, hence the division of milliseconds by 1000; the nonce
		// is "requesttoken" followed by that seconds value.
		String timestamp = Long.toString(System.currentTimeMillis() / 1000);
		String nonce = "requesttoken" + timestamp;

		String url = "http://gomiso.com/oauth/request_token?oauth_consumer_key="
				+ consumerKey
				+ "&oauth_nonce="
				+ nonce
				+ "&oauth_signature_method=HMAC-SHA1"
				+ "&oauth_timestamp="
				+ timestamp
				+ "&oauth_version=1.0"
				+ "&oauth_callback="
				+ callbackUrlEncoded;

		// Add the signature etc.
		url = signRequest(url);

		return url;

	}

	/**
	 * Adds oauth_consumer_key, oauth_nonce,
	 * oauth_signature_method, oauth_timestamp and oauth_version
	 * 
	 * @param url
	 * @return
	 */
	public String addExtraOAuthParams(String url) {

		// Calculate the timestamp and nonce
		String timestamp = Long.toString(System.currentTimeMillis() / 1000);
		String nonce = "request" + timestamp;

		// Add the remaining params
		String extraParams = "oauth_consumer_key=" + consumerKey
				+ "&oauth_nonce=" + nonce
				+ "&oauth_signature_method=HMAC-SHA1" + "&oauth_timestamp="
				+ timestamp + "&oauth_version=1.0";

		if (url.indexOf('?') > 0) {
			url = url + "&" + extraParams;
		}
		else {
			url = url + "?" + extraParams;
		}

		return url;
	}

	@Override
	public String getAccessTokenUrl(String requestToken, String oauth_verifier) {

		String timestamp = Long.toString(System.currentTimeMillis() / 1000);
		String nonce = "accesstokenrequest";

		String url = "http://gomiso.com/oauth/access_token?oauth_consumer_key=" + consumerKey
				+ "&oauth_nonce=" + nonce + "&oauth_signature_method=HMAC-SHA1"
				+ "&oauth_timestamp=" + timestamp + "&oauth_token=" + requestToken
				+ "&oauth_verifier=" + oauth_verifier + "&oauth_version=1.0";

		// Add the signature etc.; OAuth 1.0a signs it with the request token's secret.
		setAccessTokenSecret(requestTokenSecret);
		// calculateSHA1 takes its key from getAccessTokenSecret(), which is why the request-token
		// secret is stored there first. retreiveAccessToken later overwrites it with the real
		// access-token secret.
		url = signRequest(url);

		return url;

	}

	@Override
	public String getAuthorizationUrl() {
		String requestToken = getRequestToken();
		// A null or empty token, for example after a failed retreiveRequestToken, makes this
		// return null instead of a URL.
		if (requestToken != null && !requestToken.equals("")) {
			// success
			return "http://gomiso.com/oauth/authorize?oauth_token="
					+ requestToken + "&permission=read";
		}

		return null;
	}

	public String retreiveRequestToken() {
		String requestTokenUrl = getRequestTokenUrl();

		HttpResponse response = null;
		// Each call builds its own scheme registry, connection manager and client, and the manager
		// is shut down before the method returns.
		SchemeRegistry registry = new SchemeRegistry();

		registry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		HttpParams httpParameters = new BasicHttpParams();

		ClientConnectionManager cm = new ThreadSafeClientConnManager(
				httpParameters, registry);
		DefaultHttpClient httpClient = new DefaultHttpClient(cm, httpParameters);

		HttpGet tokenRequestGet = new HttpGet(requestTokenUrl);

		try {
			// If execution fails, response stays null, parsing is skipped, and the empty token
			// below is stored and returned.
			response = httpClient.execute(tokenRequestGet);
		}
		catch (ClientProtocolException cpe) {
			// This shouldn't occur.
		}
		catch (IOException ioe) {
			// This shouldn't occur.
		}

		String requestToken = "";
		String requestTokenSecret = "";
		String responseText;

		// If the response was successful
		if (response != null && response.getStatusLine().getStatusCode() == 200) {
			try {
				responseText = EntityUtils.toString(response.getEntity());

				// The body is form-encoded. For example,
				// "oauth_token=T&oauth_token_secret=S&oauth_callback_confirmed=true" yields token
				// T and secret S, and other keys are ignored.
				String[] parts = responseText.split("&");
				for (String part : parts) {
					String[] kv = part.split("=");
					if (kv[0].equals("oauth_token")) {
						requestToken = kv[1];
					}
					else if (kv[0].equals("oauth_token_secret")) {
						requestTokenSecret = kv[1];
					}
				}
			}
			catch (ParseException pe) {
				// This shouldn't occur.
			}
			catch (IOException ioe) {
				System.out.println(ioe);
				// This shouldn't occur.
			}
		}
		cm.shutdown();

		// These are stored even when empty, replacing any earlier request token and secret.
		setRequestToken(requestToken);
		setRequestTokenSecret(requestTokenSecret);
		return requestToken;
	}

	@Override
	public String retreiveAccessToken(String requestToken, String verifier) {
		String accessTokenUrl = getAccessTokenUrl(requestToken, verifier);

		HttpResponse response = null;
		SchemeRegistry registry = new SchemeRegistry();

		registry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		HttpParams httpParameters = new BasicHttpParams();

		ClientConnectionManager cm = new ThreadSafeClientConnManager(
				httpParameters, registry);
		DefaultHttpClient httpClient = new DefaultHttpClient(cm, httpParameters);

		HttpGet tokenRequestGet = new HttpGet(accessTokenUrl);

		try {
			response = httpClient.execute(tokenRequestGet);
		}
		catch (ClientProtocolException cpe) {
			// This shouldn't occur.
		}
		catch (IOException ioe) {
			// This shouldn't occur.
		}

		// These stay empty unless a 200 response carries the matching keys.
		String accessToken = "";
		String accessTokenSecret = "";
		String responseText;

		// If the response was successful
		if (response != null && response.getStatusLine().getStatusCode() == 200) {
			try {
				responseText = EntityUtils.toString(response.getEntity());

				String[] parts = responseText.split("&");
				for (String part : parts) {
					String[] kv = part.split("=");
					if (kv[0].equals("oauth_token")) {
						accessToken = kv[1];
					}
					else if (kv[0].equals("oauth_token_secret")) {
						accessTokenSecret = kv[1];
					}
				}
			}
			catch (ParseException pe) {
				// This shouldn't occur.
			}
			catch (IOException ioe) {
				System.out.println(ioe);
				// This shouldn't occur.
			}
		}
		cm.shutdown();

		// From here on, signRequest sees a non-empty access token: it adds the extra OAuth
		// parameters and oauth_token, and this secret keys the signature.
		setAccessToken(accessToken);
		setAccessTokenSecret(accessTokenSecret);
		return accessToken;
	}

	public String percentEncode(String input) {
		// Precondition: percentEscaper must exist, which calculateSHA1 ensures before its own
		// calls to this method.
		return percentEscaper.escape(input);
	}

	public String signRequest(String url) {

		String accessToken = getAccessToken();
		// Only when an access token is stored does the URL get the standard OAuth parameters and
		// oauth_token added.
		if (accessToken != null && !accessToken.equals("")) {
			url = addExtraOAuthParams(url);

			if (url.indexOf('?') > 0) {
				url = url + "&oauth_token=" + accessToken;
			}
			else {
				url = url + "?oauth_token=" + accessToken;
			}
		}

		// Calculate the signature
		String signature = calculateSHA1(url);
		// The signature is appended unencoded, and in a query string '+' reads as a space. So up
		// to 10 fresh nonces are tried to get a signature without '+'; after that, the last
		// signature is used as it is.
		int attempts = 0;
		while (signature.indexOf('+') >= 0 && attempts < 10) {
			// try again until the plus sign does not exist

			// replace the nonce with another random value temporarily
			int start = url.indexOf("oauth_nonce=") + 12;
			// start lies just past the 12 characters of "oauth_nonce=", and end is the following
			// '&', so only the nonce value is replaced.
			int end = url.indexOf("&", start);

			// This gives a decimal such as "retry1234.5678"; '.' is one of the escaper's unencoded
			// characters.
			String randomNonce = "retry" + (Math.random() * 10000);
			url = url.substring(0, start) + randomNonce + url.substring(end);

			signature = calculateSHA1(url);

			attempts++;
		}

		// Finally, add the signature to the request URL.
		if (url.indexOf('?') > 0) {
			// The signature parameter is added after signing, so it never enters its own base
			// string.
			url = url + "&oauth_signature=" + signature;
		}
		else {
			url = url + "?oauth_signature=" + signature;
		}

		return url;
	}

	public String calculateSHA1(String preSignedRequestTokenUrl) {
		if (percentEscaper == null) {
			percentEscaper = new PercentEscaper("-._", false);
		}

		String signature = "";
		try {
			// Normalise the request parameters into ascending order
			String url = preSignedRequestTokenUrl;
			String parameters = "";
			int start = preSignedRequestTokenUrl.indexOf('?');
			if (start > 0) {
				url = preSignedRequestTokenUrl.substring(0, start);
				parameters = preSignedRequestTokenUrl.substring(start + 1);
			}
			String[] parameterArray = parameters.split("&");
			// Whole "key=value" strings are sorted lexicographically, so "b=2&a=1" becomes
			// "a=1&b=2"; values are used as they appear in the URL.
			Arrays.sort(parameterArray);
			parameters = "";
			for (int i = 0; i < parameterArray.length; i++) {
				if (i != 0) {
					parameters = parameters + "&";
				}
				parameters = parameters + parameterArray[i];
			}

			// Construct the Signature Base String
			String signatureBase = "GET&" + percentEncode(url) + "&"
					+ percentEncode(parameters);

			// Calculate the signature
			// Calculate the constant key
			String signatureKey = getConsumerSecret() + "&" + getAccessTokenSecret();

			// Apply the HMAC-SHA1 algorithm to the Signature Base String using the constant key.
			byte[] keyBytes = signatureKey.getBytes("UTF-8");
			// The key is the consumer secret, then '&', then the access-token secret, with neither
			// part percent-encoded.
			SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);

			// The base string is "GET", the encoded base URL and the encoded sorted parameters,
			// joined by '&'; only the GET method is covered.
			byte[] rawHmac = mac.doFinal(signatureBase.getBytes("UTF-8"));

			Base64 encoder = new Base64();
			// Base64 of the 20-byte HMAC is 28 characters, ending in one '=' pad.
			signature = new String(encoder.encode(rawHmac)).trim();

		}
		catch (Throwable t) {
		}

		// This stays the empty string if any step above throws.
		return signature;
	}

}
