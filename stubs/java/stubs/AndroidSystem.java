/*
 * Does the Android system's part for the example and the tests, under Robolectric: asks the
 * app's account authenticator for its sign-in screen, opens it and follows the authorization
 * page's redirect as its browser would, and binds SyncService and runs a sync through its binder
 * as the sync manager would.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.tornerex.program.android.sync.miso.GlobalConstants;
import org.tornerex.program.android.sync.miso.R;
import org.tornerex.program.android.sync.miso.authenticator.AuthenticationService;
import org.tornerex.program.android.sync.miso.authenticator.AuthenticatorActivity;
import org.tornerex.program.android.sync.miso.sync.SyncService;

public class AndroidSystem {

    /**
     * Signs in as the user would and returns the sign-in screen once it has ended.
     */
    public static AuthenticatorActivity signIn() throws Exception {
        // the account manager asks the app's authenticator for its sign-in screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.setupService(AuthenticationService.class)
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        Bundle[] result = new Bundle[1];
        // Passes an empty options bundle, where Android's account manager adds the caller's uid,
        // pid and package name to it.
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle bundle) {
                result[0] = bundle;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        }, GlobalConstants.ACCOUNT_TYPE, GlobalConstants.AUTHTOKEN_TYPE, null, new Bundle());
        Intent signIn = result[0].getParcelable(AccountManager.KEY_INTENT);
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class, signIn).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null || activity.isFinishing());
        if (!activity.isFinishing()) {
            // the authorization page sends the browser straight on to the callback
            HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
            page.setInstanceFollowRedirects(false);
            String redirect = page.getHeaderField("Location");
            page.disconnect();
            // Calls only the String overload, while a WebView on API 24 and up calls the
            // WebResourceRequest one, which by default hands on to this.
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
            waitFor(activity::isFinishing);
        }
        return activity;
    }

    /** Runs a sync and returns its result. */
    public static SyncResult sync(Account account) throws Exception {
        SyncService service = Robolectric.setupService(SyncService.class);
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        CountDownLatch finished = new CountDownLatch(1);
        SyncResult[] result = new SyncResult[1];
        // only the system may start a sync
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                finished.countDown();
            }
        }, ContactsContract.AUTHORITY, account, new Bundle());
        if (!finished.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("the sync did not finish");
        }
        return result[0];
    }

    /** Runs the main thread's messages until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 3000) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
