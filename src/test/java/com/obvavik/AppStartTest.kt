package com.obvavik

import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start as the launcher makes it: MainApplication, then MainActivity from the MAIN/LAUNCHER intent. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherStartsMainActivityWithTheModuleRegistered() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(MainApplication::class.java, app.javaClass)
        val launcher = app.packageManager.getLaunchIntentForPackage("com.pritero")!!
        assertEquals(MainActivity::class.java.name, launcher.component?.className)
        val main = launch(launcher).get()
        val root = main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        assertEquals("PriteRo", root.text)
        assertEquals("ObvavikConfig", module.name)
        assertSame(main, reactContext.currentActivity)
    }
}
