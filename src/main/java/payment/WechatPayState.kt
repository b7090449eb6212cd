/*
 * The WeChat pay channel's state: the SDK's API for the app id it was registered with, and the Dart
 * call that waits for WeChat's answer.
 */
package payment

import com.tencent.mm.opensdk.openapi.IWXAPI
import io.flutter.plugin.common.MethodChannel

object WechatPayState {
    var api: IWXAPI? = null
    var appId: String? = null
    var pendingResult: MethodChannel.Result? = null
}
