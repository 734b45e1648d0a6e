/*
 * Queues contact-provider operations for one sync account into a shared BatchOperation, for a new
 * raw contact, for an existing raw contact by id, or with no raw contact at all for group work.
 * Each add or update method fills the shared content values. addInsertOperation,
 * addUpdateOperation or addDeleteOperation then turns those values into a builder, lets only the
 * first operation from this instance be a yield point, and appends it to the batch. Data inserts
 * for a new contact point at the queued raw contact insert by back reference, while inserts for an
 * existing contact carry its id directly. Most update methods compare the new value with the
 * stored one and queue nothing when they match or either is null, and every add and update method
 * returns this so calls can be chained.
 */
package org.tornerex.program.android.sync.miso;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.StatusUpdates;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;

import org.tornerex.android.Language;
import org.tornerex.program.android.sync.miso.array.ArrayResizer;

// Builds batched ContactsContract operations for raw contacts, data rows, groups and status updates.
public class ContactOperations {

  /**
   * Batch size when this instance was created; for a new contact that is the position of the raw
   * contact insert queued by the constructor, which later data inserts reference to obtain the new
   * raw contact id.
   */
  int backReference;

  /**
   * Decides in addInsertOperation whether RAW_CONTACT_ID comes from a back reference to
   * backReference or directly from rawContactId.
   */
  boolean newContact;

  /**
   * Scratch builder that each operation method overwrites before adding its built result to the
   * batch.
   */
  ContentProviderOperation.Builder operationBuilder;

  /**
   * Id of an existing raw contact; it stays 0 for new contacts, where addInsertOperation never
   * reads it.
   */
  long rawContactId = 0;

  /**
   * Scratch values shared by every method. Most methods clear it first, so nothing carries over
   * between calls; update methods that clear only inside their check leave it untouched when they
   * queue nothing.
   */
  ContentValues content = new ContentValues();

  /**
   * Starts true and is set false after the first queued operation, so only that operation allows
   * the provider to yield; insert, update, delete, group and status paths all share this flag.
   */
  boolean yield = true;

  Context context;

  /**
   * Receives every built operation; only addGroup also runs the batch.
   */
  BatchOperation batchOperation;

  public ContactOperations(Context context, BatchOperation batchOperation) {
    this.context = context;
    this.batchOperation = batchOperation;
  }

  /**
   * Queues the raw contact insert, tagged with the sync account type and name and with userId as
   * source id. The batch size is read before adding, so backReference equals that insert's index
   * if the batch appends in order.
   */
  public ContactOperations(Context context, int userId, String accountName, BatchOperation batchOperation) {
    this(context, batchOperation);

    backReference = batchOperation.size();

    newContact = true;

    content.put(RawContacts.SOURCE_ID, userId);
    content.put(RawContacts.ACCOUNT_TYPE, "org.tornerex.program.android.sync.miso");
    content.put(RawContacts.ACCOUNT_NAME, accountName);

    operationBuilder = ContactOperations.addInsertOperation(RawContacts.CONTENT_URI, true).withValues(content);
    batchOperation.add(operationBuilder.build());
  }

  /**
   * Marks the instance as new but queues no raw contact insert, so backReference is just the
   * current batch size; the addingGroup argument is not read.
   */
  public ContactOperations(Context context, int userId, String accountName, BatchOperation batchOperation, boolean addingGroup) {
    this(context, batchOperation);

    backReference = batchOperation.size();

    newContact = true;
  }

  /**
   * Targets an existing raw contact, so data inserts carry rawContactId instead of a back
   * reference.
   */
  public ContactOperations(Context context, long rawContactId, BatchOperation batchOperation) {
    this(context, batchOperation);

    newContact = false;
    this.rawContactId = rawContactId;
  }

  /**
   * Queues a custom check-in row with the raw text in DATA2, the time in SYNC1 and a readable
   * message in DATA1; a null or empty check-in queues nothing.
   */
  public ContactOperations addCheckin(String checkin, long checkinTime) {

    content.clear();

    if (checkin != null && !checkin.equals("")) {

      content.put(Data.MIMETYPE, "org.tornerex.program.android.sync.data.checkin");
      content.put(Data.DATA14, this.context.getString(R.string.label_checkin));
      content.put(Data.DATA2, checkin);
      content.put(Data.SYNC1, checkinTime);

      String checkinMessage = "";

      if (checkin != null && !checkin.equals("")) {
        checkinMessage += checkin;
      }

      // The time suffix is added only for a positive time; for example, check-in "X" with time 0
      // gives DATA1 = "X".
      if (checkinTime > 0) {

        // format the timestamp as TEXT
        Calendar checkinCal = Calendar.getInstance();
        checkinCal.setTimeInMillis(checkinTime);

        if (!checkinMessage.equals("")) {
          checkinMessage += " at " + formatTimestamp(checkinCal);
        }
      }

      if (!checkinMessage.equals("")) {
        content.put(Data.DATA1, checkinMessage);
      }
    }

    // Content is empty only when the check-in was null or empty, so this is the single guard
    // against queuing a blank row.
    if (content.size() > 0) {
      addInsertOperation();
    }

    return this;
  }

  /**
   * Attaches no values; the uri alone selects what is deleted.
   */
  public void addDeleteOperation(Uri dataUri) {
    operationBuilder = ContactOperations.addDeleteOperation(dataUri, yield);
    yield = false;
    batchOperation.add(operationBuilder.build());
  }

  /**
   * Queues a custom tagline row labelled from resources; null or empty queues nothing.
   */
  public ContactOperations addTagline(String tagline) {

    content.clear();

    if (tagline != null && !tagline.equals("")) {
      content.put(Data.DATA1, tagline);
      content.put(Data.DATA14, this.context.getString(R.string.label_tagline));
      content.put(Data.MIMETYPE, "org.tornerex.program.android.sync.data.tagline");

      addInsertOperation();
    }

    return this;
  }

  /**
   * Changes only DATA1, and only when both values are non-null and differ.
   */
  public ContactOperations updateTagline(String tagline, String existingTagline, Uri dataUri) {

    if (tagline != null && existingTagline != null && !tagline.equals(existingTagline)) {

      content.clear();
      content.put(Data.DATA1, tagline);

      addUpdateOperation(dataUri);

    }

    return this;
  }

  public ContactOperations addWebsite(String website) {

    content.clear();

    if (website != null && !website.equals("")) {
      content.put(Data.DATA1, website);
      content.put(Data.DATA14, this.context.getString(R.string.label_website));
      content.put(Data.MIMETYPE, "org.tornerex.program.android.sync.data.website");

      addInsertOperation();
    }

    return this;
  }

  /**
   * Website.URL is the same DATA1 column that addWebsite writes, so this replaces that value.
   */
  public ContactOperations updateWebsite(String website, String existingWebsite, Uri dataUri) {

    if (website != null && existingWebsite != null && !website.equals(existingWebsite)) {

      content.clear();
      content.put(Website.URL, website);

      addUpdateOperation(dataUri);

    }

    return this;
  }

  /**
   * The address always gets type other; null or empty queues nothing.
   */
  public ContactOperations addEmail(String email) {

    content.clear();

    if (email != null && !email.equals("")) {

      content.put(Email.DATA, email);
      content.put(Email.TYPE, Email.TYPE_OTHER);
      content.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);

      addInsertOperation();
    }

    return this;
  }

  /*
   * Adds a Facebook IM entry, using a custom protocol labelled "Facebook".
   */
  public ContactOperations addFacebook(String facebook) {

    content.clear();

    if (facebook != null && !facebook.equals("")) {
      content.put(Im.DATA, facebook);
      content.put(Im.TYPE, Im.TYPE_HOME);
      content.put(Im.PROTOCOL, Im.PROTOCOL_CUSTOM);
      content.put(Im.CUSTOM_PROTOCOL, "Facebook");
      content.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);

      addInsertOperation();
    }

    return this;
  }

  /**
   * Writes only DISPLAY_NAME, and only when both names are non-null and differ.
   */
  public ContactOperations updateRealName(String realName, String existingRealName, Uri dataUri) {

    content.clear();

    if (realName != null && existingRealName != null && !realName.equals(existingRealName)) {
      content.put(StructuredName.DISPLAY_NAME, realName);
    }

    if (content.size() > 0) {
      addUpdateOperation(dataUri);
    }

    return this;
  }

  /**
   * Stores the name in DATA1, which is the column Nickname.NAME names, so updateUsername changes
   * this same value.
   */
  public ContactOperations addUsername(String username) {

    content.clear();

    if (username != null && !username.equals("")) {
      content.put(Data.DATA1, username);
      content.put(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
      // The custom type, so a label is supplied with it.
      content.put(Nickname.TYPE, Nickname.TYPE_CUSTOM);
      content.put(Nickname.LABEL, Language.get(R.string.label_nickname));

    }

    if (content.size() > 0) {
      addInsertOperation();
    }

    return this;
  }

  public ContactOperations updateUsername(String username, String existingUsername, Uri dataUri) {

    content.clear();

    if (username != null && existingUsername != null && !username.equals(existingUsername)) {
      content.put(Nickname.NAME, username);
    }

    if (content.size() > 0) {
      addUpdateOperation(dataUri);
    }

    return this;
  }

  /**
   * Writes the whole name as DISPLAY_NAME in a StructuredName row; null or empty queues nothing.
   */
  public ContactOperations addRealName(String realName) {

    content.clear();

    if (realName != null && !realName.equals("")) {
      content.put(StructuredName.DISPLAY_NAME, realName);
      content.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
    }

    if (content.size() > 0) {
      addInsertOperation();
    }

    return this;
  }

  /**
   * Inserts a group row for the fixed account name rather than through the Data table.
   */
  public ContactOperations addGroup(String groupName, String groupID) {
    content.clear();

    if (groupName != null && !groupName.equals("")) {

      // Both the name and the id must be non-empty; the id is kept in NOTES and the group is made
      // visible and synced.
      if (groupID != null && !groupID.equals("")) {

        content.put(Groups.ACCOUNT_TYPE, "org.tornerex.program.android.sync.miso");
        content.put(Groups.ACCOUNT_NAME, "Miso Account");
        content.put(Groups.TITLE, groupName);
        content.put(Groups.NOTES, groupID);
        content.put(Groups.GROUP_VISIBLE, "1");
        content.put(Groups.SHOULD_SYNC, "1");

      }
    }

    if (content.size() > 0) {

      operationBuilder = ContactOperations.addInsertOperation(addCallerIsSyncAdapterParameter(Groups.CONTENT_URI), yield);
      operationBuilder.withValues(content);
      yield = false;
      batchOperation.add(operationBuilder.build());
      // Unlike the other methods, this runs the batch straight after queuing the group insert.
      batchOperation.execute();
    }

    return this;
  }

  /**
   * A group id of -1 queues nothing; any other value, including 0, becomes the membership's group
   * row id.
   */
  public ContactOperations addGroupMembership(long groupID) {

    content.clear();

    if (groupID != -1) {
      content.put(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
      content.put(GroupMembership.GROUP_ROW_ID, groupID);
    }

    if (content.size() > 0) {
      addInsertOperation();
    }

    return this;
  }

  /**
   * Common tail for every data-row insert: it uses whatever content the caller has filled and adds
   * the raw contact link.
   */
  public void addInsertOperation() {

    if (!newContact) {
      content.put(Data.RAW_CONTACT_ID, rawContactId);
    }

    // The values are attached before the back reference, so a RAW_CONTACT_ID put into content is
    // only used for existing contacts.
    operationBuilder = ContactOperations.addInsertOperation(addCallerIsSyncAdapterParameter(Data.CONTENT_URI), yield);
    operationBuilder.withValues(content);

    if (newContact) {
      // The back reference fills RAW_CONTACT_ID from the result of the operation at index
      // backReference, which is the raw contact insert.
      operationBuilder.withValueBackReference(Data.RAW_CONTACT_ID, backReference);
    }

    yield = false;
    batchOperation.add(operationBuilder.build());
  }

  /**
   * Given and family names share one StructuredName row; a last name alone gives a row with only
   * FAMILY_NAME, and two empty names queue nothing.
   */
  public ContactOperations addName(String firstName, String lastName) {

    content.clear();

    if (firstName != null && !firstName.equals("")) {
      content.put(StructuredName.GIVEN_NAME, firstName);
      content.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
    }

    if (lastName != null && !lastName.equals("")) {
      content.put(StructuredName.FAMILY_NAME, lastName);
      content.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
    }

    if (content.size() > 0) {
      addInsertOperation();
    }

    return this;
  }

  /**
   * Queues a photo row only when a non-empty URL yields decodable image bytes; a failed download
   * queues nothing.
   */
  public ContactOperations addPhoto(URL profileUrl) {

    content.clear();

    // resize the image first if necessary
    if (profileUrl != null && !profileUrl.toString().equals("")) {

      byte[] photoBytes = downloadPhoto(profileUrl);

      if (photoBytes != null && photoBytes.length > 0) {

        // The time of this insert is stored as text in SYNC1.
        String dataSync1 = "" + Calendar.getInstance().getTimeInMillis();

        content.put(Photo.PHOTO, photoBytes);
        content.put(Data.SYNC1, dataSync1);
        content.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);

        addInsertOperation();

      }

    }

    return this;
  }

  /**
   * Always queues a row, since buildShoutoutMessage supplies a fallback text when both inputs are
   * empty.
   */
  public ContactOperations addStatus(String checkinTitle, String checkinShow) {
    String checkinMessage = buildShoutoutMessage(checkinTitle, checkinShow);

    content.clear();
    content.put(Data.DATA1, checkinMessage);
    content.put(Data.DATA14, context.getString(R.string.label_status));
    content.put(Data.MIMETYPE, "org.tornerex.program.android.sync.data.status");

    addInsertOperation();

    return this;
  }

  /**
   * Status updates go to StatusUpdates rather than Data and attach by DATA_ID to an existing data
   * row id, so they cannot use the raw contact back reference.
   */
  public ContactOperations addStatusIcon(String checkinTitle, String checkinShow, long statusDataId) {

    content.clear();

    String checkinMessage = buildShoutoutMessage(checkinTitle, checkinShow);

    // A statusDataId of -1 means there is no status row to attach to, so nothing is queued.
    if (statusDataId != -1) {
      content.put(StatusUpdates.DATA_ID, statusDataId);
      content.put(StatusUpdates.STATUS, checkinMessage);
      content.put(StatusUpdates.STATUS_RES_PACKAGE, "org.tornerex.program.android.sync.miso");
      content.put(StatusUpdates.STATUS_LABEL, context.getString(R.string.status_label));
      // The icon is a drawable resource id, looked up in the package named by STATUS_RES_PACKAGE.
      content.put(StatusUpdates.STATUS_ICON, R.drawable.small_icon);
      content.put(StatusUpdates.STATUS_TIMESTAMP, System.currentTimeMillis());
    }

    if (content.size() > 0) {
      operationBuilder = ContactOperations.addInsertOperation(addCallerIsSyncAdapterParameter(StatusUpdates.CONTENT_URI), yield);
      operationBuilder.withValues(content);
      yield = false;
      batchOperation.add(operationBuilder.build());
    }

    return this;
  }

  public ContactOperations addTwitter(String twitter) {

    content.clear();

    if (twitter != null && !twitter.equals("")) {

      content.put(Im.DATA, twitter);
      content.put(Im.TYPE, Im.TYPE_HOME);
      content.put(Im.PROTOCOL, Im.PROTOCOL_CUSTOM);
      content.put(Im.CUSTOM_PROTOCOL, "Twitter");
      content.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);

      addInsertOperation();

    }

    return this;
  }

  /**
   * Uses content exactly as left by the caller, so the caller must fill it first; the uri selects
   * the row to change.
   */
  public void addUpdateOperation(Uri dataUri) {

    operationBuilder = ContactOperations.addUpdateOperation(dataUri, yield).withValues(content);

    yield = false;
    batchOperation.add(operationBuilder.build());

  }

  /**
   * Negative ids count as absent and queue nothing; 0 is stored.
   */
  public ContactOperations addUserId(long userId) {

    content.clear();

    if (userId >= 0) {

      content.put(Data.DATA1, userId);
      content.put(Data.DATA14, this.context.getString(R.string.label_userId));
      content.put(Data.MIMETYPE, "org.tornerex.program.android.sync.data.userId");

      addInsertOperation();
    }

    return this;
  }

  /**
   * Picks the text by which inputs are present: title "Hi" and show "S" give "'Hi' " plus the
   * while-watching text plus " S"; no title with show "S" gives the checked-in text plus " S"; no
   * title and no show give the no-shoutout text; a title without a show is returned unchanged.
   */
  public String buildShoutoutMessage(String checkinTitle, String checkinShow) {
    String checkinMessage = checkinTitle;

    if (checkinMessage == null || checkinMessage.equals("")) {
      if (checkinShow != null && !checkinShow.equals("")) {
        checkinMessage = context.getString(R.string.checked_in_at) + " " + checkinShow;
      }
      else {
        checkinMessage = context.getString(R.string.no_shoutout_message);
      }
    }
    else if (checkinShow != null && !checkinShow.equals("")) {
      checkinMessage = "'" + checkinMessage + "' " + context.getString(R.string.while_watching) + " " + checkinShow;
    }

    return checkinMessage;
  }

  public ContactOperations deletePhoto(Uri dataUri) {

    addDeleteOperation(dataUri);

    return this;
  }

  /**
   * Reads the whole stream into a byte array, decodes it to check that it is an image, and
   * re-encodes it as JPEG only when it must be shrunk; a null or empty URL returns null.
   */
  public byte[] downloadPhoto(URL profileUrl) {

    byte[] photoBytes = null;

    if (profileUrl != null && !profileUrl.toString().equals("")) {

      photoBytes = new byte[1000];

      boolean photoSuccess = false;

      try (InputStream is = profileUrl.openStream()) {

        Bitmap b = null;

        int pos = 0;

        // Each read asks for at most 1000 bytes at offset pos, and the buffer is then requested at
        // pos + 1000 so the next read has room; a read result of 0 or -1 ends the loop.
        int read = is.read(photoBytes, pos, 1000);
        while (read > 0) {
          pos += read;
          photoBytes = ArrayResizer.resize(photoBytes, pos + 1000);
          read = is.read(photoBytes, pos, 1000);
        }

        // Trims the buffer to the bytes actually read before decoding.
        photoBytes = ArrayResizer.resize(photoBytes, pos);
        b = BitmapFactory.decodeByteArray(photoBytes, 0, pos);

        if (b != null) {
          int imageWidth = b.getWidth();
          int imageHeight = b.getHeight();

          // Any side above 150 pixels scales the image to exactly 150 by 150, whatever its
          // proportions; smaller images keep their downloaded bytes.
          if (imageWidth > 150 || imageHeight > 150) {
            imageWidth = 150;
            imageHeight = 150;

            b = Bitmap.createScaledBitmap(b, imageWidth, imageHeight, true);

            // re-encode the scaled bitmap as JPEG
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 75, bos);
            photoBytes = bos.toByteArray();
          }

          // Set only after the bytes decode to a bitmap; any exception or error earlier leaves it
          // false, so the method returns null.
          photoSuccess = true;
        }
      }
      catch (Throwable e) {
      }

      // only return this data if it was successful, otherwise return null
      if (photoSuccess) {
        return photoBytes;
      }
    }

    return null;
  }

  /**
   * Builds text of the form hour:minute, am or pm, weekday, day with suffix, month, year, using
   * localized strings for each word.
   */
  public String formatTimestamp(Calendar cal) {

    String formattedTimestamp = "";

    // Calendar.HOUR is on the 12-hour clock, with 0 for noon and midnight.
    formattedTimestamp += cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR);
    formattedTimestamp += ":";

    int minute = cal.get(Calendar.MINUTE);
    // Pads minutes to two digits, so minute 5 shows as "05".
    if (minute < 10) {
      formattedTimestamp += "0";
    }

    formattedTimestamp += minute;

    // HOUR_OF_DAY from 12 to 23 selects pm, so 12:30 at noon prints as "12:30" plus the pm text.
    if (cal.get(Calendar.HOUR_OF_DAY) >= 12) {
      formattedTimestamp += context.getString(R.string.time_pm) + " ";
    }
    else {
      formattedTimestamp += context.getString(R.string.time_am) + " ";
    }

    int day = cal.get(Calendar.DAY_OF_WEEK);
    if (day == Calendar.MONDAY) {
      formattedTimestamp += context.getString(R.string.day_monday) + " ";
    }
    else if (day == Calendar.TUESDAY) {
      formattedTimestamp += context.getString(R.string.day_tuesday) + " ";
    }
    else if (day == Calendar.WEDNESDAY) {
      formattedTimestamp += context.getString(R.string.day_wednesday) + " ";
    }
    else if (day == Calendar.THURSDAY) {
      formattedTimestamp += context.getString(R.string.day_thursday) + " ";
    }
    else if (day == Calendar.FRIDAY) {
      formattedTimestamp += context.getString(R.string.day_friday) + " ";
    }
    else if (day == Calendar.SATURDAY) {
      formattedTimestamp += context.getString(R.string.day_saturday) + " ";
    }
    else if (day == Calendar.SUNDAY) {
      formattedTimestamp += context.getString(R.string.day_sunday) + " ";
    }

    day = cal.get(Calendar.DAY_OF_MONTH);
    formattedTimestamp += day;

    // Suffix follows English ordinals: 1, 21 and 31 take st, 2 and 22 take nd, 3 and 23 take rd,
    // and everything else, including 11, 12 and 13, takes th.
    if (day == 1 || day == 21 || day == 31) {
      formattedTimestamp += context.getString(R.string.day_suffix_st) + " ";
    }
    else if (day == 2 || day == 22) {
      formattedTimestamp += context.getString(R.string.day_suffix_nd) + " ";
    }
    else if (day == 3 || day == 23) {
      formattedTimestamp += context.getString(R.string.day_suffix_rd) + " ";
    }
    else {
      formattedTimestamp += context.getString(R.string.day_suffix_th) + " ";
    }

    int month = cal.get(Calendar.MONTH);
    if (month == Calendar.JANUARY) {
      formattedTimestamp += context.getString(R.string.month_january) + " ";
    }
    else if (month == Calendar.FEBRUARY) {
      formattedTimestamp += context.getString(R.string.month_february) + " ";
    }
    else if (month == Calendar.MARCH) {
      formattedTimestamp += context.getString(R.string.month_march) + " ";
    }
    else if (month == Calendar.APRIL) {
      formattedTimestamp += context.getString(R.string.month_april) + " ";
    }
    else if (month == Calendar.MAY) {
      formattedTimestamp += context.getString(R.string.month_may) + " ";
    }
    else if (month == Calendar.JUNE) {
      formattedTimestamp += context.getString(R.string.month_june) + " ";
    }
    else if (month == Calendar.JULY) {
      formattedTimestamp += context.getString(R.string.month_july) + " ";
    }
    else if (month == Calendar.AUGUST) {
      formattedTimestamp += context.getString(R.string.month_august) + " ";
    }
    else if (month == Calendar.SEPTEMBER) {
      formattedTimestamp += context.getString(R.string.month_september) + " ";
    }
    else if (month == Calendar.OCTOBER) {
      formattedTimestamp += context.getString(R.string.month_october) + " ";
    }
    else if (month == Calendar.NOVEMBER) {
      formattedTimestamp += context.getString(R.string.month_november) + " ";
    }
    else if (month == Calendar.DECEMBER) {
      formattedTimestamp += context.getString(R.string.month_december) + " ";
    }

    formattedTimestamp += cal.get(Calendar.YEAR);

    return formattedTimestamp;
  }

  /**
   * Rewrites the check-in row whenever its text or time changed, always putting the full message
   * in DATA1 so the readable text never goes stale.
   */
  public ContactOperations updateCheckin(String checkin, String existingCheckin, long checkinTime, long existingCheckinTime, Uri dataUri) {

    content.clear();

    String checkinMessage = "";

    // A null or empty check-in, as when none could be fetched, leaves the stored one as it is.
    if (checkin == null || checkin.equals("")) {
      return this;
    }

    // A missing existing value counts as a change.
    if (existingCheckin == null || !checkin.equals(existingCheckin)) {
      content.put(Data.DATA2, checkin);
      checkinMessage += checkin;
    }

    // Trace: same text "A" with a new time skips the previous block, so this block puts DATA2 =
    // "A" and DATA1 = "A at <time>"; new text "B" with the same time enters here too because the
    // message is non-empty; same text and time leave content empty and queue nothing.
    if (checkinTime != existingCheckinTime || !checkinMessage.equals("")) {

      content.put(Data.SYNC1, checkinTime);

      // format the timestamp as TEXT
      Calendar checkinCal = Calendar.getInstance();
      checkinCal.setTimeInMillis(checkinTime);

      if (checkinMessage.equals("")) {
        content.put(Data.DATA2, checkin);
        checkinMessage += checkin;
      }

      checkinMessage += " at " + formatTimestamp(checkinCal);

    }

    if (!checkinMessage.equals("")) {
      content.put(Data.DATA1, checkinMessage);
    }

    if (content.size() > 0) {
      addUpdateOperation(dataUri);
    }

    return this;
  }

  /**
   * Changes only the address; the type set by addEmail stays.
   */
  public ContactOperations updateEmail(String email, String existingEmail, Uri dataUri) {

    if (email != null && existingEmail != null && !email.equals(existingEmail)) {

      content.clear();
      content.put(Email.DATA, email);

      addUpdateOperation(dataUri);

    }

    return this;
  }

  /**
   * Changes only Im.DATA; the custom protocol label and type from addFacebook stay.
   */
  public ContactOperations updateFacebook(String facebook, String existingFacebook, Uri dataUri) {

    if (facebook != null && existingFacebook != null && !facebook.equals(existingFacebook)) {

      content.clear();
      content.put(Im.DATA, facebook);

      addUpdateOperation(dataUri);

    }

    return this;
  }

  /**
   * Writes DATA1 of the row at dataUri only when both values are non-null and differ.
   */
  public ContactOperations updateGender(String gender, String existingGender, Uri dataUri) {

    if (gender != null && existingGender != null && !gender.equals(existingGender)) {

      content.clear();
      content.put(Data.DATA1, gender);

      addUpdateOperation(dataUri);

    }

    return this;
  }

  /**
   * Always replaces the formatted address, and splits at the first comma when it is not the first
   * character: "Oslo, Norway" gives city "Oslo" and country "Norway", the country trimmed and the
   * city not. A string without a comma, or with one only at the start, sets no city or country.
   */
  public ContactOperations updateHomeCity(String homeCity, String existingHomeCity, Uri dataUri) {

    content.clear();

    if (homeCity != null && existingHomeCity != null && !homeCity.equals(existingHomeCity)) {
      content.put(StructuredPostal.FORMATTED_ADDRESS, homeCity);

      int commaPos = homeCity.indexOf(',');

      if (commaPos > 0) {

        String city = homeCity.substring(0, commaPos);
        content.put(StructuredPostal.CITY, city);

        String country = homeCity.substring(commaPos + 1).trim();
        content.put(StructuredPostal.COUNTRY, country);

      }

    }

    if (content.size() > 0) {
      addUpdateOperation(dataUri);
    }

    return this;
  }

  /**
   * Compares given and family names separately and sends only the changed ones in a single update.
   */
  public ContactOperations updateName(String firstName, String existingFirstName, String lastName, String existingLastName, Uri dataUri) {

    content.clear();

    if (firstName != null && existingFirstName != null && !firstName.equals(existingFirstName)) {
      content.put(StructuredName.GIVEN_NAME, firstName);
    }

    if (lastName != null && existingLastName != null && !lastName.equals(existingLastName)) {
      content.put(StructuredName.FAMILY_NAME, lastName);
    }

    if (content.size() > 0) {
      addUpdateOperation(dataUri);
    }

    return this;
  }

  public ContactOperations updatePhone(String phone, String existingPhone, Uri dataUri) {

    if (phone != null && existingPhone != null && !phone.equals(existingPhone)) {

      content.clear();
      content.put(Phone.NUMBER, phone);

      addUpdateOperation(dataUri);

    }

    return this;
  }

  /**
   * Replaces only the photo bytes, so the SYNC1 time written by addPhoto stays; a failed download
   * queues nothing.
   */
  public ContactOperations updatePhoto(URL profileUrl, Uri dataUri) {

    // resize the image first if necessary
    if (profileUrl != null && !profileUrl.toString().equals("")) {

      content.clear();

      byte[] photoBytes = downloadPhoto(profileUrl);

      if (photoBytes != null && photoBytes.length > 0) {

        content.put(Photo.PHOTO, photoBytes);

        addUpdateOperation(dataUri);

      }

    }

    return this;
  }

  /**
   * Unlike most updates, a null existing status still queues the new message.
   */
  public ContactOperations updateStatus(String checkinTitle, String existingStatus, String checkinShow, Uri dataUri) {

    String checkinMessage = buildShoutoutMessage(checkinTitle, checkinShow);

    if (checkinMessage == null || existingStatus == null || !checkinMessage.equals(existingStatus)) {

      content.clear();
      content.put(Data.DATA1, checkinMessage);

      addUpdateOperation(dataUri);

    }

    return this;
  }

  /**
   * Inserts a new status update through addStatusIcon instead of changing one, whenever the
   * message differs or either side is null.
   */
  public ContactOperations updateStatusIcon(String checkinTitle, String existingStatus, String checkinShow, long statusDataId) {

    String checkinMessage = buildShoutoutMessage(checkinTitle, checkinShow);

    if (checkinMessage != null && existingStatus != null && checkinMessage.equals(existingStatus)) {
      // don't do anything, since the values match
    }
    else {
      // data is different, so write a new status icon
      addStatusIcon(checkinTitle, checkinShow, statusDataId);
    }

    return this;
  }

  /**
   * Changes only Im.DATA; the protocol label from addTwitter stays.
   */
  public ContactOperations updateTwitter(String twitter, String existingTwitter, Uri dataUri) {

    if (twitter != null && existingTwitter != null && !twitter.equals(existingTwitter)) {

      content.clear();
      content.put(Im.DATA, twitter);

      addUpdateOperation(dataUri);

    }

    return this;
  }

  /**
   * Negative values on either side count as absent, so no update is queued.
   */
  public ContactOperations updateUserId(long userId, long existingUserId, Uri dataUri) {

    if (userId >= 0 && existingUserId >= 0 && userId != existingUserId) {

      content.clear();
      content.put(Data.DATA1, userId);

      addUpdateOperation(dataUri);

    }

    return this;
  }

  /** Adds the caller-is-syncadapter parameter to a Uri. */
  public static Uri addCallerIsSyncAdapterParameter(Uri uri) {
    return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
  }

  /**
   * The three static builders add the sync-adapter query parameter and set the yield flag; callers
   * attach the values.
   */
  public static ContentProviderOperation.Builder addDeleteOperation(Uri uri, boolean yield) {
    return ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(uri)).withYieldAllowed(yield);
  }

  public static ContentProviderOperation.Builder addInsertOperation(Uri uri, boolean yield) {
    return ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(uri)).withYieldAllowed(yield);
  }

  public static ContentProviderOperation.Builder addUpdateOperation(Uri uri, boolean yield) {
    return ContentProviderOperation.newUpdate(addCallerIsSyncAdapterParameter(uri)).withYieldAllowed(yield);
  }

  public static ContactOperations createNewContact(Context context, int userId, String accountName, BatchOperation batchOperation) {
    return new ContactOperations(context, userId, accountName, batchOperation);
  }

  /**
   * Uses the constructor that queues no raw contact insert.
   */
  public static ContactOperations createNewGroup(Context context, int userId, String accountName, BatchOperation batchOperation) {
    return new ContactOperations(context, userId, accountName, batchOperation, true);
  }

  /**
   * Uses the constructor that links data rows to rawContactId directly.
   */
  public static ContactOperations updateExistingContact(Context context, long rawContactId, BatchOperation batchOperation) {
    return new ContactOperations(context, rawContactId, batchOperation);
  }

}
