package org.tornerex.program.android.sync.miso.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.lang.reflect.Method;

/**
 * Class to wrap the call to adding a periodic sync so that it doesn't call
 * the add method directly, because the add method is not available on 
 * every Android version. 
 */
public class SyncIntervalWrapper extends BroadcastReceiver {
    /**
     * Calls ContentResolver.addPeriodicSync through reflection, if it exists. 
     */
    public static void addPeriodicSync(ContentResolver resolver, Account account, String authority, Bundle extras, long pollFrequency) {
        // A null extras Bundle is replaced with an empty one before the call is made.
        if (extras == null)
            extras = new Bundle();
        try {
            // Looking the method up at run time lets this class load on platforms without
            // addPeriodicSync; there the call is skipped silently.
            Method addPeriodicSync = ContentResolver.class.getMethod("addPeriodicSync", new Class[] {
                    Account.class, String.class, Bundle.class, long.class
            });
            try {
                addPeriodicSync.invoke(resolver, new Object[] {
                        account, authority, extras, pollFrequency
                });
            } catch (Throwable e) {
                // Some other error
            }
        } catch (NoSuchMethodException e) {
            // The method isn't available on this Android version
        }
    }
    
    public static void addPeriodicSync(Context context, long pollFrequency) {
        // fallback that triggers the sync from a repeating alarm
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent callReceiver = new Intent(context, SyncIntervalWrapper.class);
        // The fixed request code plus the same intent makes later calls replace the same
        // PendingIntent instead of stacking alarms.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0x10000000, callReceiver, 0);
        // pollFrequency is in seconds, e.g. 3600 gives a 3,600,000 ms repeat; the first alarm
        // fires 5 seconds from now and wakes the device.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000L, pollFrequency * 1000L, pendingIntent);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType("org.tornerex.program.android.sync.miso");
        if (accounts == null || accounts.length < 1) {
            // could not request sync because there is no account provided
            return;
        }
        
        // Only the first account of this type is synced.
        Account account = accounts[0];
        ContentResolver.requestSync(account, ContactsContract.AUTHORITY, new Bundle());
    }
}
