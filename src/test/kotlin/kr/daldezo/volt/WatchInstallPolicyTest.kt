/*
 * Checks WatchInstallPolicy's input rules. An endpoint must be a trimmed IPv4 address with a valid
 * octet range and a port from 1 to 65535, and a pairing code must be exactly six digits. isWatch
 * must spot watch in a comma list, and installFailure must keep the failure code.
 */
package kr.daldezo.volt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchInstallPolicyTest {
    @Test
    fun rules() {
        assertEquals(WatchInstallPolicy.Endpoint("192.168.0.10", 37000), WatchInstallPolicy.endpoint(" 192.168.0.10:37000 "))
        for (address in listOf("192.168.0.10", "watch:37000", "192.168.0.256:37000", "192.168.0.10:0", "192.168.0.10:65536"))
            assertThrows(IllegalArgumentException::class.java) { WatchInstallPolicy.endpoint(address) }
        // A leading zero is allowed; the lack of an exception means the code is accepted.
        WatchInstallPolicy.pairingCode("012345")
        for (code in listOf("12345", "1234567", "12a456"))
            assertThrows(IllegalArgumentException::class.java) { WatchInstallPolicy.pairingCode(code) }
        assertTrue(WatchInstallPolicy.isWatch("nosdcard,watch\n"))
        assertFalse(WatchInstallPolicy.isWatch("nosdcard,tablet"))
        assertTrue(WatchInstallPolicy.installFailure("Failure [INSTALL_FAILED_UPDATE_INCOMPATIBLE: signatures]").contains("INSTALL_FAILED_UPDATE_INCOMPATIBLE"))
    }
}
