/*
 * Checks PaymentWxpay against the WeChatApp helper: a payString becomes a PayReq started in
 * WeChat, and WeChat's answer comes back to the callback through the app's WXPayEntryActivity.
 * Failures are reported without a request reaching WeChat, and a refresh broadcast makes the app
 * register with WeChat. Each test starts with AppRegister's static wxapi cleared, and a test that
 * needs WeChat installs it before paying.
 */
package com.lanlebex.payment.wxpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.lanlebex.payment.base.ChannelPayInfo;
import com.lanlebex.payment.base.SDKCallback;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import wechat.WeChatApp;

@RunWith(RobolectricTestRunner.class)
public class PaymentWxpayTest
{
    /**
     * The numeric timestamp inside payString is expected to reach PayReq as the string 1700000000.
     */
    private static final String ANSWER = "{\"payString\": \"{\\\"appid\\\": \\\"wx-app\\\", \\\"partnerid\\\": \\\"1900000109\\\", "
            + "\\\"prepayid\\\": \\\"wx-prepay-1\\\", \\\"noncestr\\\": \\\"nonce\\\", \\\"timestamp\\\": 1700000000, \\\"sign\\\": \\\"signed\\\"}\"}";

    private final List<String> results = new ArrayList<>();

    private final SDKCallback callback = new SDKCallback()
    {
        @Override
        public void onResult(int payStatus, int code, String msg)
        {
            results.add(payStatus + "," + code + "," + msg);
        }
    };

    @Before
    public void newProcess()
    {
        // each test is a new app process: no WXAPI kept from an earlier one
        ReflectionHelpers.setStaticField(AppRegister.class, "wxapi", null);
    }

    private void pay(String response)
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChannelPayInfo info = new ChannelPayInfo();
        info.setOrderId("order-1");
        info.setResponse(response);
        new PaymentWxpay().pay(activity, info, "app-key", callback);
    }

    @Test
    public void payStringReachesWeChatAsPayReq() throws Exception
    {
        WeChatApp weChat = WeChatApp.install();

        pay(ANSWER);

        PayReq req = weChat.takePayRequest();
        assertEquals("wx-app", req.appId);
        assertEquals("1900000109", req.partnerId);
        assertEquals("wx-prepay-1", req.prepayId);
        assertEquals("nonce", req.nonceStr);
        assertEquals("1700000000", req.timeStamp);
        assertEquals("signed", req.sign);
        // packageValue is not in the answer, so PaymentWxpay has to set this fixed value itself.
        assertEquals("Sign=WXPay", req.packageValue);
    }

    @Test
    public void weChatAnswerReachesTheGameThroughWXPayEntryActivity() throws Exception
    {
        // ERR_USER_CANCEL is the stand-in's own answer, unpaid
        int[][] codeToStatus = { { BaseResp.ErrCode.ERR_OK, SDKCallback.STATUS_SUCCESS }, { BaseResp.ErrCode.ERR_USER_CANCEL, SDKCallback.STATUS_CANCEL },
                { BaseResp.ErrCode.ERR_COMM, SDKCallback.STATUS_FAILED } };

        // Each pair holds WeChat's errCode and the status the game should see. WeChatApp is
        // reinstalled and results are cleared each round, so every round sees only its own
        // callback.
        for (int[] pair : codeToStatus)
        {
            results.clear();
            WeChatApp weChat = WeChatApp.install();
            // WeChatApp already answers ERR_USER_CANCEL by default, so that round leaves errCode
            // unset.
            if (pair[0] != BaseResp.ErrCode.ERR_USER_CANCEL)
            {
                weChat.errCode = pair[0];
            }
            pay(ANSWER);
            Activity entry = weChat.answer(weChat.takePayRequest());
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(1, results.size());
            // The limit of 3 keeps the message whole, because it is JSON carrying errCode and
            // type, and its own commas would otherwise split it further.
            String[] result = results.get(0).split(",", 3);
            assertEquals(pair[1], Integer.parseInt(result[0]));
            assertEquals(pair[0], Integer.parseInt(result[1]));
            JSONObject message = new JSONObject(result[2]);
            assertEquals(pair[0], message.getInt("errCode"));
            assertEquals(ConstantsAPI.COMMAND_PAY_BY_WX, message.getInt("type"));
            // Whatever code WeChat returned, the entry activity must set RESULT_OK and finish.
            assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
            assertTrue(entry.isFinishing());
        }
    }

    @Test
    public void failsWithoutWeChatOrWithABadOrErrorAnswer() throws Exception
    {
        // WeChat is not installed yet at this point, so the not-installed message is expected.
        pay(ANSWER);
        assertEquals(List.of("0,0,支付失败!微信客户端没有安装"), results);

        results.clear();
        WeChatApp.install();
        // A payString that is not JSON and a null response both leave no prepayid, so they give
        // the same message.
        pay("{\"payString\": \"not json\"}");
        assertEquals(List.of("0,0,prepayid is empty"), results);

        results.clear();
        pay(null);
        assertEquals(List.of("0,0,prepayid is empty"), results);

        results.clear();
        pay("{\"error\": \"order closed\"}");
        assertEquals(List.of("0,0,order closed"), results);
    }

    @Test
    public void refreshBroadcastRegistersTheAppWithWeChat() throws Exception
    {
        WeChatApp.install();

        // The app's receiver is expected to answer this refresh broadcast by sending WeChat's
        // register broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        shadowOf(Looper.getMainLooper()).idle();

        boolean registered = false;
        // The sent list also holds the refresh broadcast itself, so every entry is scanned for any
        // register action.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
        {
            registered |= "com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER".equals(sent.getAction());
        }
        assertTrue(registered);
    }
}
