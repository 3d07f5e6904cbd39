/*
 * Bridges Alipay to React Native. `setup` selects the sandbox or online environment. `pay`
 * forwards an order string to the `PayManager` singleton. `sendPayEvent`, called from
 * `PayManager`'s main-thread handler, converts the raw result into an "alipay" device event shaped
 * as `{type, data: {resultStatus, result}}`. The context is stored in the companion when the
 * module is constructed, so that static path can reach JS.
 */
package com.solvivel

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import payresult.PayResult

class SolviVelModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private var listenerCount = 0
    init {
        context = reactContext
    }

    @ReactMethod
    fun setup(env: String?) {
        // Only the exact string "SANDBOX" selects the sandbox; any other value, including null,
        // selects online.
        PayManager.PayManagerHolder.getInstance().setSandbox(env == "SANDBOX")
    }

    companion object {
        private var context: ReactApplicationContext? = null
        const val NAME = "SolviVel"

        fun getContext(): ReactApplicationContext? {
            return context
        }

        fun sendPayEvent(data: Map<*, *>) {
            val type = data["type"] as String
            // `data` holds the map returned by `payV2`, which `PayResult` parses into a status and
            // a result string.
            val result = data["data"] as Map<String?, String?>
            val payResult = PayResult(result)
            val map = Arguments.createMap()
            val param = Arguments.createMap()
            param.putString("resultStatus", payResult.resultStatus())
            param.putString("result", payResult.result())
            map.putString("type", type)
            map.putMap("data", param)
            // A pay event can only follow a `pay` call on a constructed module, so the context has
            // been stored by the time this runs.
            val context = getContext()!!
            context.emitDeviceEvent("alipay", map)
        }
    }

    override fun getName(): String {
        return NAME
    }

    @ReactMethod
    fun pay(order: String?) {
        // With no foreground activity or a null order, nothing starts, and JS receives no event
        // for that call.
        val curActivity = context!!.currentActivity ?: return
        if (order != null) {
            PayManager.PayManagerHolder.getInstance().pay(curActivity, order)
        }
    }

    // NativeEventEmitter
    @ReactMethod
    fun addListener(eventName: String) {
        listenerCount++
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        listenerCount -= count
    }
}
