/*
 * Checks MisoOAuth1Client's HMAC-SHA1 signing against a published known answer. It also checks the
 * shape of the URLs signRequest builds with and without an access token.
 */
package org.tornerex.program.android.sync.miso.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MisoOAuth1ClientTest {

  /** The HMAC-SHA1 example of the OAuth 1.0 specification, appendix A.5. */
  @Test
  public void signatureOfThePublishedExample() {
    MisoOAuth1Client client = new MisoOAuth1Client("dpf43f3p2l4k3l03", "kd24iq12o263ja94", "http://printer.example.com/request_token_ready");
    // calculateSHA1 takes only the text, so its key has to come from the client's consumer secret
    // and this token secret.
    client.setAccessTokenSecret("pfsferu6ol9j7j98");

    assertEquals("tR3+Ty81lMeYAr/Fid0kMTYa/WM=", client.calculateSHA1("http://photos.example.net/photos?file=vacation.jpg&size=original"
        + "&oauth_consumer_key=dpf43f3p2l4k3l03&oauth_token=nnpp935s01sl7vtp&oauth_signature_method=HMAC-SHA1"
        + "&oauth_timestamp=1191242096&oauth_nonce=kllo9940pd9333jh&oauth_version=1.0"));
  }

  @Test
  public void signRequestWithAndWithoutAQuery() {
    MisoOAuth1Client client = new MisoOAuth1Client("key", "secret", "http://callback.example");

    // without an access token only the signature is added
    String url = client.signRequest("http://gomiso.com/oauth/request_token");
    // The signature is over the bare URL, and the equality shows that no nonce or timestamp is
    // added in this case.
    assertEquals("http://gomiso.com/oauth/request_token?oauth_signature=" + client.calculateSHA1("http://gomiso.com/oauth/request_token"), url);

    client.setAccessToken("token");
    client.setAccessTokenSecret("tokensecret");
    url = client.signRequest("https://gomiso.com/api/oauth/v1/checkins.json?user_id=7&count=1");
    // The appended signature is the last parameter, so lastIndexOf separates it from the signed
    // part.
    int signatureStart = url.lastIndexOf("&oauth_signature=");
    String unsigned = url.substring(0, signatureStart);
    String signature = url.substring(signatureStart + "&oauth_signature=".length());
    // The OAuth parameters follow the existing query and are joined with &. The nonce changes each
    // time, so only the start and end are compared.
    assertTrue(unsigned.startsWith("https://gomiso.com/api/oauth/v1/checkins.json?user_id=7&count=1&oauth_consumer_key=key&oauth_nonce="));
    assertTrue(unsigned.endsWith("&oauth_version=1.0&oauth_token=token"));
    // A raw '+' would read as a space in a query string, so the signature must arrive encoded.
    assertFalse(signature.contains("+"));
    // The signature covers the whole unsigned URL, including the original query and the token.
    assertEquals(client.calculateSHA1(unsigned), signature);
  }
}
