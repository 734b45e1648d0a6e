package org.tornerex.program.android.sync.miso.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the authenticator of the Miso account type.
 */
public class AuthenticationService extends Service {
    MisoAuthenticator authenticator;

    @Override
    public void onCreate() {
        // Built once per service; every bind hands out this same authenticator's binder.
        authenticator = new MisoAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
