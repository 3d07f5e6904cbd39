/*
 * Runs Alipay payments off the main thread and hands their results back on it. `pay` starts a
 * thread that blocks in `PayTask.payV2`, wraps the result as type "pay" with the data in a map,
 * and posts it to a main-looper `Handler`. That handler, created together with the singleton,
 * passes the map to `SolviVelModule.sendPayEvent`. `setSandbox` switches the Alipay environment
 * globally for later payments.
 */
package com.solvivel

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.alipay.sdk.app.EnvUtils
import com.alipay.sdk.app.PayTask

class PayManager private constructor() {

    fun pay(activity: Activity, order: String) {
        // `payV2` blocks until the payment flow finishes, so it runs on a new thread rather than
        // the caller's.
        val task = Thread() {
            runPayTask(activity, order)
        }
        task.start()
    }

    fun setSandbox(enable: Boolean) {
        EnvUtils.setEnv(if (enable) EnvUtils.EnvEnum.SANDBOX else EnvUtils.EnvEnum.ONLINE)
    }

    companion object PayManagerHolder {
        private var instance: PayManager? = null
        private var handler: Handler? = null

        private fun runPayTask(activity: Activity, order: String) {
            val payResult = PayTask(activity).payV2(order, false)
            val map: MutableMap<String, Any> = HashMap()
            val msg = Message()
            map["type"] = "pay"
            map["data"] = payResult
            msg.what = 1
            msg.obj = map
            // The handler is created alongside the instance, so any `pay` made through
            // `getInstance` finds it set; the check only matters if it were still null.
            if (handler != null) {
                handler?.sendMessage(msg)
            }
        }

        private fun getOrCreateInstance(): PayManager {
            if (instance == null) {
                instance = PayManager()
                // Pay results are delivered to the JS side on the main thread
                handler = Handler(Looper.getMainLooper()) { msg: Message ->
                    val result = msg.obj as Map<*, *>
                    // The cast holds because `runPayTask` always posts a `Map` as `msg.obj`;
                    // returning true marks the message as handled.
                    SolviVelModule.sendPayEvent(result)
                    true
                }
            }
            return instance!!
        }

        @Synchronized
        fun getInstance(): PayManager {
            return getOrCreateInstance()
        }
    }
}
