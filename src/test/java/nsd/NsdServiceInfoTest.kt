/*
 * Converts a map to an NsdServiceInfo and back, checks that an empty map gives null and that
 * invalid TXT bytes throw, and reads a handle back from a one-entry map.
 */
package nsd

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NsdServiceInfoTest {
    @Test
    fun mapBecomesServiceInfoAndBack() {
        // The literal host needs no name lookup, and the null TXT value under "flag" is set as an
        // attribute with no value.
        val info = toNsdServiceInfo(mapOf(
            NsdKey.SERVICE_NAME.mapKey() to "prompter",
            NsdKey.SERVICE_TYPE.mapKey() to "._http._tcp.",
            NsdKey.SERVICE_PORT.mapKey() to 8080,
            NsdKey.SERVICE_HOST.mapKey() to "127.0.0.1",
            NsdKey.SERVICE_TXT.mapKey() to mapOf("v" to "1".toByteArray(), "flag" to null),
        ))!!
        assertEquals(8080, info.port)
        val map = toMap(info)
        assertEquals("prompter", map[NsdKey.SERVICE_NAME.mapKey()])
        assertEquals("_http._tcp", map[NsdKey.SERVICE_TYPE.mapKey()])
        assertEquals(8080, map[NsdKey.SERVICE_PORT.mapKey()])
        assertEquals("127.0.0.1", map[NsdKey.SERVICE_ADDRESSES.mapKey()])
        val txt = map[NsdKey.SERVICE_TXT.mapKey()] as Map<*, *>
        assertArrayEquals("1".toByteArray(), txt["v"] as ByteArray)
        assertNull(txt["flag"])
        // A map holding only a name still yields an object, and its unset port maps back to null.
        assertNull(toMap(toNsdServiceInfo(mapOf(NsdKey.SERVICE_NAME.mapKey() to "x"))!!)[NsdKey.SERVICE_PORT.mapKey()])
    }

    @Test
    fun emptyMapGivesNullAndBadTxtThrows() {
        assertNull(toNsdServiceInfo(mapOf()))
        val bad = mapOf<String?, Any?>(NsdKey.SERVICE_TXT.mapKey() to mapOf("k" to byteArrayOf(0xC3.toByte(), 0x28)))
        // If nothing is thrown, exceptionOrNull gives null and the cast to NsdDecodeException
        // fails, so the test fails too.
        val error = runCatching { toNsdServiceInfo(bad) }.exceptionOrNull() as NsdDecodeException
        assertEquals(NsdErrorCode.ILLEGAL_ARGUMENT, error.errorCode)
    }

    @Test
    fun handleIsReadFromSingletonMap() {
        // Copying into a HashMap gives the nullable key type that getHandle takes.
        assertEquals("h1", getHandle(HashMap<String?, Any?>(singletonKeyValue(NsdKey.HANDLE, "h1"))))
    }
}
