package com.tormevex.sdk.core.time;

public class TimeUtil {
  /** The current time in whole seconds since the epoch. */
  public static int getCurrentTime() {
    return (int) (System.currentTimeMillis() / 1000);
  }
}
