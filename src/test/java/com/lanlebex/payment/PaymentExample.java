/*
 * Drives both payment channels against one Robolectric activity and collects every callback line
 * in printed, so the test can tell when each channel has answered. WeChat Pay goes first:
 * WeChatApp is installed, the started pay request is taken and answered with the helper's default
 * cancel code, and the main looper is idled. Alipay follows, and the test polls printed until it
 * holds two lines or the wait runs out.
 */
package com.lanlebex.payment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanlebex.payment.alipay.PaymentAlipay;
import com.lanlebex.payment.base.ChannelPayInfo;
import com.lanlebex.payment.base.SDKCallback;
import com.lanlebex.payment.wxpay.PaymentWxpay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import wechat.WeChatApp;

/**
 * The game's part, on Robolectric as the host: pays once through each channel and prints what the callback gets.
 * Run: mvn -q test -Dtest=PaymentExample
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample
{
    private final List<String> printed = new ArrayList<>();

    /**
     * Each channel gets its own callback tagged with its name, and all of them append to the
     * shared printed list whose size ends the test.
     */
    private SDKCallback print(final String channel)
    {
        return new SDKCallback()
        {
            @Override
            public void onResult(int payStatus, int code, String msg)
            {
                String line = channel + ": status=" + payStatus + " code=" + code + " msg=" + msg;
                printed.add(line);
                System.out.println(line);
            }
        };
    }

    private static ChannelPayInfo payInfo(String orderId, String response)
    {
        ChannelPayInfo info = new ChannelPayInfo();
        info.setOrderId(orderId);
        info.setResponse(response);
        return info;
    }

    @Test
    public void payThroughEachChannel() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        WeChatApp weChat = WeChatApp.install();
        // The answer carries payString as JSON text nested inside a JSON string, which is why the
        // escaping is doubled.
        new PaymentWxpay().pay(activity, payInfo("order-wx-1", "{\"payString\": \"{\\\"appid\\\": \\\"wx-app\\\", "
                + "\\\"partnerid\\\": \\\"1900000109\\\", \\\"prepayid\\\": \\\"wx-prepay-1\\\", \\\"noncestr\\\": \\\"nonce\\\", "
                + "\\\"timestamp\\\": 1700000000, \\\"sign\\\": \\\"signed\\\"}\"}"), "app-key", print("WeChat Pay"));
        weChat.answer(weChat.takePayRequest());
        shadowOf(Looper.getMainLooper()).idle();

        // the Alipay SDK refuses a request within its first seconds as repeated
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        new PaymentAlipay().pay(activity, payInfo("order-ali-1", "{\"payString\": \"app_id=2021000000000000&method=alipay.trade.app.pay\"}"),
                "app-key", print("Alipay"));
        // Polls at most 600 times with 50 ms sleeps, about 30 seconds, and idles the main looper
        // each round so a result posted there gets delivered.
        for (int i = 0; i < 600 && printed.size() < 2; i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (printed.size() < 2)
        {
            throw new AssertionError("a channel gave no result: " + printed);
        }
    }
}
