package com.obvavik

import android.content.Intent
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch

/** JS's part: a promise that keeps how the native method settled it. */
class JsPromise : Promise {
    private val settled = CountDownLatch(1)
    @Volatile var value: Any? = null
    @Volatile var rejectCode: String? = null
    val isSettled get() = settled.count == 0L

    override fun resolve(value: Any?) {
        this.value = value
        settled.countDown()
    }

    override fun reject(code: String, message: String?, throwable: Throwable?) {
        rejectCode = code
        settled.countDown()
    }

    override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable)

    fun await(): Any? {
        waitUntil { isSettled }
        return value
    }
}

/** Waits in real time, idling the main looper, until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
        idleMain()
    }
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Starts MainActivity as the launcher does, or with the given intent. */
fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

val reactContext: ReactApplicationContext
    get() = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost
        .reactInstanceManager.currentReactContext

/** The module as JS reaches it: from MainApplication's host, through ObvavikConfigPackage. */
val module: ObvavikConfigModule get() = reactContext.getNativeModule(ObvavikConfigModule::class.java)!!

fun call(method: (Promise) -> Unit): Any? = JsPromise().also(method).await()
