/*
 * Sends the message to Android's error log under the given tag.
 */
package com.tormevex.sdk.util;

import android.util.Log;

public class LogUtil {
  public static void logError(String tag, String message) {
    Log.e(tag, message);
  }
}
