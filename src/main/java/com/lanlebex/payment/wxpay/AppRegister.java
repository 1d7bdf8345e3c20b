/*
 * Keeps one static WeChat IWXAPI that PaymentWxpay gets through init. init creates and registers
 * it lazily, with signature checking on. A received broadcast replaces it with a newly created
 * instance registered under APP_ID.
 */
package com.lanlebex.payment.wxpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver
{

    private static IWXAPI wxapi;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        wxapi = WXAPIFactory.createWXAPI(context, null);
        wxapi.registerApp(SdkConfigWechat.APP_ID);
    }

    public static IWXAPI init(Context context)
    {
        if (wxapi == null)
        {
            wxapi = WXAPIFactory.createWXAPI(context, SdkConfigWechat.APP_ID, true);
            wxapi.registerApp(SdkConfigWechat.APP_ID);
        }

        return wxapi;
    }

}
