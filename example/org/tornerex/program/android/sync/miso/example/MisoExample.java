/*
 * Runs the whole app inside Robolectric against the MisoService rule. It registers ContactsStandIn
 * as the contacts provider, signs in, syncs the first account of the Miso type, then reads back
 * and prints the groups, each raw contact with its data rows, and the status updates. The provider
 * is registered before sign-in and sync so that the rows the sync writes land where the later
 * queries read them.
 */
package org.tornerex.program.android.sync.miso.example;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.tornerex.program.android.sync.miso.GlobalConstants;

import stubs.AndroidSystem;
import stubs.ContactsStandIn;
import stubs.MisoService;

/**
 * The example: signs in to the Miso stand-in, syncs, and prints the contacts that arrived.
 * Run it with: mvn -q test -Dtest=MisoExample
 */
@RunWith(RobolectricTestRunner.class)
public class MisoExample {

    @ClassRule
    public static MisoService miso = new MisoService();

    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        AndroidSystem.signIn();
        // Index 0 needs sign-in to have left at least one account of this type; with none it
        // throws ArrayIndexOutOfBoundsException.
        Account account = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(GlobalConstants.ACCOUNT_TYPE)[0];
        System.out.println("signed in: " + account.name);
        AndroidSystem.sync(account);

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor groups = resolver.query(ContactsContract.Groups.CONTENT_URI, new String[] { "_id", "title" }, null, null, null)) {
            while (groups.moveToNext()) {
                System.out.println("group " + groups.getLong(0) + ": " + groups.getString(1));
            }
        }
        Cursor contacts = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { "_id" }, null, null, null);
        while (contacts.moveToNext()) {
            System.out.println("contact " + contacts.getLong(0));
            // The data rows of one raw contact are matched by raw_contact_id and printed in
            // ascending row id. data6 holds an IM's custom protocol and data15 a photo's bytes.
            Cursor data = resolver.query(Data.CONTENT_URI, new String[] { "_id", "mimetype", "data1", "data6", "data15" },
                    "raw_contact_id=?", new String[] { contacts.getString(0) }, "_id");
            while (data.moveToNext()) {
                // The greedy pattern strips everything up to the last '.' or '/', so
                // vnd.android.cursor.item/nickname prints as nickname.
                String kind = data.getString(1).replaceFirst(".*[./]", "");
                String value = data.getString(2);
                // A blob in data15 is a photo, so it is shown by its decoded size instead of its
                // bytes. Otherwise a data6 value, such as Twitter, is put before data1, giving for
                // example "Twitter alicetw".
                if (data.getBlob(4) != null) {
                    Bitmap photo = BitmapFactory.decodeByteArray(data.getBlob(4), 0, data.getBlob(4).length);
                    value = photo.getWidth() + "x" + photo.getHeight() + " photo";
                } else if (data.getString(3) != null) {
                    value = data.getString(3) + " " + value;
                }
                System.out.println("  " + data.getLong(0) + " " + kind + ": " + value);
            }
            data.close();
        }
        contacts.close();
        // Each status update names the data row it belongs to through presence_data_id.
        try (Cursor updates = resolver.query(ContactsContract.StatusUpdates.CONTENT_URI, new String[] { "presence_data_id", "status" }, null, null, null)) {
            while (updates.moveToNext()) {
                System.out.println("status update of row " + updates.getLong(0) + ": " + updates.getString(1));
            }
        }
    }
}
