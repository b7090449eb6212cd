/*
 * WeChat answers a payment through this activity of the app's package: the pay API hands it the
 * response, which completes the pending pay call once.
 */
package top.melsavio.app.wxapi

import android.app.Activity
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import payment.WechatPayState

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (WechatPayState.api?.handleIntent(intent, this) != true) finish()
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        WechatPayState.pendingResult?.let {
            WechatPayState.pendingResult = null
            it.success(mapOf("errCode" to resp.errCode, "errStr" to resp.errStr))
        }
        finish()
    }
}
