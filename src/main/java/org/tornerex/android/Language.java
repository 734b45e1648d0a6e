package org.tornerex.android;

import android.content.Context;

/**
 * Looks up the app's strings for code that has no Context of its own; the program's start hands
 * it the app's Context.
 */
public class Language {

  /**
   * Null until setContext runs, so get() before that throws NullPointerException.
   */
  static Context context;

  public static void setContext(Context context) {
    Language.context = context;
  }

  public static String get(int resourceId) {
    return context.getString(resourceId);
  }

}
