/*
 * Checks the WeChat pay channel's argument check, that a new pay call fails an earlier pending
 * one, and that the entry activity's answer completes the pending call once.
 */
package top.melsavio.app

import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import payment.WechatPayState
import top.melsavio.app.wxapi.WXPayEntryActivity

class WechatPayTest : AppTest() {
    private val pay = mapOf("appid" to "wx0123", "partnerid" to "p", "prepayid" to "pp", "package" to "Sign=WXPay",
        "noncestr" to "n", "timestamp" to "1", "sign" to "s")

    @Test
    fun payNeedsAppIdAndFailsToSendWithoutWechatReplacingPendingPay() {
        assertEquals("false", dart.call("teleprompter_v2/wechat_pay", "isWechatInstalled").text)
        assertEquals("error BAD_ARGS: missing appid in prepay params", dart.call("teleprompter_v2/wechat_pay", "pay", mapOf("sign" to "s")).text)
        val pending = Answer().also { WechatPayState.pendingResult = it }
        // Sending fails here, yet the app id is already stored and the older pending call has been
        // failed with REPLACED.
        assertEquals("SEND_FAILED", dart.call("teleprompter_v2/wechat_pay", "pay", pay).text!!.split(" ", ":")[1])
        assertEquals("error REPLACED: new payment started", pending.text)
        assertEquals("wx0123", WechatPayState.appId)
    }

    @Test
    fun wechatAnswerCompletesPendingPayOnce() {
        val pending = Answer().also { WechatPayState.pendingResult = it }
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        // onResp is called directly. The answer's errCode and errStr reach the pending call, and
        // pendingResult is cleared so a later answer finds nothing to complete.
        entry.onResp(PayResp().apply { errCode = -2; errStr = "cancelled" })
        assertEquals(mapOf("errCode" to -2, "errStr" to "cancelled"), pending.value)
        assertNull(WechatPayState.pendingResult)
    }
}
