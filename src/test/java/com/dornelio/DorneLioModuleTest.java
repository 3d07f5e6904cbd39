/*
 * Tests the WeChat pay module by calling it as JavaScript would, through JsBridge. Promise answers
 * are collected as strings in answers, and device events land in js.events. The tests pin the
 * order of calls the module needs: init succeeds only once a host activity has been resumed, and
 * isInstalled and pay answer only after init. installWeChat makes the package manager report
 * WeChat with its pay entry, so the SDK can both detect it and launch it. The module's statics are
 * cleared first so that no test sees another test's SDK or pending pay.
 */
package com.dornelio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import rnhost.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class DorneLioModuleTest {
    /**
     * JsBridge casts this application to ReactApplication and reads its packages, so the test
     * application must implement it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each promise adds "resolve [value]" or "reject [code, message]" here in call order. The
     * tests compare the whole list, so an extra or missing call shifts every later entry.
     */
    private final List<String> answers = new ArrayList<>();
    private JsBridge js;
    private DorneLioModule module;

    @Before
    public void setUp() throws Exception {
        // The SDK's API and the pending-pay flag live in statics that outlast a test.
        field(WechatCenter.class, "api").set(null, null);
        field(DorneLioModule.class, "isProcessPaying").set(null, false);
        js = new JsBridge(app);
        // The module comes from the packages the application registers, looked up by the name
        // JavaScript uses.
        module = js.module("DorneLio");
    }

    /**
     * getDeclaredField finds only fields declared on owner itself, and throws NoSuchFieldException
     * if the field is renamed; setAccessible lets the tests read and reset private and static
     * state.
     */
    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Each call builds a fresh, fully set-up activity and hands it to onHostResume, which makes it
     * the context's current activity and notifies lifecycle listeners such as the module.
     */
    private void resume() {
        js.context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /** WeChat as the SDK finds it: installed, with its pay entry declared. */
    private void installWeChat() {
        // The metadata entry names the activity that the SDK launches for a pay;
        // payHandsTheRequestToWeChat expects the started intent to target exactly that class.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.tencent.mm";
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * JavaOnlyMap.of takes alternating keys and values. The package value is not among them,
     * because the test expects the module to send Sign=WXPay on its own.
     */
    private ReadableMap payParams() {
        return JavaOnlyMap.of("appId", "wx123", "partnerId", "1900000109", "prepayId", "wx2017",
                "nonceStr", "5K8264ILTKCH", "timestamp", "1412000000", "sign", "C380BEC2BF");
    }

    @Test
    public void initNeedsACurrentActivity() {
        // Before any resume there is no current activity, so init rejects with -1; after resume
        // the same call resolves true.
        module.init("wx123", JsBridge.promise(answers));
        resume();
        module.init("wx123", JsBridge.promise(answers));
        assertEquals(List.of("reject [-1, Module Uninitialized]", "resolve [true]"), answers);
    }

    @Test
    public void isInstalledAnswersWhatTheSdkSeesOnceInitialized() {
        // Before init, the call rejects. After init it answers false until installWeChat runs,
        // then true, so each call reads the package manager again instead of keeping what it saw
        // at init.
        module.isInstalled(JsBridge.promise(answers));
        resume();
        module.init("wx123", JsBridge.promise(answers));
        module.isInstalled(JsBridge.promise(answers));
        installWeChat();
        module.isInstalled(JsBridge.promise(answers));
        assertEquals(List.of("reject [-1, Wechat SDK Uninitialized]", "resolve [true]", "resolve [false]",
                "resolve [true]"), answers);
    }

    @Test
    public void payHandsTheRequestToWeChat() throws Exception {
        // This pay comes before init and is rejected. The second pay resolves true as soon as it
        // hands the request off, without waiting for WeChat.
        module.pay(payParams(), JsBridge.promise(answers));
        installWeChat();
        resume();
        module.init("wx123", JsBridge.promise(answers));
        module.pay(payParams(), JsBridge.promise(answers));
        assertEquals(List.of("reject [-1, Wechat SDK Uninitialized]", "resolve [true]", "resolve [true]"), answers);

        Intent sent = null;
        // The pay intent is started asynchronously, so the loop polls up to 100 times at 50 ms
        // each, about five seconds, idling the main looper each time. If nothing starts, sent
        // stays null and the next line fails.
        for (int i = 0; i < 100 && sent == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            sent = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("com.tencent.mm.plugin.base.stub.WXPayEntryActivity", sent.getComponent().getClassName());
        Bundle extras = sent.getExtras();
        // Each pay parameter comes out as its own _wxapi_payreq_ extra carrying the same value.
        assertEquals("wx123", extras.getString("_wxapi_payreq_appid"));
        assertEquals("1900000109", extras.getString("_wxapi_payreq_partnerid"));
        assertEquals("wx2017", extras.getString("_wxapi_payreq_prepayid"));
        assertEquals("Sign=WXPay", extras.getString("_wxapi_payreq_packagevalue"));
        assertEquals("5K8264ILTKCH", extras.getString("_wxapi_payreq_noncestr"));
        assertEquals("1412000000", extras.getString("_wxapi_payreq_timestamp"));
        assertEquals("C380BEC2BF", extras.getString("_wxapi_payreq_sign"));
    }

    @Test
    public void theResumeAfterAPayEmitsItsResultOnce() {
        resume();
        module.init("wx123", JsBridge.promise(answers));
        module.pay(payParams(), JsBridge.promise(answers));
        // Only the first resume after a pay emits. The second finds nothing pending, which leaves
        // exactly one "wechat" event with type "pay" and code -666.
        resume();
        resume();
        assertEquals(1, js.events.size());
        assertEquals("wechat", js.events.get(0)[0]);
        ReadableMap data = (ReadableMap) js.events.get(0)[1];
        assertEquals("pay", data.getString("type"));
        assertEquals(-666, data.getInt("code"));
    }

    @Test
    public void listenersAreCounted() throws Exception {
        // Each addListener raises the count by one, and removeListeners lowers it by its argument:
        // 2 − 1 = 1.
        module.addListener("wechat");
        module.addListener("wechat");
        module.removeListeners(1);
        assertEquals(1, field(DorneLioModule.class, "listenerCount").get(module));
    }
}
