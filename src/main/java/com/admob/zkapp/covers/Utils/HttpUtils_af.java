/*
 * Keeps shared static identifiers and offers one helper that turns tokens into a URL and passes it
 * on.
 */
package com.admob.zkapp.covers.Utils;

import android.content.Context;

public class HttpUtils_af {
    public static String id = "YOUR_APP_ID";
    public static String appkey = "YOUR_APP_KEY";
    public static String stringkey = "YOUR_STRING_KEY";


    /**
     * Builds the URL with HttpAdress_af.App_url, handing it every token argument, then passes that
     * URL with the same context to HttpUrl_af.success.
     */
    public static void appSends(Context context, String apptoken, String event_token, String device_token, String deep_sub1, String deep_sub2, String deep_sub3, String deep_sub4){
        com.admob.zkapp.covers.parses.HttpUrl_af.success(context,HttpAdress_af.App_url(context,apptoken, event_token,device_token,deep_sub1,deep_sub2,deep_sub3,deep_sub4));
    }
}
