/*
 * Keeps one lazily created `WechatCenter` and the WeChat API handle. The handle lives in the
 * companion so `PayRunnable` can use it directly, and only `init` can assign it. `isInstalled` and
 * `sendPay` throw until `init` has created and registered the handle.
 */
package com.dornelio

import android.app.Activity
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WechatCenter private constructor() {
    private var appId: String? = null
    private var registered = false

    companion object WechatCenterHolder {
        private const val TAG = "*** WechatCenter ****"
        private var instance: WechatCenter? = null
        var api: IWXAPI? = null
            private set

        private fun getOrCreateInstance(): WechatCenter {
            if (instance == null) instance = WechatCenter()
            return instance!!
        }

        /**
         * Synchronizing here makes concurrent first calls create a single instance, because
         * `getOrCreateInstance` itself has no lock.
         */
        @Synchronized
        fun getInstance(): WechatCenter {
            return getOrCreateInstance()
        }

        open class PayParams(
            val appId: String,
            val partnerId: String,
            val prepayId: String,
            val nonceStr: String,
            val timestamp: String,
            val sign: String
        ) {
            /**
             * Every request carries this fixed package value; callers supply only the other six
             * fields.
             */
            val packageValue: String = "Sign=WXPay"
        }
    }

    /**
     * The plain `Exception` thrown here is what `DorneLioModule` catches and turns into an
     * "Uninitialized" rejection.
     */
    private fun checkInitialized() {
        if (api == null) {
            throw Exception("AppID Uninitialized")
        }
    }

    fun isInstalled(): Boolean {
        checkInitialized()
        return api!!.isWXAppInstalled
    }

    fun sendPay(params: PayParams) {
        checkInitialized()
        val task = Thread(PayRunnable(params))
        task.start()
    }

    fun init(activity: Activity, appId: String) {
        this.appId = appId
        // Calling `init` again replaces the shared handle with a new one registered under the new
        // app ID.
        api = WXAPIFactory.createWXAPI(activity, null, false)
        api!!.registerApp(appId)
        registered = true
    }

}
