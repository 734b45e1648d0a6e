/*
 * Declares the account authenticator for the Miso account type and keeps one static
 * MisoOAuth1Client, which is shared by the sign-in screen and the request signing. Only addAccount
 * does work, handing back an Intent for AuthenticatorActivity; every other callback returns null.
 * The client's tokens are static state, so whatever sets them is seen by getOAuthClient,
 * credentialsKnown and signRequest across the process.
 */
package org.tornerex.program.android.sync.miso.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.tornerex.program.android.sync.miso.GlobalConstants;
import org.tornerex.program.android.sync.miso.security.MisoOAuth1Client;

/**
 * The account authenticator of the Miso account type. It also holds the app's one OAuth client,
 * which signs every request made to the Miso server.
 */
public class MisoAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Created once when the class loads, with the consumer credentials and callback. Its tokens
     * start as the empty strings set in OAuth1Client.
     */
    static MisoOAuth1Client oAuthClient = new MisoOAuth1Client(GlobalConstants.CONSUMER_KEY,
            GlobalConstants.CONSUMER_SECRET, GlobalConstants.CALLBACK_URL);

    Context context;

    public MisoAuthenticator(Context context) {
        super(context);

        this.context = context;
    }

    public static MisoOAuth1Client getOAuthClient() {
        return oAuthClient;
    }

    /**
     * True once an access token is known, from the sign-in or from the account.
     */
    public static boolean credentialsKnown() {
        String accessToken = oAuthClient.getAccessToken();
        // Both null and the empty string count as unknown. The client starts with an empty token,
        // and the sign-in screen sets it back to empty.
        return accessToken != null && !accessToken.equals("");
    }

    public static String signRequest(String url) {
        // The URL is signed with whichever access token the shared client holds at the moment of
        // the call.
        return oAuthClient.signRequest(url);
    }

    /**
     * Hands back the sign-in screen, which creates the account.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        Intent intent = new Intent(context, AuthenticatorActivity.class);
        // The response travels inside the Intent so the activity can report the new account back
        // to whoever asked for it.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        // No token is made on request; the access token is only set during sign-in.
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }
}
