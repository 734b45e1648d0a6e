/*
 * Collects contact-provider operations in memory and applies them together as one batch against
 * the contacts authority when execute is called. Callers add operations and then execute; the
 * queue is emptied only after the batch succeeds.
 */
package org.tornerex.program.android.sync.miso;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class BatchOperation {
  ArrayList<ContentProviderOperation> contentOperations;
  ContentResolver contentResolver;

  public BatchOperation(Context context, ContentResolver resolver) {
    this.contentResolver = resolver;
    contentOperations = new ArrayList<ContentProviderOperation>();
  }

  public void add(ContentProviderOperation operation) {
    contentOperations.add(operation);
  }

  public void execute() {
    // An empty queue makes no provider call at all.
    if (contentOperations.size() == 0) {
      return;
    }

    // A failed batch is thrown on to the caller, so the sync ends with an error and is retried.
    try {
      contentResolver.applyBatch(ContactsContract.AUTHORITY,
          contentOperations);
    }
    catch (Throwable e) {
      throw new RuntimeException(e);
    }

    // Reached only when applyBatch returned, so a failed batch stays queued until clear is called.
    contentOperations.clear();
  }

  public void clear() {
    contentOperations.clear();
  }

  public int size() {
    return contentOperations.size();
  }

}
