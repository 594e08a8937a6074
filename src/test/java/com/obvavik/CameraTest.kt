package com.obvavik

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.bridge.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** JS calls the module's method; the system then creates the activity that it started. */
    private fun open(method: (Promise) -> Unit, activity: Class<out Activity>): Pair<JsPromise, ActivityController<out Activity>> {
        val promise = JsPromise().also(method)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(activity.name, started.component?.className)
        return promise to Robolectric.buildActivity(activity, started)
    }

    private fun findText(view: View, text: String): View? = when {
        view is TextView && view.text == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    private fun checkScreen(method: (Promise) -> Unit, activity: Class<out Activity>) {
        launch()
        // Without the camera permission the screen finishes in onCreate and goes straight to
        // onDestroy; a second call settles the first.
        val (first, _) = open(method, activity)
        val (second, closed) = open(method, activity)
        closed.create()
        assertTrue(first.isSettled && second.isSettled && closed.get().isFinishing)
        assertNull(first.value ?: second.value)
        closed.destroy()

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val (cancelled, screen) = open(method, activity)
        findText(screen.setup().get().window.decorView, "Отмена")!!.performClick()
        assertTrue(cancelled.isSettled && screen.get().isFinishing)
        assertNull(cancelled.value)

        // CameraX finds no camera here: the screen reaches its own error path and gives null.
        val (failed, cameraScreen) = open(method, activity)
        cameraScreen.setup()
        waitUntil { cameraScreen.get().isFinishing }
        assertNull(failed.await())
    }

    @Test
    fun scanQrGivesNullWithoutACameraOrOnCancel() = checkScreen({ module.scanQr(it) }, QrScannerActivity::class.java)

    @Test
    fun recordCircleVideoGivesNullWithoutACameraOrOnCancel() {
        checkScreen({ module.recordCircleVideo(true, it) }, CircleRecorderActivity::class.java)
        module.recordCircleVideo(false, JsPromise())
        assertEquals(false, shadowOf(app).nextStartedActivity.getBooleanExtra("autostart", true))
    }
}
