package com.melnotro.sg_sdklibary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPairGenerator;

/**
 * The start: does the Unity game's part, which can't run here, and no more. It launches
 * SDKActivity and makes the calls that the game's scripts make through JNI; every Android log
 * line is printed, and the lines tagged "Unity" are what reached the game.
 * Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        SDKActivity activity = Robolectric.buildActivity(SDKActivity.class).setup().get();

        activity.SetDebugEnable(true);
        // The game ships its Play public key; this example has no store, so any key will do.
        activity.SetIAP_PublicKey(Base64.encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));
        activity.AddIapItems(SG_Config.IAP_TYPE_CONSUME, new String[]{"coins_100", "coins_500"});
        activity.AddIapItems(SG_Config.IAP_TYPE_NOCONSUME, new String[]{"remove_ads", "unlock_all"});
        activity.AddIapItems(SG_Config.IAP_TYPE_SUBSCRIBE, new String[]{"vip_week", "vip_month"});
        activity.InitSDK();

        activity.IapBuy("coins_100");
        // The user closes the store's purchase screen.
        ShadowActivity.IntentForResult purchaseScreen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(purchaseScreen.intent, Activity.RESULT_CANCELED, null);

        activity.ShareText("My score", "I scored 100 points!");
        System.out.println("Started: " + shadowOf(activity).getNextStartedActivity());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        System.out.println("Device id: " + UnityHelper.getAndroidIdFromSetting(activity));
    }
}
