/*
 * Tests of the AdPrefs singleton on the Robolectric application: show times and counts for inter,
 * banner and video ads, values stored under a tag, device serial and coordinates, merging of valid
 * ids with those stored earlier, the rules of isValidId, and two switches. Stored times are
 * checked between readings taken before and after the calls rather than exactly. Several tests
 * expect nothing stored yet, such as a null serial or a false switch.
 */
package com.tormevex.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AdPrefsTest {
    AdPrefs prefs;

    @Before
    public void setUp() {
        prefs = AdPrefs.getInstance(RuntimeEnvironment.getApplication());
    }

    static void assertBetween(long low, long value, long high) {
        assertTrue(low + " <= " + value + " <= " + high, low <= value && value <= high);
    }

    static int nowSeconds() {
        // Whole seconds, by the same division as TimeUtil.getCurrentTime.
        return (int) (System.currentTimeMillis() / 1000);
    }

    @Test
    public void adTimesAndCountsAreStoredPerKind() {
        int before = nowSeconds();
        prefs.updateInterTime();
        prefs.updateBannerTime();
        prefs.updateVideoTime();
        prefs.setInterTimes(1);
        prefs.setBannerTimes(2);
        prefs.setVideoTimes(3);
        int after = nowSeconds();
        assertBetween(before, prefs.getInterLastTime(), after);
        assertBetween(before, prefs.getBannerLastTime(), after);
        assertBetween(before, prefs.getVideoLastTime(), after);
        assertEquals(Arrays.asList(1, 2, 3),
                Arrays.asList(prefs.getInterTimes(), prefs.getBannerTimes(), prefs.getVideoTimes()));
    }

    @Test
    public void taggedValuesReadBack() {
        long before = System.currentTimeMillis();
        prefs.recordTime("seconds");
        prefs.saveCurrentMillis("millis");
        prefs.saveCurrentTime("time");
        prefs.putStoredCount("count", 5);
        prefs.putStoredInt("value", 7);
        long after = System.currentTimeMillis();
        // recordTime keeps seconds, so its bounds are the milliseconds divided by 1000; the other
        // two keep milliseconds.
        assertBetween(before / 1000, prefs.getStoredInt("seconds"), after / 1000);
        assertBetween(before, prefs.getStoredTime("millis"), after);
        assertBetween(before, prefs.getStoredLong("time"), after);
        assertEquals(5, prefs.getStoredCounter("count"));
        assertEquals(7, prefs.getStoredValue("value"));
        // A tag never written reads 0.
        assertEquals(0, prefs.getStoredCounter("never"));
    }

    @Test
    public void deviceFactsReadBack() {
        assertNull(prefs.getDeviceSn());
        prefs.setDeviceSn("SN-42");
        prefs.setLongitude(116.4f);
        prefs.setLatitude(39.9f);
        assertEquals("SN-42", prefs.getDeviceSn());
        // Delta 0: the float reads back exactly as stored.
        assertEquals(116.4f, prefs.getLongitude(), 0f);
        assertEquals(39.9f, prefs.getLatitude(), 0f);
    }

    @Test
    public void validIdsAreMergedWithThoseStoredBefore() {
        // Split on "_": the lower-case id is upper-cased and merges with its twin, 12AB is too
        // short and ZZ23456789ABCD is not hex, leaving one id.
        assertEquals(Arrays.asList("0123456789ABCD"),
                prefs.getValidIdList("0123456789abcd_0123456789ABCD_12AB_ZZ23456789ABCD"));
        // The second call returns the id kept from the first call plus the new one; compared as
        // sets, since order is not asserted.
        assertEquals(new HashSet<String>(Arrays.asList("0123456789ABCD", "FEDCBA98765432")),
                new HashSet<String>(prefs.getValidIdList("fedcba98765432")));
    }

    @Test
    public void isValidIdRules() {
        // Eight zeros in a row still pass, while nine equal digits fail below.
        assertTrue(AdPrefs.isValidId("123400000000AB"));
        assertFalse(AdPrefs.isValidId("0123456789AB"));          // too short
        assertFalse(AdPrefs.isValidId("0123456789ABCDEF012"));   // too long
        assertFalse(AdPrefs.isValidId("0123456789ABCG"));        // not hex
        assertFalse(AdPrefs.isValidId("123000000000AB"));        // nine equal digits
        // The same rule for a run of nine 7s.
        assertFalse(AdPrefs.isValidId("AB777777777CDE"));
        assertFalse(AdPrefs.isValidId(null));
    }

    @Test
    public void switchesReadBack() {
        assertFalse(prefs.isAllowSqad());
        prefs.setAllowSqad(true);
        prefs.setInterVideoRate(30);
        assertTrue(prefs.isAllowSqad());
        assertEquals(30, prefs.getInterVideoRate());
    }
}
