/*
 * Logs a message at debug, warning or error level under a single tag, or drops it entirely when
 * DebugEnable is false.
 */
package com.melnotro.sg_sdklibary;

import android.util.Log;

public final class SG_Util {

    static final String TAG = "SG_SDKAgent";

    // DebugLog
    public enum DebugType{
        Debug,
        Warm,
        Error,
    }
    /**
     * Read on every call, so setting it to false at runtime silences all later output.
     */
    public static Boolean DebugEnable = true;
    public static void Debug(DebugType type,String message)
    {
        if(DebugEnable)
        {
            switch (type)
            {
                case Debug:
                    Log.d(TAG,message);
                    break;
                case Warm:
                    Log.w(TAG,message);
                    break;
                case Error:
                    Log.e(TAG,message);
                    break;

                default:
                    Log.w(TAG,"Unknown DebugType:"+type+"  msg: "+message);
                    break;
            }
        }
    }
}
