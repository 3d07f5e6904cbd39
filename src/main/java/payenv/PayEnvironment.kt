package payenv

import com.alipay.sdk.app.EnvUtils

/**
 * Chooses the environment Alipay's SDK pays in.
 */
object PayEnvironment {
    enum class Mode(val env: EnvUtils.EnvEnum) {
        SANDBOX(EnvUtils.EnvEnum.SANDBOX),
        ONLINE(EnvUtils.EnvEnum.ONLINE)
    }

    fun setEnv(mode: Mode) {
        EnvUtils.setEnv(mode.env)
    }
}
