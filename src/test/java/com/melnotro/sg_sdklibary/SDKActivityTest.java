/*
 * Robolectric tests of SDKActivity and UnityHelper as the game calls them: the launcher entry, the
 * share chooser, the debug-log switch, registering purchasable ids by type, messages to Unity and
 * the hashed Android ID. Messages to the game are not captured directly; unityMessages reads them
 * back from the Android log, where the UnityPlayer used here writes each one. SG_Util and
 * SG_Config keep static state, so setUp resets it before building a fresh resumed activity for
 * each test, and the billing tests reuse both helpers.
 */
package com.melnotro.sg_sdklibary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SDKActivityTest {
    /**
     * Matches the log line of UnitySendMessage to object SG_SDKManager, method JavaCall, which the
     * UnityPlayer used here writes as object.method: message.
     */
    static final String TO_UNITY = "SG_SDKManager.JavaCall: ";

    /** The messages that reached Unity's SG_SDKManager.JavaCall, oldest first. */
    static List<String> unityMessages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            // Only lines with that prefix count, and the prefix is cut: "SG_SDKManager.JavaCall:
            // hello" gives "hello".
            if (item.msg.startsWith(TO_UNITY)) messages.add(item.msg.substring(TO_UNITY.length()));
        }
        return messages;
    }

    /** Clears the process-wide SDK state that earlier tests left. */
    static void resetSdk() {
        // Debug logging goes back on, since one test turns it off and others read the SG_Util log.
        SG_Util.DebugEnable = true;
        SG_Config.SKU_consumes.clear();
        SG_Config.SKU_noconsumes.clear();
        SG_Config.SKU_subscribes.clear();
    }

    SDKActivity activity;

    @Before
    public void setUp() {
        resetSdk();
        activity = Robolectric.buildActivity(SDKActivity.class).setup().get();
    }

    @Test
    public void launcherIntentStartsSdkActivity() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(SDKActivity.class.getName(), info.activityInfo.name);
        assertNotNull(Robolectric.buildActivity(SDKActivity.class, launcher).setup().get());
    }

    @Test
    public void shareTextOpensChooserAroundSendIntent() {
        activity.ShareText("Score", "I scored 100");
        // Robolectric records started intents instead of launching them; this takes the earliest
        // one.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser carries the actual SEND intent as its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Score", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I scored 100", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setDebugEnableSwitchesTheSdkLog() {
        activity.SetDebugEnable(false);
        activity.SetIAP_PublicKey("off");
        // With debug off, the key setter writes nothing under SG_Util.TAG.
        assertTrue(ShadowLog.getLogsForTag(SG_Util.TAG).isEmpty());
        activity.SetDebugEnable(true);
        activity.SetIAP_PublicKey("on");
        // Index 0 holds because the "off" call logged nothing, so the first line is the "on"
        // call's.
        assertEquals("IAP_BASE64ENCODEDPUBLICKEY  =  on", ShadowLog.getLogsForTag(SG_Util.TAG).get(0).msg);
    }

    @Test
    public void addIapItemsListsEachIdOnceUnderItsType() {
        // c1 comes twice and is listed once; an unrecognized type adds x1 to none of the lists.
        activity.AddIapItems(SG_Config.IAP_TYPE_CONSUME, new String[]{"c1", "c2", "c1"});
        activity.AddIapItems(SG_Config.IAP_TYPE_NOCONSUME, new String[]{"n1"});
        activity.AddIapItems(SG_Config.IAP_TYPE_SUBSCRIBE, new String[]{"s1", "s1"});
        activity.AddIapItems("SKU_unknown", new String[]{"x1"});
        // List equality also checks order, so ids keep the order in which they were first added.
        assertEquals(Arrays.asList("c1", "c2"), SG_Config.SKU_consumes);
        assertEquals(Arrays.asList("n1"), SG_Config.SKU_noconsumes);
        assertEquals(Arrays.asList("s1"), SG_Config.SKU_subscribes);
        assertFalse(SG_Config.SKU_consumes.contains("x1") || SG_Config.SKU_noconsumes.contains("x1")
                || SG_Config.SKU_subscribes.contains("x1"));
    }

    @Test
    public void callUnityMethodReachesJavaCall() {
        UnityHelper.callUnityMethod("hello");
        assertEquals(Arrays.asList("hello"), unityMessages());
    }

    @Test
    public void androidIdIsUpperCaseMd5() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        // The MD5 of "abc" in upper-case hex, 32 digits.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", UnityHelper.getAndroidIdFromSetting(activity));
    }
}
