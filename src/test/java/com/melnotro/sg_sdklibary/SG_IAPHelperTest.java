/*
 * Purchase tests for SDKActivity with the billing helper of iap.util: setUp gives the activity the
 * public half of STORE_KEYS, each test registers its SKUs and calls InitSDK, and buy() then calls
 * IapBuy, takes the purchase screen it started and hands it back a result through the shadow,
 * which calls onActivityResult. What reached the game is read from the log with
 * SDKActivityTest.unityMessages. Owned purchases live in a static map of that helper which nothing
 * here clears, so each test uses SKUs of its own.
 */
package com.melnotro.sg_sdklibary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.List;

/** Billing through SDKActivity; the test plays the store, signing its answers with its own key. */
@RunWith(RobolectricTestRunner.class)
public class SG_IAPHelperTest {
    /**
     * Answers signed with STORE_KEYS pass verification; OTHER_KEYS signs the answers that must
     * fail it.
     */
    static final KeyPair STORE_KEYS = newKeyPair();
    static final KeyPair OTHER_KEYS = newKeyPair();

    static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // Static field initializers cannot throw checked exceptions, so failures become an
            // AssertionError.
            throw new AssertionError(e);
        }
    }

    SDKActivity activity;

    @Before
    public void setUp() {
        SDKActivityTest.resetSdk();
        activity = Robolectric.buildActivity(SDKActivity.class).setup().get();
        // The key goes over as the Base64 of its X.509 encoding, the form that verifyPurchase
        // decodes.
        activity.SetIAP_PublicKey(Base64.encodeToString(STORE_KEYS.getPublic().getEncoded(), Base64.NO_WRAP));
    }

    /** The store's answer for a paid product, signed with the given key. */
    static Intent paidAnswer(String sku, PrivateKey key) throws Exception {
        // purchaseTime, in milliseconds, comes back as the subscription's time, and the token as
        // "token-" plus the SKU.
        String json = new JSONObject().put("productId", sku).put("purchaseTime", 1700000000000L)
                .put("purchaseToken", "token-" + sku).put("developerPayload", "")
                .put("autoRenewing", true).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        // The signature covers the exact bytes of this JSON string, so the receipt must reach the
        // helper unchanged to verify.
        signer.update(json.getBytes());
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }

    /** Buys sku and gives the store's answer to the started purchase screen; returns that screen. */
    Intent buy(String sku, int resultCode, Intent answer) {
        activity.IapBuy(sku);
        // Null if IapBuy started no screen, as for a product already owned.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no purchase screen for " + sku, screen);
        // receiveResult calls onActivityResult with the request code the screen was started with.
        shadowOf(activity).receiveResult(screen.intent, resultCode, answer);
        return screen.intent;
    }

    static String lastUnityMessage() {
        List<String> messages = SDKActivityTest.unityMessages();
        return messages.get(messages.size() - 1);
    }

    /** The one purchase of a Purchase|[…] message, checked against the signed answer. */
    static JSONObject purchaseSent(String itemType, String sku, Intent answer) throws Exception {
        String message = lastUnityMessage();
        assertTrue(message, message.startsWith("Purchase|"));
        // The text after "Purchase|" is a JSON array; only its first element is checked.
        JSONObject purchase = new JSONArray(message.substring("Purchase|".length())).getJSONObject(0);
        assertEquals(itemType, purchase.getString("itemType"));
        assertEquals(sku, purchase.getString("productID"));
        assertEquals(answer.getStringExtra("INAPP_DATA_SIGNATURE"), purchase.getString("signature"));
        assertEquals(answer.getStringExtra("INAPP_PURCHASE_DATA"), purchase.getString("receipt"));
        assertEquals("token-" + sku, purchase.getString("token"));
        return purchase;
    }

    @Test
    public void paidConsumableIsConsumedThenSent() throws Exception {
        activity.AddIapItems(SG_Config.IAP_TYPE_CONSUME, new String[]{"coins_a"});
        activity.InitSDK();
        Intent answer = paidAnswer("coins_a", STORE_KEYS.getPrivate());
        buy("coins_a", Activity.RESULT_OK, answer);
        // itemType names the list the SKU was added to.
        purchaseSent("SKU_consumes", "coins_a", answer);
        // Consumed, so it can be bought again.
        buy("coins_a", Activity.RESULT_CANCELED, null);
    }

    @Test
    public void paidOneTimeProductIsSentRestoredAndRedelivered() throws Exception {
        activity.AddIapItems(SG_Config.IAP_TYPE_NOCONSUME, new String[]{"no_ads_a"});
        activity.InitSDK();
        Intent answer = paidAnswer("no_ads_a", STORE_KEYS.getPrivate());
        buy("no_ads_a", Activity.RESULT_OK, answer);
        purchaseSent("SKU_noconsumes", "no_ads_a", answer);

        activity.InitSDK();
        // A second InitSDK finds the one-time product owned and reports it to the game as
        // Restore|no_ads_a.
        assertTrue(SDKActivityTest.unityMessages().contains("Restore|no_ads_a"));

        // Clears the log so the check below can only see the message from this IapBuy.
        ShadowLog.reset();
        activity.IapBuy("no_ads_a");
        // Already owned, so no screen starts and the earlier purchase is sent again with the same
        // receipt and signature.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        purchaseSent("SKU_noconsumes", "no_ads_a", answer);
    }

    @Test
    public void paidSubscriptionGoesThroughSubscriptionFlowAndIsListed() throws Exception {
        activity.AddIapItems(SG_Config.IAP_TYPE_SUBSCRIBE, new String[]{"vip_a"});
        activity.InitSDK();
        // Nothing is owned yet, so the subscription list is an empty JSON array.
        assertEquals("Subs|[]", lastUnityMessage());

        Intent answer = paidAnswer("vip_a", STORE_KEYS.getPrivate());
        Intent screen = buy("vip_a", Activity.RESULT_OK, answer);
        // Subscriptions go through launchSubscriptionPurchaseFlow, which marks the screen "subs".
        assertEquals("subs", screen.getStringExtra("itemType"));
        purchaseSent("SKU_subscribes", "vip_a", answer);

        activity.InitSDK();
        String message = lastUnityMessage();
        assertTrue(message, message.startsWith("Subs|"));
        JSONObject sub = new JSONArray(message.substring("Subs|".length())).getJSONObject(0);
        assertEquals("vip_a", sub.getString("id"));
        // The purchaseTime from the signed JSON, in milliseconds.
        assertEquals(1700000000000L, sub.getLong("time"));
        assertTrue(sub.getBoolean("autoRenewing"));
    }

    @Test
    public void initSdkConsumesAnOwnedConsumable() throws Exception {
        // Bought before it was listed as consumable, so the purchase was not consumed.
        activity.InitSDK();
        Intent answer = paidAnswer("coins_b", STORE_KEYS.getPrivate());
        buy("coins_b", Activity.RESULT_OK, answer);
        activity.AddIapItems(SG_Config.IAP_TYPE_CONSUME, new String[]{"coins_b"});
        activity.IapBuy("coins_b");
        assertNull("still owned", shadowOf(activity).getNextStartedActivityForResult());

        // InitSDK's inventory pass consumes the owned consumable, so buy finds a screen again.
        activity.InitSDK();
        buy("coins_b", Activity.RESULT_CANCELED, null);
    }

    @Test
    public void cancelledOrBadlySignedAnswersAreCanceled() throws Exception {
        activity.AddIapItems(SG_Config.IAP_TYPE_CONSUME, new String[]{"coins_c"});
        activity.InitSDK();
        buy("coins_c", Activity.RESULT_CANCELED, null);
        // A user cancel reaches the game as Canceled|???.
        assertEquals("Canceled|???", lastUnityMessage());

        // Cleared so that the second check cannot pass on the first cancel's message.
        ShadowLog.reset();
        // Signed with the other key, the answer fails verification and is reported the same way as
        // a cancel.
        buy("coins_c", Activity.RESULT_OK, paidAnswer("coins_c", OTHER_KEYS.getPrivate()));
        assertEquals("Canceled|???", lastUnityMessage());
    }

    @Test
    public void resultWithAnotherRequestCodeIsNotTakenByTheHelper() throws Exception {
        activity.AddIapItems(SG_Config.IAP_TYPE_CONSUME, new String[]{"coins_d"});
        activity.InitSDK();
        activity.IapBuy("coins_d");
        ShadowLog.reset();
        // The helper keeps the request code of the flow it started, so a different code leaves the
        // result unclaimed.
        activity.onActivityResult(SG_IAPHelper.RC_REQUEST + 1, Activity.RESULT_OK,
                paidAnswer("coins_d", STORE_KEYS.getPrivate()));
        assertTrue(SDKActivityTest.unityMessages().isEmpty());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SG_Util.TAG)) {
            // That log line would mean the result was passed to the helper as its own.
            assertFalse(item.msg, item.msg.contains("handled by IABUtil"));
        }
    }
}
