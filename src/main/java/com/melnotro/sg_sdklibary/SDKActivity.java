/*
 * Unity player activity that adds a plain-text share chooser and sends purchase setup, product
 * registration and buying to one SG_IAPHelper. Activity results go to that helper before the
 * default handling.
 */
package com.melnotro.sg_sdklibary;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class SDKActivity extends UnityPlayerActivity {

    private SG_IAPHelper sg_iapHelper = new SG_IAPHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sg_iapHelper = new SG_IAPHelper();
    }

    /**
     * Wraps an ACTION_SEND intent carrying subject and body in the system chooser titled "Share
     * via", so the user picks the target app.
     */
    public void ShareText(String subject, String text) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }


    /**
     * Creates the helper again only if the field is null, then passes this activity to it through
     * initIap.
     */
    void InitSDK(){
        if(sg_iapHelper == null){
            sg_iapHelper = new SG_IAPHelper();
        }
        sg_iapHelper.initIap(this);
    }
    void SetDebugEnable(boolean isEnable){
        SG_Util.DebugEnable = isEnable;
    }

    /**
     * Registers each ID one call at a time under the same type string; a null array throws
     * NullPointerException.
     */
    void AddIapItems(String iapType,String[] IDs){
        for (String ID:IDs) {
            sg_iapHelper.AddIapItems(iapType,ID);
        }
    }

    void SetIAP_PublicKey(String publicKey){
        SG_Config.IAP_BASE64ENCODEDPUBLICKEY = publicKey;
        SG_Util.Debug(SG_Util.DebugType.Debug,"IAP_BASE64ENCODEDPUBLICKEY  =  "+publicKey);
    }

    void IapBuy(String productKey){
        sg_iapHelper.IapBuy(this,productKey);
    }

    //检测充值状态
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SG_Util.Debug(SG_Util.DebugType.Debug,"onActivityResult :"+requestCode+","+resultCode);
        // A true return means the helper consumed the result, so the superclass never sees it;
        // otherwise the default handling runs.
        if (!sg_iapHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else{
            SG_Util.Debug(SG_Util.DebugType.Debug,"onActivityResult handled by IABUtil.");
        }
    }
}
