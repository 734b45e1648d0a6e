/*
 * Runs the OAuth 1.0a sign-in on the shared client from MisoAuthenticator. A background thread
 * clears any earlier access token, asks for a request token and loads the authorization page in
 * the WebView. When the page redirects to the callback URL, the verifier in that URL is traded,
 * again off the main thread, for an access token. Both results come back to the UI thread through
 * runOnUiThread, where a missing URL or an empty token ends in failed() and a token ends in
 * createAccount. Both threads use the same static client, so the second thread reads the request
 * token from it rather than having it passed along.
 */
package org.tornerex.program.android.sync.miso.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.tornerex.program.android.sync.miso.GlobalConstants;
import org.tornerex.program.android.sync.miso.R;
import org.tornerex.program.android.sync.miso.security.MisoOAuth1Client;
import org.tornerex.program.android.sync.miso.sync.SyncIntervalWrapper;

/**
 * The sign-in screen: shows the Miso authorization page, catches its redirect to the callback URL
 * and creates the account from the access token.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.wswebview);

        webView = (WebView) findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the callback redirect is taken over. Returning true keeps the WebView from
                // loading that URL itself, and false lets every other page load normally.
                if (url.startsWith(GlobalConstants.CALLBACK_URL)) {
                    // Uri.getQueryParameter gives null when the redirect has no oauth_verifier,
                    // and that null is passed on as the verifier.
                    retrieveAccessToken(Uri.parse(url).getQueryParameter("oauth_verifier"));
                    return true;
                }
                return false;
            }
        });

        // the network is not to be used on the main thread
        new Thread() {
            @Override
            public void run() {
                // a new sign-in is signed with no access token of an earlier one
                MisoOAuth1Client client = MisoAuthenticator.getOAuthClient();
                client.setAccessToken("");
                client.setAccessTokenSecret("");
                client.retreiveRequestToken();
                final String authorizationUrl = client.getAuthorizationUrl();
                runOnUiThread(new Runnable() {
                    public void run() {
                        // A null authorization URL counts as a failed request-token step.
                        if (authorizationUrl == null) {
                            failed();
                        } else {
                            webView.loadUrl(authorizationUrl);
                        }
                    }
                });
            }
        }.start();
    }

    void retrieveAccessToken(final String verifier) {
        new Thread() {
            @Override
            public void run() {
                final MisoOAuth1Client client = MisoAuthenticator.getOAuthClient();
                // The request token is read from the shared client, so this relies on the client
                // still holding the token of this sign-in.
                final String accessToken = client.retreiveAccessToken(client.getRequestToken(), verifier);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The result must not be null, since equals is called on it; an empty
                        // string means the trade failed.
                        if (accessToken.equals("")) {
                            failed();
                        } else {
                            // The secret is read from the client after the trade, alongside the
                            // returned token.
                            createAccount(accessToken, client.getAccessTokenSecret());
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Keeps the access token as the account's auth token and its secret as the password, and
     * turns on the account's periodic contacts sync.
     */
    void createAccount(String accessToken, String accessTokenSecret) {
        Account account = new Account(GlobalConstants.ACCOUNT_NAME, GlobalConstants.ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(this);
        accountManager.addAccountExplicitly(account, accessTokenSecret, null);
        accountManager.setAuthToken(account, GlobalConstants.AUTHTOKEN_TYPE, accessToken);

        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        // The interval comes from DEFAULT_SYNC_INTERVAL, and SignInTest expects a period of 3600
        // seconds.
        SyncIntervalWrapper.addPeriodicSync(getContentResolver(), account, ContactsContract.AUTHORITY, null, GlobalConstants.DEFAULT_SYNC_INTERVAL);

        // The bundle goes to the account manager's response through setAccountAuthenticatorResult
        // and to the caller through setResult. finish() then delivers both.
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, accessToken);
        setAccountAuthenticatorResult(result);
        setResult(RESULT_OK, new Intent().putExtras(result));
        finish();
    }

    void failed() {
        // No account has been created at this point; the screen closes after showing the
        // connection-failure message.
        Toast.makeText(this, R.string.error_connection_failure, Toast.LENGTH_LONG).show();
        finish();
    }
}
