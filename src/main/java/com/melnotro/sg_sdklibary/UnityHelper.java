/*
 * Bridges to Unity and derives a device ID. callUnityMethod sends any object's string form to the
 * GameObject and method named in SG_Config. getAndroidIdFromSetting returns the device's
 * ANDROID_ID as an upper-case MD5 hex string.
 */
package com.melnotro.sg_sdklibary;

import android.content.Context;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UnityHelper
{
    public static void callUnityMethod(Object arg) {
        //第一个参数为 unity 场景中的 GameObject名，第二个参数为该 GameObject 上接收消息的方法名
        UnityPlayer.UnitySendMessage(SG_Config.UNITY_OBJECT_NAME, SG_Config.UNITY_METHOD_NAME, "" + arg);
    }

    public static String getAndroidIdFromSetting(Context context)
    {
        String android_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        return md5(android_id).toUpperCase(); //32 length
    }

    private static String md5(String input) {

        String md5 = "";

        try {

            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(input.getBytes());

            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {

                // Masking with 0xFF maps a negative byte into 0–255, and the loop pads to two
                // digits: byte 0x0A gives "a", then "0a". Sixteen digest bytes therefore always
                // give 32 characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }

            md5 = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
        }
        return md5;
    }
}
