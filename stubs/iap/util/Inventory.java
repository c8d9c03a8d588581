// Stand-in for the Play billing helper's inventory (the billing service is not rebuilt here):
// the purchases that the user owns, by product id.
package iap.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    Map<String, Purchase> mPurchaseMap;

    Inventory(Map<String, Purchase> owned) {
        mPurchaseMap = new HashMap<String, Purchase>(owned);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
