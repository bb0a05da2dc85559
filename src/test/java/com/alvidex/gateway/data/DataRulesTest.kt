package com.alvidex.gateway.data

import com.alvidex.gateway.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest : AppTest() {

    @Test
    fun serverSettingsOutOfBoundsAreIgnored() {
        val session = Session.get(app)
        // Out-of-range values keep the current ones: poll 2 keeps 30, batch 0 keeps 20, delay -1
        // keeps 0.
        session.applyConfig(DeviceConfig(pollIntervalSeconds = 2, heartbeatIntervalSeconds = 3600, batchSize = 0, sendDelayMs = -1))
        assertEquals(listOf(30, 3600, 20, 0), listOf(session.pollIntervalSeconds, session.heartbeatIntervalSeconds, session.batchSize, session.sendDelayMs))
        // Heartbeat 9 is refused and 3600 stays; a send delay of 90_000 ms ends at 60_000.
        session.applyConfig(DeviceConfig(pollIntervalSeconds = 5, heartbeatIntervalSeconds = 9, batchSize = 100, sendDelayMs = 90_000))
        assertEquals(listOf(5, 3600, 100, 60_000), listOf(session.pollIntervalSeconds, session.heartbeatIntervalSeconds, session.batchSize, session.sendDelayMs))
        // 3601 and 101 are just above the upper bounds, so 5 and 100 stay.
        session.applyConfig(DeviceConfig(pollIntervalSeconds = 3601, batchSize = 101))
        assertEquals(listOf(5, 100), listOf(session.pollIntervalSeconds, session.batchSize))
    }

    @Test
    fun installIdIsAStableNormalisedUuid() {
        val upper = " 0A1B2C3D-0000-4000-8000-00000000000F "
        // A valid stored value is trimmed and lowercased, and the fallback is never called.
        assertEquals("0a1b2c3d-0000-4000-8000-00000000000f", InstallId.resolve(upper) { error("kept") })
        // An invalid stored value is replaced by the normalised fallback.
        assertEquals("0a1b2c3d-0000-4000-8000-00000000000f", InstallId.resolve("nope") { upper })
        // An invalid fallback throws instead of being stored.
        assertThrows(IllegalStateException::class.java) { InstallId.resolve(null) { "nope" } }
        val first = InstallId.get(app)
        assertEquals(first, app.getSharedPreferences("passerelle_install", 0).getString("install_id", null))
        assertEquals(first, InstallId.get(app))
    }
}
