package com.obvavik

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Пакет, регистрирующий модуль `ObvavikConfig`. */
class ObvavikConfigPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(ObvavikConfigModule(reactContext))
}
