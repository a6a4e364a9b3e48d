/*
 * Checks that SecureSettings keeps its State across fresh instances over the same preferences, and
 * that update writes through and returns the new state. It also checks that an unreadable stored
 * payload makes read fall back to the default State.
 */
package kr.daldezo.volt

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class SecureSettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun stateSurvivesNewInstancesAndATamperedPayloadResets() {
        val state = SecureSettings.State(
            baseUrl = "https://broker.example",
            session = "s1",
            selectedVin = "VIN1",
            notificationDeliveryEnabled = true,
            pendingCameraPair = true,
            cameraPairKey = "04ab",
        )
        SecureSettings(app).write(state)
        assertEquals(state, SecureSettings(app).read())
        assertEquals("", SecureSettings(app).update { it.copy(session = "") }.session)
        assertEquals("", SecureSettings(app).read().session)

        // Overwrites the stored payload directly in the volt_secure preferences; commit makes the
        // write synchronous before the next read.
        app.getSharedPreferences("volt_secure", 0).edit().putString("payload", "AAAA").commit()
        assertEquals(SecureSettings.State(), SecureSettings(app).read())
    }
}
