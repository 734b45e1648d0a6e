package org.tornerex.program.android.sync.miso.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.util.Calendar;

import org.tornerex.program.android.sync.miso.BatchOperation;
import org.tornerex.program.android.sync.miso.ContactOperations;
import org.tornerex.program.android.sync.miso.GlobalConstants;
import org.tornerex.program.android.sync.miso.MisoFriend;
import org.tornerex.program.android.sync.miso.MisoQuery;
import org.tornerex.program.android.sync.miso.R;
import org.tornerex.program.android.sync.miso.authenticator.MisoAuthenticator;
import org.tornerex.program.android.sync.miso.security.MisoOAuth1Client;

/**
 * A SyncAdapter implementation that handles syncing Miso contact info to the
 * platform Contacts provider.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    Context context;
    
    AccountManager accountManager;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        
        this.context = context;
        
        accountManager = AccountManager.get(context);
    }

    /**
     * Called by the Android system in response to a request to run the sync adapter.
     * This is the where the method does its main sync operation.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // Gather a list of friends and have Android update the contact list.
        try {
            // the account keeps the access token and its secret
            MisoOAuth1Client client = MisoAuthenticator.getOAuthClient();
            client.setAccessToken(accountManager.peekAuthToken(account, GlobalConstants.AUTHTOKEN_TYPE));
            client.setAccessTokenSecret(accountManager.getPassword(account));

            MisoFriend[] friends = MisoQuery.getFriends();
            
            syncContacts(context, account.name, friends);
        } catch (Throwable e) {
            // the friends could not be retrieved or written, so do nothing right now
            syncResult.stats.numIoExceptions++;
        }
    }
    
    /**
     * Add a new contact
     * @param context the context
     * @param accountName the account the contact belongs to
     * @param friend the Miso Friend object
     */
    public static void addContact(Context context,
            String accountName,
            MisoFriend friend, 
            long rawGroupId,
            long rawStatusId,
            BatchOperation batchOperations) {
        int userID = -1;
        
        // Add name and basic info
        ContactOperations contactOperation = ContactOperations.createNewContact(context, userID, accountName, batchOperations);
        contactOperation.addUserId(friend.getUserID());
        contactOperation.addRealName(friend.getRealName());
        contactOperation.addUsername(friend.getUsername());
        contactOperation.addPhoto(friend.getPhoto());
        contactOperation.addTagline(friend.getTagline());
        contactOperation.addWebsite(friend.getWebsite());
        contactOperation.addTwitter(friend.getTwitter());
        contactOperation.addFacebook(friend.getFacebook());
        
        // Add the shoutout and checkin
        contactOperation.addStatus(friend.getShoutout(), friend.getCheckin());
        contactOperation.addCheckin(friend.getCheckin(), friend.getCheckinTime());
        
        // Add the contact to the Contact Group
        contactOperation.addGroupMembership(rawGroupId);
    }
    
    public static void addGroup(Context context, String accountName, BatchOperation batchOperation) {
        /*
         * Add a new group
         */
        ContactOperations contactOperation = ContactOperations.createNewGroup(context, -1, accountName, batchOperation);
        String groupName = context.getString(R.string.contact_group_title);
        String groupNotes = context.getString(R.string.contact_group_notes);
        contactOperation.addGroup(groupName, groupNotes);
    }
    
    public static void deleteContact(Context context, long rawContactId, BatchOperation batchOperation) {
        Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
        batchOperation.add(ContactOperations.addDeleteOperation(rawContactUri, true).build());
    }
    
    /**
     * Returns the id of the first matching group row, or -1 when none exists or the query returns
     * no cursor.
     */
    public static long getGroupID(final ContentResolver resolver) {
        String[] projection = new String[] {
                ContactsContract.Groups._ID
        };
        // The group is matched by a fixed account name rather than the accountName passed to
        // syncContacts, so a group created under another name is not found and a new one is added.
        String selection = ContactsContract.Groups.ACCOUNT_TYPE + "='org.tornerex.program.android.sync.miso'"
                + " AND " + ContactsContract.Groups.ACCOUNT_NAME + "='Miso Account'";
        long rawGroupID = -1;
        Cursor c = resolver.query(ContactsContract.Groups.CONTENT_URI, projection, selection, null, null);
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    rawGroupID = c.getLong(0);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return rawGroupID;
    }
    
    /*
     * Find the Raw Contact id for a User ID
     */
    public static long getRawContactID(final ContentResolver resolver, long userID) {
        String[] projection = new String[] {
                ContactsContract.Data.RAW_CONTACT_ID
        };
        String selection = ContactsContract.RawContacts.ACCOUNT_TYPE + "='org.tornerex.program.android.sync.miso'"
                + " AND " + ContactsContract.Data.MIMETYPE + "='org.tornerex.program.android.sync.data.userId'"
                + " AND " + ContactsContract.Data.DATA1 + "=" + userID;
        long rawContactID = 0;
        Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, null, null);
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    rawContactID = c.getLong(0);
                }
            }
        } finally {
            if (c != null) {
                // close the cursor object
                c.close();
            }
        }
        
        return rawContactID;
    }
    
    /**
     * Returns the data id of the first status row for the raw contact, or -1 when the contact id
     * is -1, no status row exists, or reading fails.
     */
    public static long getStatusDataID(final ContentResolver resolver, long rawContactId) {
        long rawStatusId = -1;
        if (rawContactId != -1) {
            Uri statusUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
            Uri entityUri = Uri.withAppendedPath(statusUri, ContactsContract.RawContacts.Entity.CONTENT_DIRECTORY);
            String selection = ContactsContract.RawContacts.Entity.MIMETYPE + "='org.tornerex.program.android.sync.data.status'";
            try {
                Cursor c = resolver.query(entityUri,
                        new String[] {
                            ContactsContract.RawContacts.Entity.DATA_ID, ContactsContract.RawContacts.Entity.MIMETYPE,
                        }, selection, null, null);
                try {
                    // take the first status row
                    while (c != null && c.moveToNext()) {
                        // The selection already limits rows to the status type; this check repeats
                        // it on the returned rows.
                        if (!c.getString(1).equals("org.tornerex.program.android.sync.data.status")) {
                            continue;
                        }
                        rawStatusId = c.getLong(0);
                        break;
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            } catch (Throwable e) {
                // the status row could not be read
            }
        }
        return rawStatusId;
    }
    
    /**
     * Take a list of friends and update them in the Contacts provider. If a friend
     * doesn't already exist, then create them; if they already exist, then update
     * them.
     */
    public static synchronized void syncContacts(Context context, String accountName, MisoFriend[] friends) {
        // A null or empty list returns before any query, so contacts are never deleted or cleared
        // when the server sends no friends.
        if (friends == null || friends.length <= 0) {
            // there are no friends for the user, so don't update anything
            return; 
        }
        
        final ContentResolver resolver = context.getContentResolver();

        // Use this for batching up our insert/update/delete operations
        BatchOperation batchOperation = new BatchOperation(context, resolver);

        /*
         * Get the ID for the Miso Contacts group
         */
        long rawGroupId = getGroupID(resolver);
        // A -1 result means no group row matched the fixed account name and type; the group is
        // inserted and executed at once so later memberships can reference its id.
        if (rawGroupId == -1) {
            // This is the first time the group has been created, so create it
            addGroup(context, accountName, batchOperation);
            batchOperation.execute();
            
            // Now retrieve it
            rawGroupId = getGroupID(resolver);
        }
        
        // Loop through all our friends
        for (MisoFriend friend : friends) {
            long userID = friend.getUserID();
            
            /*
             * Find the RawContact id for this user
             */
            long rawContactId = getRawContactID(resolver, userID);

            /*
             * Get the status id
             */
            long rawStatusId = getStatusDataID(resolver, rawContactId);

            // getRawContactID returns 0, not -1, when no row matches, so 0 is the "new user"
            // marker here; getStatusDataID only skips its query for -1, so for a new user it still
            // queries raw contact 0.
            if (rawContactId != 0) {
                /**
                 * This is an existing user, so just update their info
                 */
                updateContact(context, resolver, accountName, friend, rawContactId, rawGroupId, rawStatusId, batchOperation);
            } else {
                /**
                 * This is a new user, so add them
                 */

                // Create a new contact in Contact Providers
                addContact(context, accountName, friend, rawGroupId, rawStatusId, batchOperation);
                // The new contact must be written now so its raw contact and status row get real
                // ids; the status icon below needs the status row id, which only exists after this
                // execute.
                batchOperation.execute();

                // Re-grab some info we need
                rawContactId = getRawContactID(resolver, userID);
                rawStatusId = getStatusDataID(resolver, rawContactId);
                
                // Add the Miso status icon to the status row
                ContactOperations contactOperation = new ContactOperations(context, batchOperation);
                contactOperation.addStatusIcon(friend.getShoutout(), friend.getCheckin(), rawStatusId);
            }
            
            // Execute batch operation every 50 contacts
            if (batchOperation.size() >= 50) {
                batchOperation.execute();
            }
        }
        
        // Execute any remaining operations
        batchOperation.execute();
    }
    
    public static void updateContact(Context context, final ContentResolver resolver, String accountName, MisoFriend friend, long rawContactId, long rawGroupId, long rawStatusId, BatchOperation batchOperation) {
        boolean photoUpdated = false;
        
        // Store the old values so we know if they've changed or not
        long oldUserID = -1;
        String oldRealName = null;
        String oldUsername = null;
        String oldWebsite = null;
        String oldTagline = null;
        String oldTwitter = null;
        String oldFacebook = null;
        String oldCheckin = null;
        String oldShoutout = null;
        long oldCheckinTime = 0;
        long oldGroupMembership = -1;
        
        ContactOperations contactOperation = ContactOperations.updateExistingContact(context, rawContactId, batchOperation);
        
        /**
         * Remove duplicate photo entries
         */
        
        String[] photoProjection = new String[] {
                ContactsContract.Data._ID
        };

        String photoSelection = ContactsContract.Data.RAW_CONTACT_ID + "=" + rawContactId
                + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
        Cursor photoCursor = resolver.query(ContactsContract.Data.CONTENT_URI, photoProjection, photoSelection, null, null);
        
        // photoCursor is used without a null check, unlike the other queries here.
        int photoCount = photoCursor.getCount();
        // With two or more photo rows all are deleted and executed before the data scan, so the
        // scan then sees no photo row and a single fresh photo is added at the end.
        if (photoCount > 1) {
            // There are multiple photos, so delete them all
            while (photoCursor.moveToNext()) {
                long dataId = photoCursor.getLong(0);
                Uri updateUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId);
                contactOperation.deletePhoto(updateUri);
            }
            batchOperation.execute();
        }
        
        photoCursor.close();
        
        /**
         * Now do the normal user data
         */

        String[] projection = new String[] {
                ContactsContract.Data._ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3,
                ContactsContract.Data.DATA4,
                ContactsContract.Data.DATA5,
                ContactsContract.Data.DATA6,
                ContactsContract.Data.DATA7,
                ContactsContract.Data.DATA8,
                ContactsContract.Data.DATA9,
                ContactsContract.Data.DATA10,
                ContactsContract.Data.SYNC1, // checkin and photo timestamps
        };

        String selection = ContactsContract.Data.RAW_CONTACT_ID + "=" + rawContactId;
        Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, null, null);
        try {
            while (c.moveToNext()) {
                long dataId = c.getLong(0);
                Uri updateUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId);
                String mimeType = c.getString(1);
                // Each known data kind is compared against the friend's current value; an old
                // value stays at its initial marker (-1, 0 or null) when its row is missing, which
                // drives the add steps after the loop.
                if (mimeType.equals("org.tornerex.program.android.sync.data.userId")) {
                    oldUserID = c.getLong(2);
                    contactOperation.updateUserId(friend.getUserID(), oldUserID, updateUri);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
                    oldUsername = c.getString(2);
                    contactOperation.updateUsername(friend.getUsername(), oldUsername, updateUri);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    oldRealName = c.getString(2);
                    contactOperation.updateRealName(friend.getRealName(), oldRealName, updateUri);
                } else if (mimeType.equals("org.tornerex.program.android.sync.data.tagline")) {
                    oldTagline = c.getString(2);
                    contactOperation.updateTagline(friend.getTagline(), oldTagline, updateUri);
                } else if (mimeType.equals("org.tornerex.program.android.sync.data.website")) {
                    oldWebsite = c.getString(2);
                    contactOperation.updateWebsite(friend.getWebsite(), oldWebsite, updateUri);
                } else if (mimeType.equals("org.tornerex.program.android.sync.data.status")) {
                    oldShoutout = c.getString(2);
                    contactOperation.updateStatus(friend.getShoutout(), oldShoutout, friend.getCheckin(), updateUri);
                    contactOperation.updateStatusIcon(friend.getShoutout(), oldShoutout, friend.getCheckin(), rawStatusId);
                } else if (mimeType.equals("org.tornerex.program.android.sync.data.checkin")) {
                    // For checkin rows the name comes from DATA2 (column 3) and the timestamp from
                    // SYNC1 (column 12), not DATA1.
                    oldCheckin = c.getString(3);
                    try {
                        // A missing or non-numeric timestamp leaves oldCheckinTime at 0.
                        oldCheckinTime = Long.parseLong(c.getString(12));
                    } catch (NumberFormatException e) {
                    }
                    contactOperation.updateCheckin(friend.getCheckin(), oldCheckin, friend.getCheckinTime(), oldCheckinTime, updateUri);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)) {
                    oldGroupMembership = c.getLong(2);                    
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
                    boolean shouldUpdate = false;
                    try {
                        // SYNC1 holds the millisecond time the photo was cached; the photo is
                        // refreshed only when that is more than 23 hours old, e.g. 1000*60*60*23 =
                        // 82,800,000 ms.
                        long cacheTime = Long.parseLong(c.getString(12));
                        long modAge = Calendar.getInstance().getTimeInMillis() - cacheTime;
                        if (modAge > ((1000L*60L*60L*23L))) {
                            // if cache is older than 23 hours
                            shouldUpdate = true;
                        }
                    } catch (NumberFormatException e) {
                    }
                    if (shouldUpdate) {
                        // Need to update the photo
                        contactOperation.updatePhoto(friend.getPhoto(), updateUri);
                    }
                    // Set for any existing photo row, refreshed or not, so the photo is not added
                    // a second time below.
                    photoUpdated = true;
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
                    // Column 7 is DATA6, the custom protocol name; only the "Twitter" and
                    // "Facebook" IM rows are treated as this account's data.
                    String imProtocol = c.getString(7);
                    if (imProtocol.equals("Twitter")) {
                        oldTwitter = c.getString(2);
                        contactOperation.updateTwitter(friend.getTwitter(), oldTwitter, updateUri);
                    } else if (imProtocol.equals("Facebook")) {
                        oldFacebook = c.getString(2);
                        contactOperation.updateFacebook(friend.getFacebook(), oldFacebook, updateUri);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        
        // If some data hasn't been added, then add it now
        if (oldUserID == -1) {
            contactOperation.addUserId(friend.getUserID());
        }
        if (oldRealName == null) {
            contactOperation.addRealName(friend.getRealName());
        }
        if (oldUsername == null) {
            contactOperation.addUsername(friend.getUsername());
        }
        if (oldWebsite == null) {
            contactOperation.addWebsite(friend.getWebsite());
        }
        if (oldTagline == null) {
            contactOperation.addTagline(friend.getTagline());
        }
        if (oldTwitter == null) {
            contactOperation.addTwitter(friend.getTwitter());
        }
        if (oldFacebook == null) {
            contactOperation.addFacebook(friend.getFacebook());
        }
        if (oldCheckin == null) {
            contactOperation.addCheckin(friend.getCheckin(), friend.getCheckinTime());
        }
        if (oldShoutout == null) {
            // add the status together with its icon
            contactOperation.addStatus(friend.getShoutout(), friend.getCheckin());
            // The new status row must be written now to get the id its icon is written against.
            batchOperation.execute();
            contactOperation.addStatusIcon(friend.getShoutout(), friend.getCheckin(), getStatusDataID(resolver, rawContactId));
        }
        // Only the presence of a membership row is checked; a membership pointing at another group
        // is left as it is.
        if (oldGroupMembership == -1) {
            contactOperation.addGroupMembership(rawGroupId);
        }
        
        if (!photoUpdated) {
            // need to add the photo, without a check
            contactOperation.addPhoto(friend.getPhoto());
        }
    }
}
