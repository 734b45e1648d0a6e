/*
 * Runs sign-in and sync end to end inside Robolectric against the MisoService rule, with
 * ContactsStandIn as the contacts provider, and checks the contacts written for three friends.
 * Before each test the service's data file is replaced by a fresh copy and the default zone is set
 * to New York, so the time text is fixed; afterwards the machine's zone is put back. The tests
 * cover a first sync, a second sync after the data file changes, a provider that refuses batches,
 * and an account with no stored credentials. Data rows are read back through rows(), which keys
 * them by kind.
 */
package org.tornerex.program.android.sync.miso.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.tornerex.program.android.sync.miso.GlobalConstants;
import org.tornerex.program.android.sync.miso.R;

import stubs.AndroidSystem;
import stubs.ContactsStandIn;
import stubs.MisoService;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @ClassRule
    public static MisoService miso = new MisoService();

    /**
     * Prefix of the app's own data kinds; adding a suffix such as userId or tagline gives the full
     * mimetype.
     */
    static final String TYPE = "org.tornerex.program.android.sync.data.";

    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    TimeZone machineZone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // the service gives UTC times; the contacts show them in the device's zone
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // Copying the file back before each test keeps the edits made by
        // aLaterSyncUpdatesRowsInPlace out of the tests that follow.
        Files.copy(Path.of("stubs", "miso-data.txt"), miso.dataFile, StandardCopyOption.REPLACE_EXISTING);
        // Registered anew before each test; aRefusedWriteFailsTheSync then registers its own
        // provider over this one.
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
    }

    @After
    public void tearDown() {
        // The default zone is shared by the whole process, so it has to be restored for other test
        // classes.
        TimeZone.setDefault(machineZone);
    }

    static Account signIn() throws Exception {
        AndroidSystem.signIn();
        // Index 0 needs sign-in to have produced an account of the Miso type.
        return AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(GlobalConstants.ACCOUNT_TYPE)[0];
    }

    int count(Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The data rows of a Miso user's contact, by kind ("_id" of a kind gives its row id). */
    Map<String, Object> rows(long userId) {
        Map<String, Object> rows = new HashMap<>();
        // Finds the raw contact that belongs to the given Miso user id, so every query below is
        // limited to that one contact.
        long rawContactId = SyncAdapter.getRawContactID(resolver, userId);
        try (Cursor c = resolver.query(Data.CONTENT_URI, new String[] { Data._ID, Data.MIMETYPE, Data.DATA1, Im.CUSTOM_PROTOCOL, Photo.PHOTO },
                Data.RAW_CONTACT_ID + "=?", new String[] { "" + rawContactId }, null)) {
            while (c.moveToNext()) {
                // IM rows share one mimetype, so the custom protocol column is appended to tell
                // Twitter from Facebook; kinds that leave that column empty are keyed by mimetype
                // alone. Two rows of the same key would overwrite each other in the map.
                String kind = c.getString(1) + (c.isNull(3) ? "" : c.getString(3));
                // Rows with a photo blob are stored as a decoded Bitmap, and every other row as
                // its data1 text.
                rows.put(kind, c.isNull(4) ? c.getString(2) : BitmapFactory.decodeByteArray(c.getBlob(4), 0, c.getBlob(4).length));
                // The row id goes under the same key plus _id, which aLaterSyncUpdatesRowsInPlace
                // compares across syncs.
                rows.put(kind + "_id", c.getLong(0));
            }
        }
        return rows;
    }

    @Test
    public void aSyncWritesOneContactPerFriend() throws Exception {
        AndroidSystem.sync(signIn());

        // Three friends in the data file give three raw contacts and three status updates.
        assertEquals(3, count(ContactsContract.RawContacts.CONTENT_URI));
        assertEquals(3, count(ContactsContract.StatusUpdates.CONTENT_URI));
        Map<String, Object> alice = rows(101);
        assertEquals("101", alice.get(TYPE + "userId"));
        assertEquals("Alice Walker", alice.get(StructuredName.CONTENT_ITEM_TYPE));
        assertEquals("alice", alice.get(Nickname.CONTENT_ITEM_TYPE));
        // The stored bytes are decoded here, so a width of 48 shows the photo was written as a
        // readable image.
        assertEquals(48, ((Bitmap) alice.get(Photo.CONTENT_ITEM_TYPE)).getWidth());
        assertEquals("Always watching", alice.get(TYPE + "tagline"));
        assertEquals("http://alice.example", alice.get(TYPE + "website"));
        assertEquals("alicetw", alice.get(Im.CONTENT_ITEM_TYPE + "Twitter"));
        assertEquals("alicefb", alice.get(Im.CONTENT_ITEM_TYPE + "Facebook"));
        assertEquals("'What a finale' while watching Lost", alice.get(TYPE + "status"));
        // The check-in time is shown in the New York zone set in setUp, not in UTC.
        assertEquals("Lost at 11:05am Monday 21st March 2011", alice.get(TYPE + "checkin"));
        try (Cursor group = resolver.query(ContactsContract.Groups.CONTENT_URI, new String[] { "_id" }, null, null, null)) {
            group.moveToFirst();
            // The membership row must hold the id of the group row in the Groups table.
            assertEquals(group.getString(0), alice.get(GroupMembership.CONTENT_ITEM_TYPE));
        }

        // JSON nulls and no check-in
        Map<String, Object> bob = rows(102);
        // Eight map entries mean four data rows, since each row adds a value key and an _id key;
        // the JSON nulls and the missing check-in add no rows.
        assertEquals(8, bob.size());
        assertEquals("bob", bob.get(Nickname.CONTENT_ITEM_TYPE));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_shoutout_message), bob.get(TYPE + "status"));
        assertNull(bob.get(TYPE + "checkin"));

        Bitmap carolsPhoto = (Bitmap) rows(103).get(Photo.CONTENT_ITEM_TYPE);
        // Both sides are checked, so a stored photo of any other shape fails.
        assertEquals(150, carolsPhoto.getWidth());
        assertEquals(150, carolsPhoto.getHeight());
    }

    @Test
    public void aLaterSyncUpdatesRowsInPlace() throws Exception {
        Account account = signIn();
        AndroidSystem.sync(account);
        Map<String, Object> before = rows(101);
        int dataRows = count(Data.CONTENT_URI);

        // Carol's photo is a day old and her check-ins can't be had
        ContentValues dayOld = new ContentValues();
        dayOld.put(Data.SYNC1, "0");
        // Only Carol's photo row is changed, found by the id that rows() recorded.
        resolver.update(Data.CONTENT_URI, dayOld, Data._ID + "=?", new String[] { "" + rows(103).get(Photo.CONTENT_ITEM_TYPE + "_id") });
        // The edited copy changes Alice's tagline, drops Carol's check-in line and appends a newer
        // check-in for Alice. It is written back before the second sync reads it.
        String data = Files.readString(miso.dataFile).replace("Always watching", "Now reading")
                .replace("checkin|103|2011-03-22T20:30:00Z|The Wire|-\n", "")
                + "checkin|101|2011-04-01T09:00:00Z|Mad Men|Back again\n";
        Files.writeString(miso.dataFile, data);
        AndroidSystem.sync(account);

        Map<String, Object> after = rows(101);
        assertEquals("Now reading", after.get(TYPE + "tagline"));
        // 09:00 UTC is written as 5:00am in New York, four hours behind.
        assertEquals("Mad Men at 5:00am Friday 1st April 2011", after.get(TYPE + "checkin"));
        assertEquals("'Back again' while watching Mad Men", after.get(TYPE + "status"));
        Map<String, Object> carol = rows(103);
        // Carol keeps the check-in from the first sync even though the service no longer lists it,
        // and her status is the no-shout-out text.
        assertEquals("The Wire at 4:30pm Tuesday 22nd March 2011", carol.get(TYPE + "checkin"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_shoutout_message), carol.get(TYPE + "status"));
        // The same kinds with the same row ids show that rows are updated in place rather than
        // deleted and inserted again.
        assertEquals(before.keySet(), after.keySet());
        for (String kind : before.keySet()) {
            if (kind.endsWith("_id")) {
                assertEquals(kind, before.get(kind), after.get(kind));
            }
        }
        assertEquals(3, count(ContactsContract.RawContacts.CONTENT_URI));
        // Still one group, so the second sync does not add another.
        assertEquals(1, count(ContactsContract.Groups.CONTENT_URI));
        // The total number of data rows is unchanged as well.
        assertEquals(dataRows, count(Data.CONTENT_URI));
        assertEquals(3, count(ContactsContract.StatusUpdates.CONTENT_URI));
    }

    /** A contacts provider that refuses every batch of operations. */
    public static class RefusingContacts extends ContactsStandIn {
        @Override
        public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
            // Every batch fails, so a sync that writes through applyBatch cannot succeed.
            throw new OperationApplicationException("refused");
        }
    }

    @Test
    public void aRefusedWriteFailsTheSync() throws Exception {
        Robolectric.setupContentProvider(RefusingContacts.class, ContactsContract.AUTHORITY);
        // The failure has to show up in the sync's result as an error rather than as an exception
        // escaping from sync.
        assertTrue(AndroidSystem.sync(signIn()).hasError());
    }

    @Test
    public void notSignedInASyncWritesNothing() throws Exception {
        Account account = new Account(GlobalConstants.ACCOUNT_NAME, GlobalConstants.ACCOUNT_TYPE);
        // The account is added with a null password and no auth token, so no credentials are
        // stored for it.
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(account, null, null);
        AndroidSystem.sync(account);

        // Without credentials the sync writes neither contacts nor the group.
        assertEquals(0, count(ContactsContract.RawContacts.CONTENT_URI));
        assertEquals(0, count(ContactsContract.Groups.CONTENT_URI));
    }
}
