/*
 * Starts an Alipay payment from a server response and reports the outcome through SDKCallback. pay
 * parses the response JSON. A non-empty "error" or a parse failure reports STATUS_FAILED at once,
 * on the calling thread. Otherwise the "payString" order string goes to PayTask on a new thread.
 * The raw result map comes back as a Message to a Handler on the activity's main looper, which
 * maps resultStatus to success, cancel or failure, so asynchronous results reach the callback on
 * the main thread.
 */
package com.lanlebex.payment.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.lanlebex.payment.base.ChannelPayInfo;
import com.lanlebex.payment.base.SDKCallback;

import java.util.Map;

import org.json.JSONObject;

public class PaymentAlipay
{
    /**
     * 支付宝支付
     */
    public void pay(final Activity activity, ChannelPayInfo channelPayInfo, String appKey, final SDKCallback sdkCallback)
    {
        Log.e("Alipay", "orderId==" + channelPayInfo.getOrderId());

        // Bound to the activity's main looper, so handleMessage runs on the UI thread even though
        // the message is sent from the payment thread.
        final Handler handler = new Handler(activity.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                Log.i("Alipay", "alipay " + "支付宝支付回调 " + msg);

                // msg.obj is the Map returned by payV2, since payRunnable below is the only sender
                // to this handler.
                PayResult result = new PayResult((Map<String, String>)msg.obj);
                String resultStatus = result.getResultStatus();
                String strRet = result.getResult();

                // Stays 0 when resultStatus is null or not numeric, because the parse exception is
                // only logged. For "9000" the callback gets code 9000 and an empty message.
                int status = 0;

                try
                {
                    status = Integer.parseInt(resultStatus);

                }
                catch (Exception e)
                {
                    Log.d("Alipay", e.toString());
                }

                // 判断resultStatus 为"9000"则代表支付成功
                if (TextUtils.equals(resultStatus, "9000"))
                {
                    if (sdkCallback != null)
                    {
                        sdkCallback.onResult(SDKCallback.STATUS_SUCCESS, status, "");
                    }
                }
                else
                {
                    // 6001   用户中途取消
                    if (TextUtils.equals(resultStatus, "6001"))
                    {
                        if (sdkCallback != null)
                        {
                            sdkCallback.onResult(SDKCallback.STATUS_CANCEL, status, strRet);
                        }
                    }
                    else
                    {

                        // Any other status, including an unparsable one, is reported as failed
                        // with the SDK's result text as the message.
                        if (sdkCallback != null)
                        {
                            sdkCallback.onResult(SDKCallback.STATUS_FAILED, status, strRet);
                        }
                    }
                }
            }
        };

        String response = channelPayInfo.getResponse();

        try
        {
            JSONObject jsonObject = new JSONObject(response);
            // optString yields an empty string when the key is missing, so only a present,
            // non-empty error stops the payment.
            String   errorMsg     = jsonObject.optString("error");

            if (!TextUtils.isEmpty(errorMsg))
            {

                if (sdkCallback != null)
                {
                    sdkCallback.onResult(SDKCallback.STATUS_FAILED, 0, errorMsg);
                }
            }
            else
            {
                final String orderInfo = jsonObject.optString("payString");//服务器支付宝接口返回的（必要参数）支付结构体

                Log.d("Alipay", "orderInfo==" + orderInfo);

                Runnable payRunnable = new Runnable()
                {

                    @Override
                    public void run()
                    {
                        PayTask alipay = new PayTask(activity);
                        // payV2 blocks until the Alipay flow finishes, which is why it runs off
                        // the main thread. The true argument lets the SDK show its loading UI.
                        Map<String, String> result = alipay.payV2(orderInfo, true);
                        Log.i("msp", result.toString());

                        Message msg = new Message();
                        msg.obj = result;
                        handler.sendMessage(msg);
                    }
                };

                // 在后台线程中调用支付
                Thread payThread = new Thread(payRunnable);
                payThread.start();

            }
        }
        catch (Exception e)
        {
            // A null or malformed response makes the JSONObject constructor throw, and the failure
            // is reported with code 0 and the exception text.
            Log.e("Alipay", e.toString());
            if (sdkCallback != null)
            {
                sdkCallback.onResult(SDKCallback.STATUS_FAILED, 0, e.toString());
            }
        }
    }
}
