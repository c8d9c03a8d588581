/*
 * Keeps small values in one private SharedPreferences file behind a singleton: last-time stamps
 * and counters for inter, banner and video entries, int and long entries under caller keys,
 * coordinates, a device serial, a flag, a rate and a merged list of hex IDs. getInstance must
 * first get a non-null context, because every method reads the static context its constructor
 * sets. Setters use commit, which writes synchronously on the calling thread. Getters fall back to
 * 0, 0f, false or null for absent keys.
 */
package com.tormevex.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.tormevex.sdk.core.time.TimeUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class AdPrefs {
  /**
   * Null until getInstance first gets a non-null context; any method called before then throws
   * NullPointerException.
   */
  private static Context context = null;

  private static AdPrefs instance = null;

  /**
   * Returns 0 if updateInterTime has never run.
   */
  public int getInterLastTime() {
    SharedPreferences spf = context.getSharedPreferences("TormeVexAd",
        android.content.Context.MODE_PRIVATE);
    return spf.getInt("i_lasttime", 0);
  }

  public void updateInterTime() {
    SharedPreferences spf = context.getSharedPreferences("TormeVexAd",
        android.content.Context.MODE_PRIVATE);
    int currentTime = TimeUtil.getCurrentTime();
    Editor editor = spf.edit();
    editor.putInt("i_lasttime", currentTime);
    editor.commit();
  }

  /**
   * Overwrites inter_times rather than adding to it, so counting means reading getInterTimes,
   * adding one and writing the total here.
   */
  public void setInterTimes(int times) {
    SharedPreferences spf = context.getSharedPreferences("TormeVexAd",
        android.content.Context.MODE_PRIVATE);
    Editor editor = spf.edit();

    editor.putInt("inter_times", times);
    editor.commit();
  }

  public int getInterTimes() {
    SharedPreferences spf = context.getSharedPreferences("TormeVexAd",
        android.content.Context.MODE_PRIVATE);
    return spf.getInt("inter_times", 0);
  }

  /**
   * The banner methods mirror the inter ones, with keys b_lasttime and banner_times.
   */
  public int getBannerLastTime() {
    SharedPreferences spf = context.getSharedPreferences("TormeVexAd",
        android.content.Context.MODE_PRIVATE);
    return spf.getInt("b_lasttime", 0);
  }

  public void updateBannerTime() {
    SharedPreferences spf = context.getSharedPreferences("TormeVexAd",
        android.content.Context.MODE_PRIVATE);
    int currentTime = TimeUtil.getCurrentTime();
    Editor editor = spf.edit();
    editor.putInt("b_lasttime", currentTime);
    editor.commit();
  }

  public void setBannerTimes(int times) {
    SharedPreferences spf = context.getSharedPreferences("TormeVexAd",
        android.content.Context.MODE_PRIVATE);
    Editor editor = spf.edit();

    editor.putInt("banner_times", times);
    editor.commit();
  }

  public int getBannerTimes() {
    SharedPreferences spf = context.getSharedPreferences("TormeVexAd",
        android.content.Context.MODE_PRIVATE);
    return spf.getInt("banner_times", 0);
  }

  /**
   * The video methods mirror them again, with keys v_lasttime and video_times.
   */
  public int getVideoLastTime() {
    SharedPreferences spf = context.getSharedPreferences("TormeVexAd",
        android.content.Context.MODE_PRIVATE);
    return spf.getInt("v_lasttime", 0);
  }

  public void updateVideoTime() {
    SharedPreferences spf = context.getSharedPreferences("TormeVexAd",
        android.content.Context.MODE_PRIVATE);
    int currentTime = TimeUtil.getCurrentTime();
    Editor editor = spf.edit();
    editor.putInt("v_lasttime", currentTime);
    editor.commit();
  }

  public void setVideoTimes(int times) {
    SharedPreferences spf = context.getSharedPreferences("TormeVexAd",
        android.content.Context.MODE_PRIVATE);
    Editor editor = spf.edit();

    editor.putInt("video_times", times);
    editor.commit();
  }

  public int getVideoTimes() {
    SharedPreferences spf = context.getSharedPreferences("TormeVexAd",
        android.content.Context.MODE_PRIVATE);
    return spf.getInt("video_times", 0);
  }

  /**
   * 获取保存的时间
   *
   * @param mtag
   * @return
   */
  public int getStoredInt(String mtag) {
    // Reads any int key with default 0, pairing with recordTime and putStoredInt. A key last
    // written as a long, as by saveCurrentTime, makes getInt throw ClassCastException, so int and
    // long keys must stay apart.
    SharedPreferences spf = context.getSharedPreferences("TormeVexAd",
        android.content.Context.MODE_PRIVATE);
    return spf.getInt(mtag, 0);
  }

  /**
   * 记载吧当前时间记录
   *
   * @param mtag
   */
  public void recordTime(String mtag) {
    // Writes the int from TimeUtil.getCurrentTime() under the caller's key; read it back with
    // getStoredInt.
    SharedPreferences spf = context.getSharedPreferences("TormeVexAd",
        android.content.Context.MODE_PRIVATE);
    int currentTime = TimeUtil.getCurrentTime();
    Editor editor = spf.edit();
    editor.putInt(mtag, currentTime);
    editor.commit();
  }

  /**
   * getStoredLong and getStoredTime do the same long read and pair with saveCurrentTime or
   * saveCurrentMillis.
   */
  public long getStoredLong(String tag) {
    final SharedPreferences sp = context.getSharedPreferences(
        "TormeVexAd", Context.MODE_PRIVATE);
    return sp.getLong(tag, 0);
  }

  /**
   * 保存当前时间
   *
   * @param tag
   */
  public void saveCurrentTime(String tag) {
    // Stores milliseconds, so elapsed time is now minus the stored value; for example, 1000 stored
    // and 61000 now means 60 seconds passed.
    final SharedPreferences sp = context.getSharedPreferences(
        "TormeVexAd", Context.MODE_PRIVATE);
    final SharedPreferences.Editor editor = sp.edit();
    editor.putLong(tag, System.currentTimeMillis());
    editor.commit();
  }

  public long getStoredTime(String tag) {
    final SharedPreferences sp = context.getSharedPreferences(
        "TormeVexAd", Context.MODE_PRIVATE);
    return sp.getLong(tag, 0);
  }

  /**
   * 保存当前时间
   *
   * @param mtag
   */
  public void saveCurrentMillis(String mtag) {
    final SharedPreferences sp = context.getSharedPreferences(
        "TormeVexAd", Context.MODE_PRIVATE);
    final SharedPreferences.Editor editor = sp.edit();
    editor.putLong(mtag, System.currentTimeMillis());
    editor.commit();
  }

  /**
   * 获取计数器
   *
   * @param mtag
   */
  public int getStoredCounter(String mtag) {
    final SharedPreferences sp = context.getSharedPreferences(
        "TormeVexAd", Context.MODE_PRIVATE);
    return sp.getInt(mtag, 0);
  }

  /**
   * 保存整数值
   *
   * @param mtag
   * @param value
   */
  public void putStoredInt(String mtag, int value) {
    // putStoredInt and putStoredCount write the same way, replacing any earlier value under that
    // key.
    final SharedPreferences sp = context.getSharedPreferences(
        "TormeVexAd", Context.MODE_PRIVATE);
    final SharedPreferences.Editor editor = sp.edit();
    editor.putInt(mtag, value);
    editor.commit();
  }

  public void putStoredCount(String mtag, int value) {
    final SharedPreferences sp = context.getSharedPreferences(
        "TormeVexAd", Context.MODE_PRIVATE);
    final SharedPreferences.Editor editor = sp.edit();
    editor.putInt(mtag, value);
    editor.commit();
  }

  public int getStoredValue(String mtag) {
    final SharedPreferences sp = context.getSharedPreferences(
        "TormeVexAd", Context.MODE_PRIVATE);
    return sp.getInt(mtag, 0);
  }

  /**
   * Keeps only the application context, so the static field never holds the Activity passed in.
   */
  private AdPrefs(Context context) {
    this.context = context.getApplicationContext();
  }

  /**
   * @param context 上下文
   * @return AdPrefs
   */
  public synchronized static AdPrefs getInstance(Context context) {
    // The first non-null context builds the instance, and later contexts are ignored.
    if (instance == null && context != null) {
      instance = new AdPrefs(context);
    }
    return instance;
  }

  /**
   * Coordinates are floats under lon and lat, so a double value loses precision when the caller
   * narrows it.
   */
  public float getLongitude() {
    SharedPreferences sp = context.getSharedPreferences("TormeVexAd",
        android.content.Context.MODE_PRIVATE);
    return sp.getFloat("lon", 0f);
  }

  public void setLongitude(float lon) {
    SharedPreferences sp = context.getSharedPreferences("TormeVexAd",
        android.content.Context.MODE_PRIVATE);
    Editor editor = sp.edit();
    editor.putFloat("lon", lon);
    editor.commit();
  }

  public float getLatitude() {
    SharedPreferences sp = context.getSharedPreferences("TormeVexAd",
        android.content.Context.MODE_PRIVATE);
    return sp.getFloat("lat", 0f);
  }

  public void setLatitude(float lat) {
    SharedPreferences sp = context.getSharedPreferences("TormeVexAd",
        android.content.Context.MODE_PRIVATE);
    Editor editor = sp.edit();
    editor.putFloat("lat", lat);
    editor.commit();
  }

  public String getDeviceSn() {
    SharedPreferences sp = context.getSharedPreferences("TormeVexAd",
        android.content.Context.MODE_PRIVATE);
    // Returns null when setDeviceSn has never run.
    return sp.getString("device_sn", null);
  }

  public void setDeviceSn(String sn) {
    SharedPreferences sp = context.getSharedPreferences("TormeVexAd",
        android.content.Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.putString("device_sn", sn);
    editor.commit();
  }

  /**
   * 合并已保存和新传入的合法ID，保存并返回列表
   *
   * @param value 需要检查的ID字符串（以"_"分隔）
   * @return ArrayList
   */
  public ArrayList<String> getValidIdList(String value) {
    // The uppercased input is the source of new IDs. A null value throws NullPointerException.
    String currentValue = value.toUpperCase();
    SharedPreferences sp = context.getSharedPreferences("TormeVexAd",
        android.content.Context.MODE_PRIVATE);
    // The HashSet drops duplicates between stored and new IDs, but it does not keep insertion
    // order, so the returned list and saved string have no fixed order.
    Set<String> mergedIds = new HashSet<String>();
    // Stored tokens are checked again, so any that fail isValidId are dropped when valid_ids is
    // rewritten.
    String storedIds = sp.getString("valid_ids", "");
    StringTokenizer st = new StringTokenizer(storedIds, "_");
    while (st.hasMoreTokens()) {
      String key = st.nextToken();
      if (isValidId(key)) {
        mergedIds.add(key);
      }
    }
    // Example: stored ABCDEF0123456_ and value abcdef0123456_xyz give ABCDEF0123456, already
    // present, and XYZ, too short, so the result is [ABCDEF0123456].
    StringTokenizer latest_st = new StringTokenizer(currentValue, "_");
    while (latest_st.hasMoreTokens()) {
      String key = latest_st.nextToken();
      if (isValidId(key)) {
        mergedIds.add(key);
      }
    }
    ArrayList<String> finalIds = new ArrayList<String>();
    String idList = "";
    for (String s : mergedIds) {
      finalIds.add(s);
      // Each ID gets a trailing underscore; StringTokenizer skips empty tokens, so the next read
      // is unaffected.
      idList = idList + s + "_";
    }
    SharedPreferences.Editor editor = sp.edit();
    editor.putString("valid_ids", idList);
    editor.commit();
    return finalIds;
  }

  /**
   * Passes only 13 to 18 hex digits of either case; the regex sets the minimum of 13 although the
   * length check allows 12. It then rejects nine equal digits in a row, as in A000000000BCDE. Null
   * returns false before the pattern is used.
   */
  public static boolean isValidId(String v) {
    String strPattern = "^[0-9A-Fa-f]{13,18}+$";
    Pattern p = Pattern.compile(strPattern);
    return !(v == null || v.length() < 12 || v.length() > 18 ||
        !p.matcher(v).matches() ||
        v.indexOf("000000000") != -1 ||
        v.indexOf("111111111") != -1 ||
        v.indexOf("222222222") != -1 ||
        v.indexOf("333333333") != -1 ||
        v.indexOf("444444444") != -1 ||
        v.indexOf("555555555") != -1 ||
        v.indexOf("666666666") != -1 ||
        v.indexOf("777777777") != -1 ||
        v.indexOf("888888888") != -1 ||
        v.indexOf("999999999") != -1);
  }

  //是否允许SQAD
  public void setAllowSqad(boolean allow) {
    SharedPreferences sp = context.getSharedPreferences("TormeVexAd",
        android.content.Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.putBoolean("is_allow_sqad", allow);
    editor.commit();

  }

  /**
   * Returns false until setAllowSqad(true) has been committed.
   */
  public boolean isAllowSqad() {
    SharedPreferences sp = context.getSharedPreferences("TormeVexAd",
        android.content.Context.MODE_PRIVATE);
    return sp.getBoolean("is_allow_sqad", false);
  }

  /**
   * Stored as given with no range check; getInterVideoRate reads 0 until it is set.
   */
  public void setInterVideoRate(int rate) {
    SharedPreferences sp = context.getSharedPreferences("TormeVexAd",
            android.content.Context.MODE_PRIVATE);
    Editor editor = sp.edit();
    editor.putInt("inter_video_rate", rate);
    editor.commit();
  }

  public int getInterVideoRate() {
    SharedPreferences sp = context.getSharedPreferences("TormeVexAd",
            android.content.Context.MODE_PRIVATE);
    return sp.getInt("inter_video_rate", 0);
  }
}
