package com.alvidex.gateway.engine

import android.os.Looper
import com.alvidex.gateway.AppTest
import com.alvidex.gateway.Harness
import com.alvidex.gateway.data.GatewayDatabase
import com.alvidex.gateway.data.Session
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServerCommandsTest : AppTest() {

    /**
     * Sent a day later, so the job stays queued on the phone and can still be dropped or wiped
     * before it goes out.
     */
    private fun later(user: String) = server.queueJob(user, JSONObject().put("type", "sms").put("to", "+33600000009")
        .put("body", "Demain").put("send_after_ms", System.currentTimeMillis() + 86_400_000))

    /**
     * `single` throws unless there is exactly one ack for the command, so a duplicate
     * acknowledgement also fails the test.
     */
    private fun ack(command: Long) = server.acks.single { it.first == command }.second

    @Test
    fun heartbeatCommandsAreAppliedAndAcknowledged() {
        Harness.grantAll()
        val user = Harness.signIn("commands")
        val dropped = later(user)
        val kept = later(user)
        // Both jobs must be claimed onto the phone first, because drop_messages and wipe_local act
        // on local rows.
        GatewaySync.claimJobs(app, 20)
        // Set to a non-null value so that resync shows its effect by clearing the fingerprint.
        Session.get(app).simFingerprint = "old"
        // "never-had" was never claimed, so the expected ack lists only one dropped id.
        val drop = server.queueCommand(user, "drop_messages", listOf(dropped, "never-had"))
        val resync = server.queueCommand(user, "resync")
        val unknown = server.queueCommand(user, "reboot")
        val wipe = server.queueCommand(user, "wipe_local")

        GatewayService.start(app)
        assertTrue(Harness.waitUntil { server.pendingCommands(user) == 0 })
        assertEquals(JSONObject().put("success", true).put("result", "dropped=1").put("dropped", org.json.JSONArray(listOf(dropped))).toString(),
            ack(drop).toString())
        assertTrue(ack(resync).getBoolean("success"))
        assertNull(Session.get(app).simFingerprint)
        assertFalse(ack(unknown).getBoolean("success"))
        assertEquals("unsupported", ack(unknown).getString("result"))
        assertTrue(ack(wipe).getBoolean("success"))
        assertEquals(0, GatewayDatabase.get(app).countActiveOutbound())
        assertEquals(emptyList<String>(), server.callbackEvents(kept))
        // wipe_local also has to leave no stored drop acknowledgements behind.
        assertTrue(app.getSharedPreferences("passerelle_drop_acks", 0).all.isEmpty())

        // Unenroll: acknowledged, then the session and the service end.
        val unenroll = server.queueCommand(user, "unenroll")
        assertTrue(Harness.waitUntil {
            // Each poll moves main-looper time 61 s ahead, so delayed main-thread work queued by
            // unenroll gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
            !Session.get(app).signedIn
        })
        assertTrue(ack(unenroll).getBoolean("success"))
        assertTrue(Harness.waitUntil { !GatewayService.isRunning() })
        assertEquals("Ce téléphone a été retiré par un administrateur.", Session.get(app).authNotice)
    }
}
