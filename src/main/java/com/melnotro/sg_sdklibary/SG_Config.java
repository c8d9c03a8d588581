/*
 * Holds constants and mutable static state shared by the SDK classes: the Unity object and method
 * names, callback tags, product-type strings, three product-ID lists and a public key string set
 * at run time.
 */
package com.melnotro.sg_sdklibary;

import java.util.ArrayList;
import java.util.List;

public class SG_Config {
    public static final String CallBack_Tag = "|";
    public static final String UNITY_OBJECT_NAME = "SG_SDKManager";
    public static final String UNITY_METHOD_NAME = "JavaCall";

    public static final String CALLBACK_IAP_PURCHASED = "Purchase";
    public static final String CALLBACK_IAP_SUBS = "Subs";
    public static final String CALLBACK_IAP_CANCELED = "Canceled";
    public static final String CALLBACK_IAP_RESTORE = "Restore";

    public static final String CALLBACK_AD_Video_ON_CLOSED = "OnVideoAdClosed";
    public static final String CALLBACK_AD_Video_ON_REWARD = "OnVideoAdReward";
    public static final String CALLBACK_AD_INTER_ON_CLOSED = "OnInterAdClosed";

    /**
     * Stays empty until SDKActivity.SetIAP_PublicKey assigns it.
     */
    public static String IAP_BASE64ENCODEDPUBLICKEY = "";

    public static final String AD_LIST_URL = "http://adx.noahmob.com/apidomain/apiStaticUrl/VideoAdForGame";


    /**
     * Each type string equals the name of one of the three lists below.
     */
    public static final String IAP_TYPE_CONSUME = "SKU_consumes";
    public static final String IAP_TYPE_NOCONSUME = "SKU_noconsumes";
    public static final String IAP_TYPE_SUBSCRIBE = "SKU_subscribes";

    /**
     * Plain static ArrayLists with no locking of their own, shared by every caller in the process.
     */
    public static List<String> SKU_consumes = new ArrayList<String>();
    public static List<String> SKU_noconsumes = new ArrayList<String>();
    public static List<String> SKU_subscribes = new ArrayList<String>();


}
