// Stand-in for the Play billing helper's purchase (the billing service is not rebuilt here): the
// store's signed purchase data, a JSON object, with the values read from it.
package iap.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    String mItemType;
    String mOriginalJson;
    String mSignature;
    JSONObject mData;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mData = new JSONObject(jsonPurchaseInfo);
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mData.optString("productId");
    }

    public long getPurchaseTime() {
        return mData.optLong("purchaseTime");
    }

    public String getDeveloperPayload() {
        return mData.optString("developerPayload");
    }

    public String getToken() {
        return mData.optString("purchaseToken");
    }

    public boolean getIfSubsAutoRenewing() {
        return mData.optBoolean("autoRenewing");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase(" + mItemType + "): " + mOriginalJson;
    }
}
