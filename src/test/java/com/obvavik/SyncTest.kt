package com.obvavik

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Vibrator
import homeserver.StubHomeserver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val homeserver = StubHomeserver(0, mapOf("alice-token" to "@alice:local", "bob-token" to "@bob:local")).start()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val vibrator get() = shadowOf(app.getSystemService(Vibrator::class.java))

    @After
    fun stopHomeserver() = homeserver.stop()

    /** A caller's part: the token's user sends an event into the room. */
    private fun send(token: String, type: String, callId: String) {
        val conn = URL("${homeserver.baseUrl()}/_matrix/client/v3/rooms/%21room%3Alocal/send/$type/${System.nanoTime()}")
            .openConnection() as HttpURLConnection
        conn.requestMethod = "PUT"
        conn.doOutput = true
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.outputStream.use { it.write("""{"call_id":"$callId","version":"1"}""".toByteArray()) }
        assertEquals(200, conn.responseCode)
    }

    private fun callNotification(): Notification? = notifications.getNotification(MatrixSyncService.CALL_NOTIFICATION_ID)

    private fun ringAndWait(callId: String) {
        send("bob-token", "m.call.invite", callId)
        waitUntil { callNotification() != null && vibrator.isVibrating }
    }

    private fun waitUntilRingingStops() = waitUntil { callNotification() == null && !vibrator.isVibrating }

    @Test
    fun invitesFromOthersRingUntilAnsweredStoppedOrHungUp() {
        launch()
        assertEquals(true, call { module.startForegroundSync(homeserver.baseUrl(), "alice-token", "@alice:local", it) })
        val started = shadowOf(app).nextStartedService
        assertEquals(MatrixSyncService::class.java.name, started.component?.className)
        // The system's part: run the service that was started.
        val service = Robolectric.buildService(MatrixSyncService::class.java, started).create().startCommand(0, 1)
        waitUntil { homeserver.syncRequests.get() >= 2 }

        send("alice-token", "m.call.invite", "own")
        waitUntil { homeserver.syncRequests.get() >= 3 }
        assertNull(callNotification())

        ringAndWait("c1")
        val notification = callNotification()!!
        val answer = shadowOf(notification.actions[0].actionIntent).savedIntent
        assertEquals(MainActivity::class.java.name, answer.component?.className)
        assertEquals("c1", answer.getStringExtra("answerCallId"))
        assertEquals("!room:local", answer.getStringExtra("callRoomId"))
        assertEquals("@bob:local", answer.getStringExtra("callerName"))
        assertEquals("button", answer.getStringExtra("callSource"))
        val fullScreen = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals("c1", fullScreen.getStringExtra("answerCallId"))
        assertFalse(fullScreen.getStringExtra("callSource") == "button")

        assertEquals(true, call { module.stopNativeRinging("c0", it) })
        assertTrue(vibrator.isVibrating)
        assertEquals(true, call { module.stopNativeRinging("c1", it) })
        waitUntilRingingStops()

        ringAndWait("c2")
        send("bob-token", "m.call.hangup", "c2")
        waitUntilRingingStops()

        ringAndWait("c3")
        launch(Intent().putExtras(answer).putExtra("answerCallId", "c3"))
        waitUntilRingingStops()

        service.destroy()
        assertNull(MatrixSyncService.instance)
    }

    @Test
    fun syncRestartsFromSavedCredsUntilStopped() {
        launch()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleMain()
        assertNull(shadowOf(app).nextStartedService)

        call { module.startForegroundSync(homeserver.baseUrl(), "alice-token", "@alice:local", it) }
        assertEquals(MatrixSyncService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        idleMain()
        assertEquals(MatrixSyncService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        launch()
        assertEquals(MatrixSyncService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        assertEquals(true, call { module.stopForegroundSync(it) })
        assertEquals(MatrixSyncService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        launch()
        assertNull(shadowOf(app).nextStartedService)
    }
}
