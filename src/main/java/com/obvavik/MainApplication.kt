package com.obvavik

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.pritero.BuildConfig

/**
 * Приложение: React-хост, в списке пакетов которого — ObvavikConfigPackage.
 */
class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(ObvavikConfigPackage())

        override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG
    }
}
