/*
 * Lets Unity drive Google Play in-app billing through IabHelper and sends each outcome back as a
 * pipe-delimited message. initIap creates the helper, and once setup succeeds it queries the
 * inventory. That query re-consumes one pending consumable, sends a Restore message for each owned
 * non-consumable and sends a Subs JSON array for subscriptions. IapBuy starts a purchase flow
 * whose result must come back through handleActivityResult to mPurchaseFinishedListener, which
 * either consumes the item and reports it later or reports it at once. AddIapItems fills the
 * SG_Config SKU lists that classify purchases, so SKUs must be registered before buying or
 * querying.
 */
package com.melnotro.sg_sdklibary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import iap.util.IabHelper;
import iap.util.IabResult;
import iap.util.Inventory;
import iap.util.Purchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SG_IAPHelper
{
    /*--------------------------------------1.IAP参数配置---------------------------------------------------*/

    static String      SKU_consume = "";    // 消费商品ID
    static String      SKU_noconsume = "";  // 非消费商品ID

    /**
     * Passed to both launch calls so that handleActivityResult can match the request code the
     * activity forwards.
     */
    static final int RC_REQUEST = 10001; // request code for purchase flow

    static final String TAG = "melnotro";  // 日志输出TAG

    /**
     * Null until initIap runs; the callbacks, IapBuy and handleActivityResult check for null and
     * return early.
     */
    IabHelper mHelper;              // google in-app billing helper object

    boolean mIsPremium = false;

    /*-------------------------------------2.googlePlay回调处理-----------------------------------------------------*/

    // 发放补给
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        // On failure, a result whose text contains "Already Owned" is re-reported to Unity as a
        // non-consumable Purchase, and any other failure sends Canceled. On success, the SKU list
        // that holds the item decides the path: consumables are consumed first, while
        // non-consumables and subscriptions are reported at once. A SKU in none of the three lists
        // sends no message.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase:" + purchase);

            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                // An exception while building the re-delivery message is only logged, so Unity
                // receives neither Purchase nor Canceled in that case.
                try {
                    if (result.toString().indexOf("Already Owned") != -1) {
                        Log.d(TAG, "尝试对已购买商品重新发放!");
                        UnityHelper.callUnityMethod("Purchase|"+GetPurchaseArray(SG_Config.IAP_TYPE_NOCONSUME, purchase.getSku(), purchase.getSignature(),purchase.getOriginalJson(),purchase.getDeveloperPayload(),purchase.getToken()));

                    } else {
                        //fail 取消
                        UnityHelper.callUnityMethod("Canceled|???");
                    }
                }
                catch (Exception e){
                    Log.d(TAG, "已购买商品发放错误: "+e.toString());
                }
            }
            else{
                Log.d(TAG, "Purchase successful.");
                // Lists are checked in the order consumable, non-consumable, subscription, so a
                // SKU registered under two types follows the first match.
                if (SG_Config.SKU_consumes.contains(purchase.getSku())){
                    Log.d(TAG, "购买消费商品成功：" + purchase.getSku());
                    //2.发放 针对「消耗品」
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
                //判断购买的「非消耗品」
                else if (SG_Config.SKU_noconsumes.contains(purchase.getSku()))
                {
                    Log.d(TAG, "购买一次性商品成功：" + purchase.getSku());
                    mIsPremium = true;
                    UnityHelper.callUnityMethod("Purchase|"+GetPurchaseArray(SG_Config.IAP_TYPE_NOCONSUME, purchase.getSku(), purchase.getSignature(),purchase.getOriginalJson(),purchase.getDeveloperPayload(),purchase.getToken()));
                }
                else if (SG_Config.SKU_subscribes.contains(purchase.getSku()))
                {
                    Log.d(TAG, "订阅成功：" + purchase.getSku());
                    UnityHelper.callUnityMethod("Purchase|"+GetPurchaseArray(SG_Config.IAP_TYPE_SUBSCRIBE, purchase.getSku(), purchase.getSignature(),purchase.getOriginalJson(),purchase.getDeveloperPayload(),purchase.getToken()));
                }
            }
        }
    };

    // 主动获取GooglePlay已经购买商品信息
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        // Runs from the setup callback; a failed query returns without sending anything to Unity.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            Log.d(TAG, "Query inventoryfinished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure())
            {
                return;
            }
            else
                Log.d(TAG, "Query inventorywas successful.");

            //2.需要重新发放的 从这里拿 「消耗品」
            for (int i = 0, n = SG_Config.SKU_consumes.size(); i < n; i++){
                String productID = SG_Config.SKU_consumes.get(i);

                if(inventory == null)
                    break;

                if(inventory.hasPurchase(productID)) {
                    Log.d(TAG,"发放没有成功发放的消费商品："+productID);
                    // mReConsumeFinishedListener only logs, so no Purchase message reaches Unity
                    // for this re-consumed item.
                    mHelper.consumeAsync(inventory.getPurchase(productID), mReConsumeFinishedListener);
                    break;
                }
            }
            //从这里拿 「非消耗品」 的状态
            for (int i = 0,n = SG_Config.SKU_noconsumes.size(); i < n; i++){
                String productID = SG_Config.SKU_noconsumes.get(i);

                if(inventory == null)
                    break;

                if(inventory.hasPurchase(productID)){
                    Log.d(TAG,"已购买一次性商品： "+productID);
                    UnityHelper.callUnityMethod("Restore|"+productID);
                }
            }

            //3.订阅商品查询
            JSONArray _array = new JSONArray();
            for (int i = 0, n = SG_Config.SKU_subscribes.size(); i < n; i++){
                if(inventory == null)
                    break;
                Purchase newpremiumPurchase = inventory.getPurchase(SG_Config.SKU_subscribes.get(i));
                Log.d(TAG,"newpremiumPurchase = " + newpremiumPurchase + "  ->  " + ((newpremiumPurchase != null)?"  verify:"+verifyDeveloperPayload(newpremiumPurchase):"null"));
                if (newpremiumPurchase == null || !verifyDeveloperPayload(newpremiumPurchase)) {
                    Log.d(TAG,"没有订阅这个商品 :"+ SG_Config.SKU_subscribes.get(i));
                    continue;
                }

                // Only purchases whose item type is "subs" are added to the array.
                if (!newpremiumPurchase.getItemType().equals("subs"))
                    continue;

                // Each entry carries the SKU, the purchase time and the auto-renew flag, under the
                // keys id, time and autoRenewing.
                JSONObject _data = new JSONObject();
                Log.d(TAG,"订阅商品 ： "+ newpremiumPurchase.getSku() + " @ " + newpremiumPurchase.getPurchaseTime());
                try {
                    _data.put("id", newpremiumPurchase.getSku());
                    _data.put("time", newpremiumPurchase.getPurchaseTime());
                    _data.put("autoRenewing",newpremiumPurchase.getIfSubsAutoRenewing());
                    _array.put(_data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG,"订阅商品信息 ： Subs|"+_array.toString());
            UnityHelper.callUnityMethod("Subs|"+_array.toString());

            Log.d(TAG, "Initial inventoryquery finished; enabling main UI.");
        }
    };

    /**
     * Wraps one purchase's fields in a single-element JSON array; callers prepend "Purchase|", so
     * Unity receives Purchase|[{...}] with itemType, productID, signature, receipt,
     * developerPayload and token.
     */
    private JSONArray GetPurchaseArray(String itemType,String productID,String signature,String receipt,String developerPayload,String token)
    {
        JSONArray _array = new JSONArray();

        JSONObject _data = new JSONObject();
        Log.d(TAG,"购买商品 ： "+ itemType + " -> "+productID);
        try {
            _data.put("itemType", itemType);
            _data.put("productID", productID);
            _data.put("signature", signature);
            _data.put("receipt", receipt);
            _data.put("developerPayload", developerPayload);
            _data.put("token", token);
            _array.put(_data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return _array;
    }

    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    // 消费商品监听
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Reached after consumeAsync from a successful purchase. Success reports a consumable
        // Purchase to Unity, and failure sends Canceled with the SKU.
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            Log.d(TAG, "Consumptionfinished. Purchase: " + purchase + ", result: " +result);

            if (mHelper == null) return;

            if (result.isSuccess()) {
                //2.商品发放成功 通知 Unity
                Log.d(TAG, "发放消费商品：" + purchase.getSku() + " [DeveloperPayload]: " + purchase.getDeveloperPayload()+"  [token]:"+purchase.getToken());
                UnityHelper.callUnityMethod("Purchase|"+GetPurchaseArray(SG_Config.IAP_TYPE_CONSUME, purchase.getSku(), purchase.getSignature(),purchase.getOriginalJson(),purchase.getDeveloperPayload(),purchase.getToken()));
            }
            else{
                Log.d(TAG, "Error whileconsuming: " +result);
                UnityHelper.callUnityMethod("Canceled|"+purchase.getSku());
            }
            Log.d(TAG, "End consumptionflow.");
        }
    };
    // 消费商品监听
    IabHelper.OnConsumeFinishedListener mReConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Used only by the inventory re-consume path. It logs the outcome, sends nothing to Unity,
        // and catches any exception so the callback never throws.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            try
            {
                Log.d(TAG, "reConsume: Consumptionfinished. reConsume Purchase: " + purchase + ", result: " + result);

                if (mHelper == null) return;

                if (result.isSuccess()) {
                    Log.d(TAG, "reConsume: 发放消费商品" + purchase);
                } else {
                    Log.d(TAG, "reConsume: Error while reConsuming: " + result);
                }
                Log.d(TAG, "reConsume: End consumptionflow.");
            }
            catch (Exception e)
            {
                Log.e(TAG,"reConsume Error: " + e.toString());
            }
        }
    };

    /**
     * Registers a SKU under one of the three type constants. A repeated ID is skipped by the
     * contains check, so calling this twice with the same consumable ID leaves one entry. An
     * unknown type is only logged.
     */
    public void AddIapItems(String type,String itemID)
    {
        SG_Util.Debug(SG_Util.DebugType.Debug,"AddIapItems -> " + type + " : "+ itemID);
        switch (type){
            case SG_Config.IAP_TYPE_CONSUME:
                if(!SG_Config.SKU_consumes.contains(itemID))
                    SG_Config.SKU_consumes.add(itemID);
                break;
            case SG_Config.IAP_TYPE_NOCONSUME:
                if(!SG_Config.SKU_noconsumes.contains(itemID))
                    SG_Config.SKU_noconsumes.add(itemID);
                break;
            case SG_Config.IAP_TYPE_SUBSCRIBE:
                if(!SG_Config.SKU_subscribes.contains(itemID))
                    SG_Config.SKU_subscribes.add(itemID);
                break;
            default:
                SG_Util.Debug(SG_Util.DebugType.Debug,"AddIapItems : unknown type -> "+type);
                break;
        }
    }

    /**
     * Setup is asynchronous, so restore and subscription messages reach Unity some time after this
     * method returns, and only if setup succeeds.
     */
    public void initIap(Context ctx)
    {
        //初始化 IabHelper
        mHelper = new IabHelper(ctx, SG_Config.IAP_BASE64ENCODEDPUBLICKEY);
        mHelper.enableDebugLogging(true, TAG);

        //开启购买服务
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                if (!result.isSuccess()) {
                    Log.d(TAG, "Problemsetting up in-app billing: " + result);
                    return;
                }
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;
                Log.d(TAG, "Setupsuccessful. Querying inventory.");

                // Clears any async-operation flag the helper still holds before the inventory
                // query starts.
                mHelper.flagEndAsync();
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    /**
     * Does nothing before initIap. SKUs in the subscription list start a subscription flow; any
     * other SKU, registered or not, starts a normal in-app flow. The result arrives only if the
     * activity forwards onActivityResult to handleActivityResult.
     */
    public void IapBuy(Activity act,String buykey)
    {
        Log.d(TAG,"Pay:"+buykey);
        if (mHelper != null)
        {
            String payload = "";
                if(SG_Config.SKU_subscribes.contains(buykey)) {
                    Log.d(TAG, "发起订阅:" + buykey);
                    mHelper.launchSubscriptionPurchaseFlow(act, buykey,
                            RC_REQUEST, mPurchaseFinishedListener, payload);
                }
                else {
                    Log.d(TAG, "发起内购:" + buykey);
                    mHelper.launchPurchaseFlow(act, buykey,
                            RC_REQUEST, mPurchaseFinishedListener, payload);
                }
        }
    }


    //用于 act 的 onActivityResult() 调用
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when billing was never initialised; otherwise IabHelper decides whether
        // the result belongs to its purchase flow.
        if (mHelper == null) return false;
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

}
