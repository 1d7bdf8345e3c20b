/*
 * Stand-in for the WeChat app (package com.tencent.mm), a host program that is not rebuilt here.
 * Under Robolectric it installs "WeChat" the way the real WeChat OpenSDK checks for it, takes the pay
 * request that the SDK started, and answers it through the SDK's own MMessageActV2, as WeChat does.
 * It answers unpaid (errCode -2) unless a test sets errCode itself.
 */
package wechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class WeChatApp
{
    private static final String PACKAGE = "com.tencent.mm";

    /** WeChat's activity that takes pay requests: the SDK reads its name from this meta-data. */
    private static final String PAY_ENTRY = PACKAGE + ".PayEntry";

    public int errCode = BaseResp.ErrCode.ERR_USER_CANCEL;

    /**
     * Puts WeChat in the package manager, signed as the SDK expects.
     */
    public static WeChatApp install() throws ClassNotFoundException
    {
        String signature = ReflectionHelpers.getStaticField(Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE");

        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] { new Signature(signature) };
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PAY_ENTRY);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);

        return new WeChatApp();
    }

    /**
     * The pay request that the SDK started in WeChat.
     */
    public PayReq takePayRequest()
    {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null || !PAY_ENTRY.equals(intent.getComponent().getClassName()))
        {
            throw new IllegalStateException("no pay request reached WeChat: " + intent);
        }

        PayReq req = new PayReq();
        req.fromBundle(intent.getExtras());
        return req;
    }

    /**
     * Answers the request with errCode and starts the app's activity that the answer names.
     */
    public Activity answer(PayReq req) throws ClassNotFoundException
    {
        PayResp resp = new PayResp();
        resp.prepayId = req.prepayId;
        resp.errCode = errCode;

        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");

        final Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + ".wxapi.WXPayEntryActivity";
        args.launchMode = 1;
        args.bundle = bundle;
        MMessageActV2.send(new ContextWrapper(app)
        {
            @Override
            public String getPackageName()
            {
                return PACKAGE;
            }
        }, args);

        // Android's part: start the app's declared activity that WeChat's intent names
        Intent intent = shadowOf(app).getNextStartedActivity();
        ResolveInfo declared = app.getPackageManager().resolveActivity(intent, 0);
        if (declared == null)
        {
            throw new ActivityNotFoundException(String.valueOf(intent));
        }
        Class<? extends Activity> target = Class.forName(declared.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(target, intent).setup().get();
    }
}
