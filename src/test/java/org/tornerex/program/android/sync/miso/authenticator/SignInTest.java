/*
 * Drives the sign-in screen through AndroidSystem.signIn against the MisoService rule and checks
 * both outcomes. With the service answering, there is one account with the expected token and
 * secret, automatic and hourly periodic contacts sync, and a RESULT_OK result. With the service
 * stopped, the screen is finishing, there is no account and the connection-failure toast has been
 * shown.
 */
package org.tornerex.program.android.sync.miso.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.provider.ContactsContract;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.tornerex.program.android.sync.miso.GlobalConstants;
import org.tornerex.program.android.sync.miso.R;

import stubs.AndroidSystem;
import stubs.MisoService;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @ClassRule
    public static MisoService miso = new MisoService();

    @Test
    public void signInCreatesTheAccountAndItsPeriodicSync() throws Exception {
        AuthenticatorActivity activity = AndroidSystem.signIn();

        AccountManager accountManager = AccountManager.get(activity);
        Account[] accounts = accountManager.getAccountsByType(GlobalConstants.ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        assertEquals(GlobalConstants.ACCOUNT_NAME, accounts[0].name);
        // The token is the auth token and the secret is the password, matching what createAccount
        // stores.
        assertEquals("access-token-of-sam", accountManager.peekAuthToken(accounts[0], GlobalConstants.AUTHTOKEN_TYPE));
        assertEquals("secret-of-sam", accountManager.getPassword(accounts[0]));
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], ContactsContract.AUTHORITY));
        // Periodic sync periods are in seconds, so 3600 is one hour.
        assertEquals(3600L, ContentResolver.getPeriodicSyncs(accounts[0], ContactsContract.AUTHORITY).get(0).period);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void withTheServiceDownNoAccountIsCreated() throws Exception {
        // after() and before() are called by hand here, and the finally block restores the service
        // for the class's other test even if an assertion fails.
        miso.after();
        try {
            AuthenticatorActivity activity = AndroidSystem.signIn();

            // failed() calls finish, which is what isFinishing reports.
            assertTrue(activity.isFinishing());
            assertEquals(0, AccountManager.get(activity).getAccountsByType(GlobalConstants.ACCOUNT_TYPE).length);
            assertEquals(activity.getString(R.string.error_connection_failure), ShadowToast.getTextOfLatestToast());
        } finally {
            miso.before();
        }
    }
}
