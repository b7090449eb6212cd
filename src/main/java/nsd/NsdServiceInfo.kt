/*
 * Converts between a loosely typed map, keyed by the NsdKey map keys, and Android's
 * NsdServiceInfo. toNsdServiceInfo reads each field with a safe cast, so a value of the wrong type
 * becomes null. It also rejects TXT values that are not valid UTF-8, using the strict shared
 * decoder. toMap goes the other way: it trims dots from the type and drops a zero port. getHandle
 * and singletonKeyValue read or build one-entry maps with the same keys.
 */
package nsd

import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.Collections

/**
 * REPORT makes decode throw CharacterCodingException on bad bytes instead of substituting
 * replacement characters. The same decoder instance is reused by every call.
 */
private val decoder = Charsets.UTF_8.newDecoder().apply {
    onMalformedInput(CodingErrorAction.REPORT)
    onUnmappableCharacter(CodingErrorAction.REPORT)
}

fun getHandle(serviceInfo: Map<String?, Any?>?): String? {
    return serviceInfo?.get(NsdKey.HANDLE.mapKey()) as? String
}

fun toNsdServiceInfo(serviceInfo: Map<String?, Any?>?): NsdServiceInfo? {
    val name = serviceInfo?.get(NsdKey.SERVICE_NAME.mapKey()) as? String
    val type = serviceInfo?.get(NsdKey.SERVICE_TYPE.mapKey()) as? String
    val port = serviceInfo?.get(NsdKey.SERVICE_PORT.mapKey()) as? Int
    val host = serviceInfo?.get(NsdKey.SERVICE_HOST.mapKey()) as? String
    val txt = serviceInfo?.get(NsdKey.SERVICE_TXT.mapKey()) as? Map<String, ByteArray?>

    // Null is returned only when all five fields are absent, so a map holding just a port still
    // yields an object.
    if (name == null && type == null && host == null && port == null && txt == null) {
        return null
    }

    // Non-literal host names can trigger a name lookup here.
    val addr = host?.let { InetAddress.getByName(it) }
    val nsdServiceInfo = NsdServiceInfo().apply {
        serviceName = name
        serviceType = type
        port?.let {
            setPort(it)
        }
        this.host = addr

        txt?.forEach {
            val key = it.key
            val value = it.value
            if (value == null) {
                setAttribute(key, null as String?)
            } else {
                try {
                    // Make sure the value is correct UTF-8 string when decoding
                    // otherwise an exception will be thrown.
                    decoder.decode(ByteBuffer.wrap(value))
                } catch (e: CharacterCodingException) {
                    // The decoded text is discarded, because decoding serves only as validation. A
                    // failure is reported with the key and the raw byte values.
                    throw NsdDecodeException(
                        NsdErrorCode.ILLEGAL_ARGUMENT,
                        "TXT value is not valid UTF8: $key: ${value.contentToString()}",
                    )
                }

                // Kotlin's String(ByteArray) decodes as UTF-8, the same charset just validated.
                setAttribute(key, String(value))
            }
        }
    }

    return nsdServiceInfo
}

fun singletonKeyValue(key: NsdKey, value: Any?): Map<String, Any?> {
    return Collections.singletonMap(key.mapKey(), value)
}

/**
 * A type of "._http._tcp." becomes "_http._tcp", and a port of 0 maps to null. The host is given
 * both as canonicalHostName, which may resolve a name, and as its literal address.
 */
fun toMap(serviceInfo: NsdServiceInfo): Map<String, Any?> {
    val map = mapOf(
        NsdKey.SERVICE_NAME.mapKey() to serviceInfo.serviceName,
        NsdKey.SERVICE_TYPE.mapKey() to serviceInfo.serviceType?.removePrefix(".")?.removeSuffix("."),
        NsdKey.SERVICE_HOST.mapKey() to serviceInfo.host?.canonicalHostName,
        NsdKey.SERVICE_ADDRESSES.mapKey() to serviceInfo.host?.hostAddress,
        NsdKey.SERVICE_PORT.mapKey() to serviceInfo.port.takeIf { it != 0 },
        NsdKey.SERVICE_TXT.mapKey() to serviceInfo.attributes,
    )
    return map
}
