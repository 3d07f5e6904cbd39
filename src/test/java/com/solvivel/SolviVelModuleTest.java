/*
 * Tests the Alipay module through JsBridge against Alipay's SDK running under Robolectric. setup
 * switches the SDK between its sandbox and online environments. pay returns at once, and the SDK's
 * answer arrives later as an "alipay" device event that is only seen once the main looper runs,
 * which awaitEvent does. The clock is advanced before each test, and again before a direct SDK
 * call, to get past the SDK's three-second spacing between pays.
 */
package com.solvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import rnhost.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class SolviVelModuleTest {
    /**
     * The tests compare what the SDK answers for this order; they never check the order's
     * contents.
     */
    private static final String ORDER = "app_id=2021000000000000&biz_content=%7B%22out_trade_no%22%3A%221%22%7D&sign=x";
    private JsBridge js;
    private SolviVelModule module;

    @Before
    public void setUp() throws Exception {
        js = new JsBridge(RuntimeEnvironment.getApplication());
        module = js.module("SolviVel");
        // Alipay's SDK refuses a pay that follows another within three seconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
    }

    @Test
    public void setupChoosesTheSdkEnvironment() {
        module.setup("SANDBOX");
        assertTrue(EnvUtils.isSandBox());
        module.setup("ONLINE");
        assertFalse(EnvUtils.isSandBox());
        module.setup("SANDBOX");
        // null counts as online: after SANDBOX, setup(null) turns sandbox off again.
        module.setup(null);
        assertFalse(EnvUtils.isSandBox());
    }

    @Test
    public void payEmitsTheSdkResultOnTheMainThread() throws Exception {
        js.context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        module.pay(ORDER);
        // Nothing has been emitted when pay returns, so the result has to arrive through the main
        // looper; awaitEvent idles it for up to ten seconds.
        assertTrue(js.events.isEmpty());
        js.awaitEvent(10000);
        assertEquals("alipay", js.events.get(0)[0]);
        ReadableMap event = (ReadableMap) js.events.get(0)[1];
        assertEquals("pay", event.getString("type"));
        // Without a second clock advance, this direct payV2 call would fall within three seconds
        // of the module's pay and be refused.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        Map<String, String> answered = new PayTask(js.context.getCurrentActivity()).payV2(ORDER, false);
        // The event's data must carry the SDK's resultStatus and result for the same order and
        // activity, unchanged.
        assertEquals(answered.get("resultStatus"), event.getMap("data").getString("resultStatus"));
        assertEquals(answered.get("result"), event.getMap("data").getString("result"));
    }

    @Test
    public void payWithoutAnOrderOrAnActivityEmitsNothing() throws Exception {
        // This pay has no current activity, and the next has no order; neither may emit, even
        // after waiting three seconds.
        module.pay(ORDER);
        js.context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        module.pay(null);
        js.awaitEvent(3000);
        assertTrue(js.events.isEmpty());
    }

    @Test
    public void listenersAreCounted() throws Exception {
        // Each addListener adds one, and removeListeners(1) takes one away, leaving 1.
        module.addListener("alipay");
        module.addListener("alipay");
        module.removeListeners(1);
        Field count = SolviVelModule.class.getDeclaredField("listenerCount");
        count.setAccessible(true);
        assertEquals(1, count.get(module));
    }
}
