/*
 * Checks how PaymentAlipay turns the answer in ChannelPayInfo into exactly one callback, recording
 * status, code, message and whether the callback ran on the main looper. A payString goes to the
 * pay task and its answer is awaited by polling. An error field, or a null or unreadable answer,
 * is reported without paying.
 */
package com.lanlebex.payment.alipay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanlebex.payment.base.ChannelPayInfo;
import com.lanlebex.payment.base.SDKCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentAlipayTest
{
    private final List<String> results = new ArrayList<>();

    private final SDKCallback callback = new SDKCallback()
    {
        @Override
        public void onResult(int payStatus, int code, String msg)
        {
            results.add(payStatus + "," + code + "," + msg + "," + (Looper.myLooper() == Looper.getMainLooper()));
        }
    };

    private void pay(String response)
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChannelPayInfo info = new ChannelPayInfo();
        info.setOrderId("order-1");
        info.setResponse(response);
        new PaymentAlipay().pay(activity, info, "app-key", callback);
    }

    @Test
    public void payStringRunsPayTaskAndReportsItsAnswerOnTheMainThread() throws Exception
    {
        // This is the same clock move as in the example, so the request is not refused as
        // repeated.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));

        pay("{\"payString\": \"app_id=2021000000000000&biz_content=%7B%7D&method=alipay.trade.app.pay&sign=abc\"}");

        for (int i = 0; i < 600 && results.isEmpty(); i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Under Robolectric the pay task is expected to answer 4000, which is reported as failed
        // with an empty message on the main thread.
        assertEquals(List.of(SDKCallback.STATUS_FAILED + ",4000,,true"), results);
    }

    @Test
    public void errorAnswerReportsFailedWithoutPaying()
    {
        pay("{\"error\": \"order closed\"}");

        // No clock move or polling is needed here, because the error text comes back at once as
        // the message with code 0.
        assertEquals(List.of(SDKCallback.STATUS_FAILED + ",0,order closed,true"), results);
    }

    @Test
    public void missingOrBadAnswerReportsFailed()
    {
        pay(null);
        pay("not json");

        assertEquals(2, results.size());
        for (String result : results)
        {
            // The first four characters are status, code 0 and two commas, which holds while
            // STATUS_FAILED is a single digit. The messages after them differ and are not checked.
            assertEquals(SDKCallback.STATUS_FAILED + ",0,", result.substring(0, 4));
        }
    }
}
