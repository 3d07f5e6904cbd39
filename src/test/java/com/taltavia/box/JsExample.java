/*
 * The same activity is resumed once before the calls and again after the WeChat pay; that second
 * resume is what makes the module emit its pay result. The system properties appId and order
 * replace the built-in defaults. Each printed device-event list holds only the events since the
 * previous print, because events() clears the list as it formats it.
 */
package com.taltavia.box;

import android.app.Activity;

import com.dornelio.DorneLioModule;
import com.facebook.react.bridge.JavaOnlyMap;
import com.solvivel.SolviVelModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import rnhost.JsBridge;

/**
 * The README's example: plays JavaScript's part, calling the two native modules as the app's
 * JavaScript would and printing each promise's answer and each device event.
 */
@RunWith(RobolectricTestRunner.class)
public class JsExample {
    /**
     * Promise answers queue here in the order the calls end, and print takes them oldest first.
     */
    private final List<String> answers = new ArrayList<>();

    /**
     * remove(0) throws IndexOutOfBoundsException if the call before it has not answered, so each
     * print must follow exactly one call whose promise ended synchronously.
     */
    private void print(String call) {
        System.out.println(call + " -> " + answers.remove(0));
    }

    @Test
    public void run() throws Exception {
        JsBridge js = new JsBridge(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        js.context.onHostResume(activity);

        DorneLioModule wechat = js.module("DorneLio");
        String appId = System.getProperty("appId", "wx0000000000000000");
        wechat.init(appId, JsBridge.promise(answers));
        print("DorneLio.init(\"" + appId + "\")");
        wechat.isInstalled(JsBridge.promise(answers));
        print("DorneLio.isInstalled()");
        JavaOnlyMap params = JavaOnlyMap.of("appId", appId, "partnerId", "1900000109", "prepayId", "wx201410272009395522",
                "nonceStr", "1101000000140429eb40476f8896f4c9", "timestamp", "1398746574", "sign", "7FFECB600D7157C5AA49810D2D8F28BC");
        wechat.pay(params, JsBridge.promise(answers));
        print("DorneLio.pay(" + params + ")");
        // Resuming the same activity after pay is what makes the module emit its "wechat" pay
        // event.
        js.context.onHostResume(activity);
        System.out.println("host resumed; device events: " + events(js));

        SolviVelModule alipay = js.module("SolviVel");
        alipay.setup("SANDBOX");
        System.out.println("SolviVel.setup(\"SANDBOX\")");
        String order = System.getProperty("order", "app_id=2021000000000000&method=alipay.trade.app.pay&sign=x");
        // Alipay's SDK refuses a pay within three seconds of another, so the Robolectric clock is
        // moved four seconds on first.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        alipay.pay(order);
        js.awaitEvent(10000);
        System.out.println("SolviVel.pay(\"" + order + "\"); device events: " + events(js));
        alipay.pay(null);
        // pay(null) emits nothing, so this wait always runs its full three seconds.
        js.awaitEvent(3000);
        System.out.println("SolviVel.pay(null); device events: " + events(js));
    }

    /**
     * Formats each event as "name data", then clears the list.
     */
    private static String events(JsBridge js) {
        List<String> shown = new ArrayList<>();
        for (Object[] event : js.events) {
            shown.add(event[0] + " " + event[1]);
        }
        js.events.clear();
        return shown.toString();
    }
}
