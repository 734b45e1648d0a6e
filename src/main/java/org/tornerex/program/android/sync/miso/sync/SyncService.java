package org.tornerex.program.android.sync.miso.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.tornerex.android.Language;

/**
 * Hands the system the SyncAdapter that syncs Miso friends into the contacts.
 */
public class SyncService extends Service {
    SyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        // Language gets its context before the adapter is built, so any string lookup during a
        // sync finds one.
        Language.setContext(getApplicationContext());
        syncAdapter = new SyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
