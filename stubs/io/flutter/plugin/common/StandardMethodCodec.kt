/*
 * Stand-in for Flutter's StandardMethodCodec: a method call is its name and arguments, a reply an
 * envelope (0 and the result, or 1 and an error's code, message and details), all in the standard
 * message codec's bytes.
 */
package io.flutter.plugin.common

import io.flutter.plugin.common.StandardMessageCodec.Companion.buffer
import io.flutter.plugin.common.StandardMessageCodec.Companion.toBuffer
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class FlutterException(val code: String, message: String?, val details: Any?) : RuntimeException(message)

class StandardMethodCodec(private val messageCodec: StandardMessageCodec) {
    fun encodeMethodCall(methodCall: MethodCall): ByteBuffer = encode(null, methodCall.method, methodCall.arguments)

    fun decodeMethodCall(methodCall: ByteBuffer): MethodCall {
        val buffer = buffer(methodCall)
        val method = messageCodec.readValue(buffer)
        val arguments = messageCodec.readValue(buffer)
        require(method is String && !buffer.hasRemaining()) { "Method call corrupted" }
        return MethodCall(method, arguments)
    }

    fun encodeSuccessEnvelope(result: Any?): ByteBuffer = encode(0, result)

    fun encodeErrorEnvelope(errorCode: String, errorMessage: String?, errorDetails: Any?): ByteBuffer =
        encode(1, errorCode, errorMessage, errorDetails)

    fun decodeEnvelope(envelope: ByteBuffer): Any? {
        val buffer = buffer(envelope)
        val flag = buffer.get().toInt()
        val first = messageCodec.readValue(buffer)
        // An envelope flagged 0 with bytes left over is rejected here, while Flutter reads those
        // bytes on as an error envelope.
        if (flag == 0 && !buffer.hasRemaining()) return first
        val message = messageCodec.readValue(buffer)
        val details = messageCodec.readValue(buffer)
        require(flag == 1 && first is String && !buffer.hasRemaining()) { "Envelope corrupted" }
        // A non-string message fails with a cast error here rather than with Flutter's "Envelope
        // corrupted".
        throw FlutterException(first, message as String?, details)
    }

    private fun encode(flag: Int?, vararg values: Any?): ByteBuffer {
        val stream = ByteArrayOutputStream()
        flag?.let { stream.write(it) }
        values.forEach { messageCodec.writeValue(stream, it) }
        return toBuffer(stream)
    }

    companion object {
        @JvmField
        val INSTANCE = StandardMethodCodec(StandardMessageCodec.INSTANCE)
    }
}
