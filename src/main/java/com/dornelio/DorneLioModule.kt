/*
 * Bridges the WeChat SDK to React Native. `init` registers the app ID on the shared `WechatCenter`
 * singleton. `isInstalled` and `pay` then call through to it, and they reject their promise if
 * `init` has not run first. The module has no callback from WeChat itself. Instead, `pay` raises
 * the companion flag `isProcessPaying`, and the next `onHostResume` clears it and emits one
 * "wechat" device event through the companion-held context.
 */
package com.dornelio

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Registering itself as a lifecycle listener in `init` is what makes `onHostResume` run after the
 * user returns from the WeChat app.
 */
class DorneLioModule(reactContext: ReactApplicationContext): ReactContextBaseJavaModule(reactContext), LifecycleEventListener {
    private var listenerCount = 0

    init {
        // The context goes into the companion so the static `sendPayResult` can reach the JS
        // emitter without a module reference; each new module instance overwrites it.
        context = reactContext
        reactContext.addLifecycleEventListener(this)
    }

    override fun getName(): String {
        return NAME
    }

    @ReactMethod
    fun init(appId: String, promise: Promise) {
        // `WXAPIFactory` needs an `Activity`, and `currentActivity` is null when no activity is in
        // the foreground, so that case rejects instead of initializing.
        if (currentActivity != null){
            WechatCenter.WechatCenterHolder.getInstance().init(currentActivity!!, appId)
            promise.resolve(true)
        } else {
            promise.reject("-1", "Module Uninitialized")
        }
    }

    @ReactMethod
    fun isInstalled(promise: Promise) {
        try {
            // `isInstalled` throws from `checkInitialized` when `init` has not set the API, and
            // that exception becomes the rejection below.
            promise.resolve(WechatCenter.WechatCenterHolder.getInstance().isInstalled())
        } catch (e: Exception) {
            promise.reject("-1", "Wechat SDK Uninitialized")
        }
    }

    @ReactMethod
    fun pay(params: ReadableMap, promise: Promise) {
        // Set before sending so the next onHostResume, after returning from the WeChat app, emits
        // a result; cleared again if the request is not sent.
        isProcessPaying = true
        try {
            WechatCenter.WechatCenterHolder.getInstance().sendPay(WechatCenter.WechatCenterHolder.PayParams(
                appId = params.getString("appId") ?: "",
                partnerId = params.getString("partnerId") ?: "",
                prepayId = params.getString("prepayId") ?: "",
                nonceStr = params.getString("nonceStr") ?: "",
                timestamp = params.getString("timestamp") ?: "",
                sign = params.getString("sign") ?: "",
            ))
            // Resolving only means the request was handed to a background thread, not that the
            // payment went through.
            promise.resolve(true)
        } catch (e: Exception) {
            isProcessPaying = false
            promise.reject("-1", "Wechat SDK Uninitialized")
        }
    }

    // LifecycleEventListener
    override fun onHostResume() {
        // A resume happens on every return to the foreground, so the flag limits emission to the
        // first resume after a sent payment. For example, pay, then WeChat opens, then the user
        // returns: one event with code -666 is emitted, and later resumes emit nothing.
        if (isProcessPaying) {
            isProcessPaying = false
            sendPayResult(mapOf(
                "code" to -666
            ))
        }
    }

    override fun onHostPause() {}

    override fun onHostDestroy() {}

    // NativeEventEmitter
    @ReactMethod
    fun addListener(eventName: String) {
        listenerCount++
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        listenerCount -= count
    }

    companion object {
        private var context: ReactApplicationContext? = null
        private var isProcessPaying = false
        const val NAME = "DorneLio"

        fun getContext(): ReactApplicationContext?{
            return context
        }

        fun sendPayResult(data: Map<String, Any?>) {
            // The map must hold an `Int` under "code". A missing value fails the cast to `Number`,
            // and another `Number` type fails the cast to `Int`.
            val code = data["code"] as Number
            val param = Arguments.createMap().apply {
                putString("type", "pay")
                putInt("code", code as Int)
            }
            // If no module instance has stored a context yet, the safe calls skip the emit and the
            // event is dropped.
            getContext()?.
                getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.
                emit("wechat", param)
        }
    }
}
