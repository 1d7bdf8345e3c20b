/*
 * Public mutable WeChat settings; AppRegister and both entry activities read APP_ID.
 */
package com.lanlebex.payment.wxpay;

public class SdkConfigWechat {
    public static String KEY_WECHAT_APP_ID = "wechat_appid";
    /**
     * 微信开放平台appId
     */
    public static String APP_ID = "YOUR_WECHAT_APP_ID";
}
