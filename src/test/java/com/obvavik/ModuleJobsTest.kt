package com.obvavik

import android.app.Activity
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.ReadableArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ModuleJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun constantsTellBrandVersionAndDevice() {
        launch()
        val constants = module.constants
        assertEquals("achat", constants["brand"])
        assertEquals("1.16", constants["appVersion"])
        assertEquals(17, constants["appVersionCode"])
        assertEquals(35, constants["androidSdk"])
        assertEquals(false, constants["isBeta"])
    }

    /** The system's part: tell the activity's screen-capture observer that a screenshot was taken. */
    private fun takeScreenshot(activity: Activity) {
        val handler = ReflectionHelpers.getField<Any>(activity, "mScreenCaptureCallbackHandler")
        ReflectionHelpers.callInstanceMethod<Any>(ReflectionHelpers.getField<Any>(handler, "mObserver"), "onScreenCaptured")
        idleMain()
    }

    @Test
    fun screenshotGuardEmitsTheRoomUntilTurnedOff() {
        val main = launch()
        assertEquals(true, call { module.setChatScreenshotGuard(true, "!a:x", it) })
        assertEquals(true, call { module.setChatScreenshotGuard(true, "!b:x", it) })
        takeScreenshot(main.get())
        assertEquals(listOf(listOf<Any>("ObvavikScreenshotTaken", "!b:x")), reactContext.jsCalls)
        assertEquals(true, call { module.setChatScreenshotGuard(false, "!b:x", it) })
        takeScreenshot(main.get())
        assertEquals(1, reactContext.jsCalls.size)
    }

    @Test
    fun batteryOptimisationIsAskedForOnlyWhenNotIgnored() {
        launch()
        val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
        assertEquals(false, call { module.isIgnoringBatteryOptimizations(it) })
        assertEquals(false, call { module.requestIgnoreBatteryOptimizations(it) })
        val request = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:com.pritero", request.dataString)

        power.setIgnoringBatteryOptimizations("com.pritero", true)
        assertEquals(true, call { module.isIgnoringBatteryOptimizations(it) })
        assertEquals(true, call { module.requestIgnoreBatteryOptimizations(it) })
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun fullScreenIntentSettingsOpenForTheApp() {
        launch()
        // Robolectric's notification service grants no full-screen intents.
        assertEquals(false, call { module.canUseFullScreenIntent(it) })
        assertEquals(true, call { module.openFullScreenIntentSettings(it) })
        val settings = shadowOf(app).nextStartedActivity
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", settings.action)
        assertEquals("package:com.pritero", settings.dataString)
    }

    @Test
    fun callTonesPlayOnlyForKnownKinds() {
        launch()
        assertEquals(true, call { module.playCallTone("ended", it) })
        assertEquals(ToneGenerator.TONE_PROP_NACK, ShadowToneGenerator.getPlayedTones().last().type())
        assertEquals(false, call { module.playCallTone("ringing", it) })
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test
    fun audioRoutePrefersAHeadsetAndFallsBackByRoute() {
        launch()
        val audio = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        audio.setAvailableCommunicationDevices(listOf(speaker))
        assertEquals("no-device", call { module.setAudioRoute("earpiece", it) })
        assertEquals("speaker", call { module.setAudioRoute("speaker", it) })
        assertEquals("speaker", call { module.getAudioRoute(it) })

        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        audio.setAvailableCommunicationDevices(listOf(speaker, headset))
        assertEquals("speaker", call { module.setAudioRoute("speaker", it) })
        assertEquals("wired", call { module.getAudioRoute(it) })
        assertEquals("cleared", call { module.setAudioRoute("clear", it) })
        assertEquals("none", call { module.getAudioRoute(it) })
    }

    @Test
    fun telemetryStaysOffInThisVersion() {
        launch(android.content.Intent().putExtra("answerCallId", "c1").putExtra("callSource", "button"))
        Thread.sleep(100)
        assertEquals("[]", call { module.getAndClearNativeTelemetry(it) })
    }

    @Test
    fun unmeteredNetworkIsReadFromTheActiveNetwork() {
        launch()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        assertEquals(false, call { module.isUnmeteredNetwork(it) })
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        assertEquals(true, call { module.isUnmeteredNetwork(it) })
    }

    private fun jsArray(vararg items: String) = object : ReadableArray {
        override fun size() = items.size
        override fun getString(index: Int) = items[index]
    }

    @Test
    fun inviteAllowlistsDropDuplicatesAndBlanksAndReplaceTheOldSet() {
        launch()
        val prefs = app.getSharedPreferences(ObvavikConfigModule.INVITE_PREFS, Context.MODE_PRIVATE)
        assertEquals(2, call { module.setInviteAllowlist(jsArray("@a:x", "@a:x", "", " ", "@b:x"), it) })
        assertEquals(1, call { module.setInviteAllowlist(jsArray("@c:x"), it) })
        assertEquals(setOf("@c:x"), prefs.getStringSet(ObvavikConfigModule.INVITE_ALLOWLIST_KEY, null))
        assertEquals(1, call { module.setInviteRoomAllowlist(jsArray("!r:x", "!r:x"), it) })
        assertEquals(setOf("!r:x"), prefs.getStringSet(ObvavikConfigModule.INVITE_ROOM_ALLOWLIST_KEY, null))
    }
}
