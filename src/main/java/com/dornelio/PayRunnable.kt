/*
 * Turns `PayParams` into a WeChat `PayReq` and sends it through the shared API;
 * `WechatCenter.sendPay` runs it on its own thread.
 */
package com.dornelio

import com.tencent.mm.opensdk.modelpay.PayReq

class PayRunnable(private val params: WechatCenter.WechatCenterHolder.PayParams): Runnable {
    override fun run() {
        val request = PayReq()
        request.appId = params.appId
        request.partnerId = params.partnerId
        request.prepayId = params.prepayId
        request.packageValue = params.packageValue
        request.nonceStr = params.nonceStr
        request.timeStamp = params.timestamp
        request.sign = params.sign
        // `api` is set only by `WechatCenter.init`, and `sendPay` checks it before starting this
        // runnable.
        WechatCenter.WechatCenterHolder.api!!.sendReq(request)
    }
}
