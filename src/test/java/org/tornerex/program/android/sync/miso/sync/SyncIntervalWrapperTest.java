/*
 * Checks the alarm form of SyncIntervalWrapper.addPeriodicSync. It schedules a repeating
 * RTC_WAKEUP alarm, and sending the alarm's PendingIntent asks for a contacts sync of the Miso
 * account. With no account, no sync status is ever recorded.
 */
package org.tornerex.program.android.sync.miso.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowContentResolver;
import org.tornerex.program.android.sync.miso.GlobalConstants;

@RunWith(RobolectricTestRunner.class)
public class SyncIntervalWrapperTest {

    Application context = RuntimeEnvironment.getApplication();

    Account account = new Account(GlobalConstants.ACCOUNT_NAME, GlobalConstants.ACCOUNT_TYPE);

    ScheduledAlarm setAlarm() {
        // The interval is given in seconds, while the alarm keeps milliseconds: 3600 becomes
        // 3600000.
        SyncIntervalWrapper.addPeriodicSync(context, 3600);
        return shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
    }

    @Test
    public void theAlarmRequestsASyncOfTheFirstAccount() throws Exception {
        AccountManager.get(context).addAccountExplicitly(account, "secret", null);

        ScheduledAlarm alarm = setAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(3600000L, alarm.interval);

        alarm.operation.send();
        // Idling the main looper runs the work the sent intent queued, so the sync request exists
        // before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests);
    }

    @Test
    public void withNoAccountTheAlarmRequestsNoSync() throws Exception {
        setAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // getStatus with false returns null when nothing was ever recorded for this account and
        // authority, instead of creating an entry.
        assertNull(ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY, false));
    }
}
