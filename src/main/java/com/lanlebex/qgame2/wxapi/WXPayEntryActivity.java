/*
 * Receives WeChat pay results under the application's wxapi package. The WeChat SDK looks for
 * WXPayEntryActivity in the app package plus ".wxapi", which here matches the build's application
 * id. Each intent is given to the SDK, which calls onReq or onResp. A pay response is summarized
 * as JSON and posted with a MSG_* code to PaymentWxpay.mPayHandler when a payment is pending, and
 * the activity then finishes regardless.
 */
package com.lanlebex.qgame2.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanlebex.payment.wxpay.PaymentWxpay;
import com.lanlebex.payment.wxpay.SdkConfigWechat;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler
{

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created with APP_ID but not registered here, since it is used only to decode the
        // incoming intents.
        api = WXAPIFactory.createWXAPI(this, SdkConfigWechat.APP_ID);
        api.handleIntent(getIntent(), this);

    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.i("WXPayEntryActivity", "wechat pay, onNewIntent ...");

        super.onNewIntent(intent);
        setIntent(intent);
        // setIntent above makes getIntent return this newest intent, which the SDK decodes now.
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req)
    {
        Log.i("WXPayEntryActivity", "wechat pay, onReq, type = " + req.getType() + ", openId = " + req.openId + ", transaction = " + req.transaction);
    }

    @Override
    public void onResp(BaseResp resp)
    {
        Log.i("WXPayEntryActivity", "wechat pay, onResp, errCode = " + resp.errCode + ", errStr = " + resp.errStr);

        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX)
        {

            // Null when no pay call is pending or the earlier result was already delivered. The
            // response is then only logged and the activity still finishes.
            Handler mHandler = PaymentWxpay.mPayHandler;

            Message msg = Message.obtain();

            // Collects the response fields into the string PaymentWxpay passes as the callback
            // message. Keys with null values are removed by put, and put errors are ignored.
            JSONObject js = new JSONObject();
            try
            {
                js.put("openId", resp.openId);
                js.put("errCode", resp.errCode);
                js.put("errStr", resp.errStr);
                js.put("transaction", resp.transaction);
                js.put("channelOrderId", resp.transaction);
                js.put("type", resp.getType());
            }
            catch (Exception ee)
            {}

            // The raw errCode goes in arg1 and becomes the callback code. ERR_OK maps to
            // MSG_SUCCESS and then STATUS_SUCCESS.
            msg.arg1 = resp.errCode;
            msg.obj = js.toString();

            // Only ERR_OK and ERR_USER_CANCEL are distinguished, and every other code is sent as
            // MSG_FAILED.
            switch (resp.errCode)
            {
                case BaseResp.ErrCode.ERR_OK:
                    if (mHandler != null)
                    {
                        msg.what = PaymentWxpay.MSG_SUCCESS;
                        mHandler.sendMessage(msg);
                    }
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    if (mHandler != null)
                    {
                        msg.what = PaymentWxpay.MSG_CANCEL;
                        mHandler.sendMessage(msg);
                    }
                    break;
                default:
                    if (mHandler != null)
                    {
                        msg.what = PaymentWxpay.MSG_FAILED;
                        mHandler.sendMessage(msg);
                    }
                    break;
            }
        }

        // Reached for any response type, so this activity never stays open after WeChat calls
        // back.
        Intent intent = new Intent("callpay");
        setResult(RESULT_OK, intent);

        finish();

    }
}
