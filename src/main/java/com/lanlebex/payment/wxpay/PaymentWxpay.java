/*
 * Starts a WeChat payment from a server response and later turns WeChat's result into an
 * SDKCallback call. pay parses the nested payString JSON into a PayReq and reports STATUS_FAILED
 * at once on a server error or parse failure. It then installs the static mPayHandler, checks that
 * WeChat is installed and sends the request. WXPayEntryActivity receives the response and posts it
 * to mPayHandler with a MSG_* code, and the handler clears itself and calls the callback on the
 * main thread. A pay call must come before the response for the result to be delivered.
 */
package com.lanlebex.payment.wxpay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.lanlebex.payment.base.ChannelPayInfo;
import com.lanlebex.payment.base.SDKCallback;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONObject;

public class PaymentWxpay
{

    /**
     * Message.what values shared with WXPayEntryActivity, which picks one from the WeChat error
     * code.
     */
    public static final int MSG_FAILED = 0;//微信支付失败
    public static final int MSG_SUCCESS = 1;//微信支付成功
    public static final int MSG_CANCEL = 2;//取消微信支付

    /**
     * Static so the separate WXPayEntryActivity can reach the pending payment. Only one payment's
     * callback is held at a time, and a newer pay call replaces it.
     */
    public static Handler mPayHandler;// 微信支付回调下游

    private Activity activity;

    /**
     * 微信支付
     */
    public void pay(Activity activity, ChannelPayInfo channelPayInfo, String appKey, final SDKCallback sdkCallback)
    {
        this.activity = activity;

        PayReq req = new PayReq();

        // Becomes false on a server error or on any parsing exception. In the exception case
        // failMsg keeps its initial text.
        boolean isSentjsonDataSuc = true;
        String failMsg = "prepayid is empty";
        try
        {
            JSONObject jsonObject = new JSONObject(channelPayInfo.getResponse());
            String     errorMsg   = jsonObject.optString("error");

            if (TextUtils.isEmpty(errorMsg))
            {
                // @formatter:off
                String payString = jsonObject.optString("payString"); //服务器微信接口返回的（必要参数）支付结构体
                // payString is itself JSON text, so it is parsed a second time. A missing
                // payString gives an empty string, which makes this constructor throw and lands in
                // the catch.
                jsonObject = new JSONObject(payString);

                req.appId = jsonObject.optString("appid");              //（必要参数）公众账号ID
                req.partnerId = jsonObject.optString("partnerid");          //（必要参数）商户号信息
                req.prepayId = jsonObject.optString("prepayid");            //预支付交易会话ID
                req.packageValue = "Sign=WXPay";      //扩展字段：固定值"Sign=WXPay"
                req.nonceStr = jsonObject.optString("noncestr");            //随机字符串
                // optLong accepts a number or a numeric string, so "1234" becomes "1234", and a
                // missing key becomes "0".
                req.timeStamp = String.valueOf(jsonObject.optLong("timestamp"));            //时间戳

                req.sign = jsonObject.optString("sign");                    //签名
                // @formatter:on
            }
            else
            {
                failMsg = errorMsg;
                isSentjsonDataSuc = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            isSentjsonDataSuc = false;
        }

        if (!isSentjsonDataSuc)
        {
            Log.e("PaymentWxpay", "wechat pay error >>>>> 微信下单失败, 请检查参数是否正确!");
            if (sdkCallback != null)
            {
                sdkCallback.onResult(SDKCallback.STATUS_FAILED, 0, failMsg);
            }

            return;
        }

        /*
         * 消息回调机制
         */
        mPayHandler = new Handler(activity.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                Log.i("PaymentWxpay", "wechat handleMessage been called,callBack to core&unity.code+" + msg.what + " status:" + msg.arg1 + " msg:" + msg.obj);
                // Cleared on first delivery, so a later WeChat response with no new pay call is
                // dropped by the null check in WXPayEntryActivity.
                mPayHandler = null;

                // arg1 carries WeChat's errCode and obj the JSON summary built by
                // WXPayEntryActivity. Any what other than success or cancel counts as failure.
                switch (msg.what)
                {
                    case MSG_SUCCESS: // 微信支付成功
                        if (sdkCallback != null)
                        {
                            sdkCallback.onResult(SDKCallback.STATUS_SUCCESS, msg.arg1, String.valueOf(msg.obj));
                        }
                        break;
                    case MSG_CANCEL: // 取消微信支付
                        if (sdkCallback != null)

                        {
                            sdkCallback.onResult(SDKCallback.STATUS_CANCEL, msg.arg1, String.valueOf(msg.obj));
                        }
                        break;
                    default: // 微信支付失败
                        if (sdkCallback != null)
                        {
                            sdkCallback.onResult(SDKCallback.STATUS_FAILED, msg.arg1, String.valueOf(msg.obj));
                        }
                        break;
                }
            }
        };

        // Reuses the shared instance from AppRegister, creating and registering it on first use.
        IWXAPI msgApi = AppRegister.init(activity);

        boolean isInstalled = msgApi.isWXAppInstalled();
        if (!isInstalled)
        {
            // 未安装
            String errorMsg = "支付失败!微信客户端没有安装";
            if (sdkCallback != null)
            {
                sdkCallback.onResult(SDKCallback.STATUS_FAILED, 0, errorMsg);
            }
            Log.e("PaymentWxpay", "errorCode:" + 0 + ",errorMsg:" + errorMsg);

            return;
        }

        Log.i("PaymentWxpay", "req appId=" + req.appId);
        Log.i("PaymentWxpay", "req partnerId=" + req.partnerId);
        Log.i("PaymentWxpay", "req prepayId=" + req.prepayId);
        Log.i("PaymentWxpay", "req nonceStr=" + req.nonceStr);
        Log.i("PaymentWxpay", "req timeStamp=" + req.timeStamp);

        // The result arrives later through WXPayEntryActivity and mPayHandler, not as a return
        // value here.
        msgApi.sendReq(req);
    }

}
