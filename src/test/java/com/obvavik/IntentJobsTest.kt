package com.obvavik

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntentJobsTest {

    private fun lockScreenFlags(activity: Activity) = shadowOf(activity).run { listOf(showWhenLocked, turnScreenOn) }

    @Test
    fun openChatIntentIsHandedToJsOnceAndNewIntentsAreTaken() {
        val main = launch(Intent().putExtra("roomId", "!a:x").putExtra("roomTitle", "Семья"))
        assertEquals("""{"roomId":"!a:x","title":"Семья"}""", call { module.getAndClearPendingChat(it) })
        assertNull(call { module.getAndClearPendingChat(it) })

        main.newIntent(Intent().putExtra("roomId", "").putExtra("answerCallId", ""))
        assertNull(call { module.getAndClearPendingChat(it) })
        assertNull(call { module.getAndClearPendingCallHint(it) })

        main.newIntent(Intent().putExtra("roomId", "!b:x"))
        assertEquals("""{"roomId":"!b:x","title":""}""", call { module.getAndClearPendingChat(it) })
    }

    @Test
    fun emergencyShowsOverLockScreenUntilAnIntentWithoutOne() {
        val main = launch(
            Intent().putExtra("emergencyRoomId", "!e:x").putExtra("emergencyFrom", "@mum:x")
                .putExtra("emergencyReason", "fall")
        )
        assertEquals(listOf(true, true), lockScreenFlags(main.get()))
        assertEquals(
            """{"roomId":"!e:x","from":"@mum:x","reason":"fall"}""",
            call { module.getAndClearPendingEmergency(it) },
        )
        assertNull(call { module.getAndClearPendingEmergency(it) })
        main.newIntent(Intent())
        assertEquals(listOf(false, false), lockScreenFlags(main.get()))
    }

    @Test
    fun answerButtonStoresTheCallAndOtherSourcesOnlyTheHint() {
        val main = launch(
            Intent().putExtra("answerCallId", "c1").putExtra("callRoomId", "!r:x")
                .putExtra("callerName", "Bob").putExtra("callSource", "button")
        )
        assertEquals(listOf(true, true), lockScreenFlags(main.get()))
        assertEquals("""{"callId":"c1","roomId":"!r:x"}""", call { module.getAndClearPendingCall(it) })
        assertEquals(
            """{"callId":"c1","roomId":"!r:x","callerName":"Bob"}""",
            call { module.getAndClearPendingCallHint(it) },
        )
        assertEquals(true, call { module.clearCallLockscreen(it) })
        assertEquals(listOf(false, false), lockScreenFlags(main.get()))

        main.newIntent(Intent().putExtra("answerCallId", "c2").putExtra("callRoomId", "!r:x"))
        assertNull(call { module.getAndClearPendingCall(it) })
        assertEquals(
            """{"callId":"c2","roomId":"!r:x","callerName":""}""",
            call { module.getAndClearPendingCallHint(it) },
        )
        assertNull(call { module.getAndClearPendingCallHint(it) })
    }

    @Test
    fun sharedTextAndStreamsAreHandedToJsOnce() {
        val main = launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"))
        assertEquals(
            """{"uris":[],"text":"hi","mimeType":"text\/plain"}""",
            call { module.getAndClearPendingShare(it) },
        )
        assertNull(call { module.getAndClearPendingShare(it) })

        val photos = arrayListOf(Uri.parse("content://p/1"), Uri.parse("content://p/2"))
        main.newIntent(
            Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos)
        )
        assertEquals(
            """{"uris":["content:\/\/p\/1","content:\/\/p\/2"],"text":"","mimeType":"image\/*"}""",
            call { module.getAndClearPendingShare(it) },
        )
    }
}
