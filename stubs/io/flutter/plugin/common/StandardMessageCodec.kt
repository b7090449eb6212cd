/*
 * Stand-in for Flutter's StandardMessageCodec: writes and reads the standard codec's bytes (little
 * endian, a type byte before each value, sizes in one, three or five bytes, doubles aligned to
 * eight) for null, Boolean, Int, Long, Double, String, ByteArray, List and Map. Any other value
 * fails, as Flutter could not send it.
 */
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

interface MessageCodec<T> {
    fun encodeMessage(message: T?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): T?
}

/**
 * This class is final and has no readValueOfType hook, unlike Flutter's StandardMessageCodec,
 * which subclasses extend to add their own types.
 */
class StandardMessageCodec : MessageCodec<Any> {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        return toBuffer(stream)
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) return null
        val value = readValue(buffer(message))
        require(!message.hasRemaining()) { "Message corrupted" }
        return value
    }

    /**
     * A Float, Short, Byte, BigInteger or primitive array throws here, while Flutter writes these
     * too (a Float as a double, a Short or Byte as an int).
     */
    fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> stream.write(NULL)
            true -> stream.write(TRUE)
            false -> stream.write(FALSE)
            is Int -> {
                stream.write(INT)
                writeLittleEndian(stream, value.toLong(), 4)
            }
            is Long -> {
                stream.write(LONG)
                writeLittleEndian(stream, value, 8)
            }
            is Double -> {
                stream.write(DOUBLE)
                while (stream.size() % 8 != 0) stream.write(0)
                writeLittleEndian(stream, value.toRawBits(), 8)
            }
            is String -> writeBytes(stream, STRING, value.toByteArray(Charsets.UTF_8))
            is ByteArray -> writeBytes(stream, BYTE_ARRAY, value)
            is List<*> -> {
                stream.write(LIST)
                writeSize(stream, value.size)
                value.forEach { writeValue(stream, it) }
            }
            is Map<*, *> -> {
                stream.write(MAP)
                writeSize(stream, value.size)
                value.forEach { (key, item) ->
                    writeValue(stream, key)
                    writeValue(stream, item)
                }
            }
            else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
        }
    }

    fun readValue(buffer: ByteBuffer): Any? {
        require(buffer.hasRemaining()) { "Message corrupted" }
        // Type bytes not listed here, such as Flutter's big integer and typed arrays, end in
        // "Message corrupted", while Flutter decodes them.
        return when (buffer.get().toInt()) {
            NULL -> null
            TRUE -> true
            FALSE -> false
            INT -> buffer.int
            LONG -> buffer.long
            DOUBLE -> {
                while (buffer.position() % 8 != 0) buffer.get()
                buffer.double
            }
            STRING -> String(readBytes(buffer), Charsets.UTF_8)
            BYTE_ARRAY -> readBytes(buffer)
            LIST -> ArrayList<Any?>().apply { repeat(readSize(buffer)) { add(readValue(buffer)) } }
            MAP -> HashMap<Any?, Any?>().apply { repeat(readSize(buffer)) { put(readValue(buffer), readValue(buffer)) } }
            else -> throw IllegalArgumentException("Message corrupted")
        }
    }

    private fun writeLittleEndian(stream: ByteArrayOutputStream, value: Long, bytes: Int) {
        for (i in 0 until bytes) stream.write((value shr (8 * i)).toInt() and 0xff)
    }

    private fun writeSize(stream: ByteArrayOutputStream, size: Int) {
        when {
            size < 254 -> stream.write(size)
            size <= 0xffff -> {
                stream.write(254)
                writeLittleEndian(stream, size.toLong(), 2)
            }
            else -> {
                stream.write(255)
                writeLittleEndian(stream, size.toLong(), 4)
            }
        }
    }

    private fun writeBytes(stream: ByteArrayOutputStream, type: Int, bytes: ByteArray) {
        stream.write(type)
        writeSize(stream, bytes.size)
        stream.write(bytes)
    }

    private fun readSize(buffer: ByteBuffer): Int {
        val first = buffer.get().toInt() and 0xff
        return when (first) {
            254 -> buffer.short.toInt() and 0xffff
            255 -> buffer.int
            else -> first
        }
    }

    private fun readBytes(buffer: ByteBuffer): ByteArray = ByteArray(readSize(buffer)).also { buffer.get(it) }

    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()

        private const val NULL = 0
        private const val TRUE = 1
        private const val FALSE = 2
        private const val INT = 3
        private const val LONG = 4
        private const val DOUBLE = 6
        private const val STRING = 7
        private const val BYTE_ARRAY = 8
        private const val LIST = 12
        private const val MAP = 13

        internal fun toBuffer(stream: ByteArrayOutputStream): ByteBuffer =
            ByteBuffer.allocateDirect(stream.size()).put(stream.toByteArray()).flip() as ByteBuffer

        internal fun buffer(message: ByteBuffer): ByteBuffer = message.order(ByteOrder.LITTLE_ENDIAN)
    }
}
