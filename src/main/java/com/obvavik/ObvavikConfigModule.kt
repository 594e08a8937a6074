/*
 * Exposes a React Native module that gives the JS side build and device constants and controls
 * several Android features: the MatrixSyncService foreground sync and its ringing, the call
 * lock-screen, screenshot protection, audio routing and call tones, battery and full-screen-intent
 * permissions, gallery saves and invite allowlists. Most methods resolve their promise with a
 * fallback value such as false, null, "[]" or "error" instead of rejecting, so JS sees a failure
 * as a value. Sync start/stop, the two settings launches, gallery saves and allowlist writes
 * reject instead. Values that MainActivity leaves in SharedPreferences are read once and then
 * deleted. The circle-video and QR flows keep the caller's promise in companion state until the
 * launched activity calls deliverCircleResult or deliverQrResult, and a new request first resolves
 * any older waiting promise with null.
 */
package com.obvavik

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.pritero.BuildConfig

/**
 * Нативные методы конфигурации и устройства, доступные из JS как модуль `ObvavikConfig`.
 */
class ObvavikConfigModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * JS finds the module by this exact string, so renaming it breaks every JS call site. TAG
     * reuses the same text for log filtering.
     */
    override fun getName(): String = "ObvavikConfig"

    /**
     * Константы бренда, версии приложения и устройства.
     * isBeta — есть ли в строке версии буква.
     */
    override fun getConstants(): Map<String, Any> {
        // The values are read from BuildConfig and Build when the constants are built, so JS sees
        // them as fixed values.
        val versionName = BuildConfig.VERSION_NAME
        // Any letter anywhere in the version marks a beta. For example, "2.3.1" gives false, while
        // "2.3.1b" or "2.3.1-rc1" gives true.
        val hasLetter = versionName.any { it.isLetter() }
        return hashMapOf(
            "brand" to BuildConfig.BRAND_FLAVOR,
            "appDisplayName" to BuildConfig.APP_DISPLAY_NAME,
            "appVersion" to versionName,
            "appVersionCode" to BuildConfig.VERSION_CODE,
            "deviceModel" to Build.MODEL,
            "deviceManufacturer" to Build.MANUFACTURER,
            "androidRelease" to Build.VERSION.RELEASE,
            "androidSdk" to Build.VERSION.SDK_INT,
            "isBeta" to hasLetter,
            "supportedAbis" to Build.SUPPORTED_ABIS.toList(),
        )
    }

    /**
     * Гасит рингтон/вибро звонка в MatrixSyncService. Пустой или null callId передаётся как null.
     */
    @ReactMethod
    fun stopNativeRinging(callId: String?, promise: Promise) {
        // A missing service instance is skipped silently and still resolves true. Only an
        // exception from stopRingingFor resolves false.
        try {
            // takeIf maps "" to null, so an empty id from JS reaches the service the same way as
            // an absent one.
            MatrixSyncService.instance?.stopRingingFor(callId?.takeIf { it.isNotEmpty() })
            promise.resolve(true)
        } catch (e: Exception) {
            Log.w(TAG, "stopNativeRinging failed: ${e.message}")
            promise.resolve(false)
        }
    }

    /**
     * Снимает звонковый лок-скрин через `MainActivity.clearLockscreenForCall()` на UI-потоке.
     */
    @ReactMethod
    fun clearCallLockscreen(promise: Promise) {
        // Resolves true even when the current activity is not a MainActivity and nothing runs. The
        // value only means that no exception was thrown.
        try {
            val activity = reactApplicationContext.currentActivity as? MainActivity
            // runOnUiThread runs at once if already on the UI thread and otherwise posts the call.
            // JS is therefore not told whether the lock-screen was actually cleared.
            activity?.runOnUiThread { activity.clearLockscreenForCall() }
            promise.resolve(true)
        } catch (e: Exception) {
            Log.w(TAG, "clearCallLockscreen failed: ${e.message}")
            promise.resolve(false)
        }
    }

    /**
     * Holds the single ScreenCaptureCallback registered by setChatScreenshotGuard. It is only read
     * and written inside runOnUiThread blocks, so all changes happen on the UI thread.
     */
    private var screenCaptureCallback: Activity.ScreenCaptureCallback? = null

    /**
     * Защита чата от скриншотов. На API 34+ регистрирует ScreenCaptureCallback, который шлёт в JS
     * событие `ObvavikScreenshotTaken` с `roomId`; ниже API 34 включает/снимает FLAG_SECURE.
     * Оба пути выполняются на UI-потоке.
     */
    @ReactMethod
    fun setChatScreenshotGuard(active: Boolean, roomId: String, promise: Promise) {
        try {
            val activity = reactApplicationContext.currentActivity as? MainActivity
            // Without a MainActivity there is no window to protect, so the method resolves false
            // and changes nothing.
            if (activity == null) {
                promise.resolve(false)
                return
            }
            // The block below may run after this method returns. Its errors are only logged,
            // because the promise has already been resolved true at that point.
            activity.runOnUiThread {
                try {
                    // On API 34+ screenshots stay allowed and JS is notified of them. Older
                    // versions block capture entirely through FLAG_SECURE.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        // The previous callback is always removed first, so repeated calls never
                        // stack callbacks. Calling with active=false simply ends up with none
                        // registered.
                        screenCaptureCallback?.let { prev -> try { activity.unregisterScreenCaptureCallback(prev) } catch (_: Exception) {} }
                        screenCaptureCallback = null
                        if (active) {
                            // The callback captures the roomId from this call. Switching rooms
                            // therefore needs a fresh call, so that events report the new room.
                            val cb = Activity.ScreenCaptureCallback {
                                reactApplicationContext
                                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                                    .emit("ObvavikScreenshotTaken", roomId)
                            }
                            // Using the main executor delivers the callback on the UI thread,
                            // where the field is also managed.
                            activity.registerScreenCaptureCallback(activity.mainExecutor, cb)
                            screenCaptureCallback = cb
                        }
                    } else {
                        if (active) activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "setChatScreenshotGuard (UI thread) failed: ${e.message}")
                }
            }
            promise.resolve(true)
        } catch (e: Exception) {
            Log.w(TAG, "setChatScreenshotGuard failed: ${e.message}")
            promise.resolve(false)
        }
    }

    /**
     * Запустить foreground-сервис синка с переданными кредами.
     */
    @ReactMethod
    fun startForegroundSync(baseUrl: String, token: String, userId: String, promise: Promise) {
        try {
            // Unlike most methods here, a failure rejects, so JS can react when background sync
            // did not start.
            MatrixSyncService.start(reactApplicationContext, baseUrl, token, userId)
            Log.i(TAG, "startForegroundSync: сервис запущен для $userId")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.w(TAG, "startForegroundSync failed: ${e.message}")
            promise.reject("start_sync_failed", e.message, e)
        }
    }

    /** Остановить foreground-сервис синка и стереть его креды. */
    @ReactMethod
    fun stopForegroundSync(promise: Promise) {
        try {
            // The credentials are wiped before the stop is requested. If clearCreds throws, stop
            // is skipped and the promise rejects with stop_sync_failed.
            MatrixSyncService.clearCreds(reactApplicationContext)
            MatrixSyncService.stop(reactApplicationContext)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("stop_sync_failed", e.message, e)
        }
    }

    /** Уже ли приложение в whitelist оптимизации батареи. */
    @ReactMethod
    fun isIgnoringBatteryOptimizations(promise: Promise) {
        try {
            // Any failure, including a failed cast, is reported as "not whitelisted" rather than
            // as an error.
            val pm = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            promise.resolve(pm.isIgnoringBatteryOptimizations(reactApplicationContext.packageName))
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    /**
     * Системный запрос "Не оптимизировать" для приложения. Показывает стандартный
     * диалог; если уже в whitelist — ничего не делает (true).
     */
    @ReactMethod
    fun requestIgnoreBatteryOptimizations(promise: Promise) {
        try {
            val pm = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Exiting early avoids opening the system dialog when the exemption is already
            // granted.
            if (pm.isIgnoringBatteryOptimizations(reactApplicationContext.packageName)) {
                promise.resolve(true)
                return
            }
            // The package: URI targets the dialog at this app. NEW_TASK is required because the
            // activity starts from the application context, not from an Activity.
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${reactApplicationContext.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactApplicationContext.startActivity(intent)
            // Результат диалога синхронно недоступен — возвращаем false.
            promise.resolve(false)
        } catch (e: Exception) {
            promise.reject("batt_opt_failed", e.message, e)
        }
    }

    /**
     * Может ли приложение показывать full-screen-интент. До API 34 — всегда true.
     */
    @ReactMethod
    fun canUseFullScreenIntent(promise: Promise) {
        try {
            // Before API 34 full-screen intents need no per-app grant, and
            // NotificationManager.canUseFullScreenIntent does not exist there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                promise.resolve(true); return
            }
            val nm = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            promise.resolve(nm.canUseFullScreenIntent())
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    /**
     * Открывает системные настройки full-screen-интента для нашего приложения
     * (`ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT`).
     */
    @ReactMethod
    fun openFullScreenIntentSettings(promise: Promise) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                promise.resolve(false); return   // до Android 14 настройка не нужна
            }
            // The action is given as a string literal, not a Settings constant. Resolving true
            // only means the screen was launched, not that the user granted the permission.
            val intent = Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT").apply {
                data = Uri.parse("package:${reactApplicationContext.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactApplicationContext.startActivity(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("fsi_settings_failed", e.message, e)
        }
    }

    /**
     * Забрать и сбросить отложенный шаринг из SharedPreferences `obvavik_native`. Возвращает строку или null.
     */
    @ReactMethod
    fun getAndClearPendingShare(promise: Promise) {
        try {
            // Read-then-remove means each stored value reaches JS at most once. A second call
            // returns null until MainActivity writes a new value.
            val prefs = reactApplicationContext.getSharedPreferences(MainActivity.PENDING_PREFS, Context.MODE_PRIVATE)
            val v = prefs.getString(MainActivity.PENDING_SHARE_KEY, null)
            // The remove only happens when a value exists, so an empty slot causes no write.
            // apply() persists asynchronously while the value is already in hand.
            if (v != null) prefs.edit().remove(MainActivity.PENDING_SHARE_KEY).apply()
            promise.resolve(v)
        } catch (e: Exception) {
            promise.resolve(null)
        }
    }

    /** Забрать и сбросить отложенное «открыть чат». Возвращает строку или null. */
    @ReactMethod
    fun getAndClearPendingChat(promise: Promise) {
        try {
            // Same read-once pattern as getAndClearPendingShare, for the pending-chat key.
            val prefs = reactApplicationContext.getSharedPreferences(MainActivity.PENDING_PREFS, Context.MODE_PRIVATE)
            val v = prefs.getString(MainActivity.PENDING_CHAT_KEY, null)
            if (v != null) prefs.edit().remove(MainActivity.PENDING_CHAT_KEY).apply()
            promise.resolve(v)
        } catch (e: Exception) {
            promise.resolve(null)
        }
    }

    /** Забрать и сбросить отложенный экстренный запрос. Возвращает строку или null. */
    @ReactMethod
    fun getAndClearPendingEmergency(promise: Promise) {
        try {
            // Same read-once pattern, for the emergency key. A value stays stored until JS calls
            // this method.
            val prefs = reactApplicationContext.getSharedPreferences(MainActivity.PENDING_PREFS, Context.MODE_PRIVATE)
            val v = prefs.getString(MainActivity.PENDING_EMERGENCY_KEY, null)
            if (v != null) prefs.edit().remove(MainActivity.PENDING_EMERGENCY_KEY).apply()
            promise.resolve(v)
        } catch (e: Exception) {
            promise.resolve(null)
        }
    }

    /**
     * Забрать и сбросить отложенный входящий звонок. Возвращает строку или null.
     */
    @ReactMethod
    fun getAndClearPendingCall(promise: Promise) {
        try {
            // Same read-once pattern, for the incoming-call key.
            val prefs = reactApplicationContext.getSharedPreferences(MainActivity.PENDING_PREFS, Context.MODE_PRIVATE)
            val v = prefs.getString(MainActivity.PENDING_CALL_KEY, null)
            if (v != null) prefs.edit().remove(MainActivity.PENDING_CALL_KEY).apply()
            promise.resolve(v)
        } catch (e: Exception) {
            promise.resolve(null)
        }
    }

    /**
     * Забрать и сбросить подсказку о звонке. Возвращает строку или null.
     */
    @ReactMethod
    fun getAndClearPendingCallHint(promise: Promise) {
        try {
            // Same read-once pattern, for the call-hint key, which is kept separate from the call
            // key so the two are consumed independently.
            val prefs = reactApplicationContext.getSharedPreferences(MainActivity.PENDING_PREFS, Context.MODE_PRIVATE)
            val v = prefs.getString(MainActivity.PENDING_CALL_HINT_KEY, null)
            if (v != null) prefs.edit().remove(MainActivity.PENDING_CALL_HINT_KEY).apply()
            promise.resolve(v)
        } catch (e: Exception) {
            promise.resolve(null)
        }
    }

    /**
     * Короткий тон звонка в голосовом потоке: "connected" или "ended". Для прочих kind резолвит false.
     */
    @ReactMethod
    fun playCallTone(kind: String, promise: Promise) {
        // The kind is checked before any ToneGenerator is created, so an unknown kind allocates
        // nothing and resolves false.
        val tone = when (kind) {
            "connected" -> ToneGenerator.TONE_PROP_BEEP2
            "ended" -> ToneGenerator.TONE_PROP_NACK
            else -> {
                Log.w(TAG, "playCallTone: неизвестный kind=$kind")
                promise.resolve(false)
                return
            }
        }
        try {
            // The voice-call stream makes the tone follow the in-call volume and route, not the
            // media volume.
            val generator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneVolumePercent)
            generator.startTone(tone, ToneDurationMs)
            // освобождаем генератор после окончания тона
            Handler(Looper.getMainLooper()).postDelayed({
                try { generator.release() } catch (_: Exception) {}
            }, 550L)
            promise.resolve(true)
        } catch (e: Exception) {
            Log.w(TAG, "playCallTone($kind) failed: ${e.message}")
            promise.resolve(false)
        }
    }

    /**
     * Открывает `CircleRecorderActivity` для записи видео-кружка. Промис резолвится через
     * `deliverCircleResult` путём к записи или `null`.
     */
    @ReactMethod
    fun recordCircleVideo(autoStart: Boolean, promise: Promise) {
        try {
            // A new recording always wins. The earlier caller gets null, so it never waits forever
            // on a result that can no longer arrive.
            pendingCircle?.resolve(null)   // только одна запись за раз
            pendingCircle = promise
            val intent = Intent(reactApplicationContext, CircleRecorderActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("autostart", autoStart)
            }
            // startActivity returns Unit, so the elvis fallback to the application context only
            // runs when there is no current activity.
            reactApplicationContext.currentActivity?.startActivity(intent)
                ?: reactApplicationContext.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "recordCircleVideo failed: ${e.message}")
            // Clears the field on launch failure, so that a late deliverCircleResult cannot
            // resolve this promise a second time.
            pendingCircle = null
            promise.resolve(null)
        }
    }

    /**
     * Открывает `QrScannerActivity`. Промис резолвится через `deliverQrResult` распознанным текстом или `null`.
     */
    @ReactMethod
    fun scanQr(promise: Promise) {
        try {
            // Same single-slot rule as recordCircleVideo: any earlier scan request is resolved
            // with null before this one takes the slot.
            pendingQr?.resolve(null)   // предыдущий висящий запрос завершаем перед новым
            pendingQr = promise
            val intent = Intent(reactApplicationContext, QrScannerActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactApplicationContext.currentActivity?.startActivity(intent)
                ?: reactApplicationContext.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "scanQr failed: ${e.message}")
            // Clears the slot after a failed launch, so the promise is resolved only here with
            // null.
            pendingQr = null
            promise.resolve(null)
        }
    }

    /**
     * Маршрут аудио связи. На API 31+ выбирает первое доступное устройство по приоритету:
     * bluetooth SCO, BLE-гарнитура, проводная гарнитура, USB-гарнитура, затем динамик (для "speaker")
     * или трубка. "clear" сбрасывает выбор. Ниже API 31 — через setSpeakerphoneOn.
     * Резолвит route, "cleared", "no-device", "diverged:<type>" или "error:<сообщение>".
     */
    @ReactMethod
    fun setAudioRoute(route: String, promise: Promise) {
        try {
            val am = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // "clear" hands routing back to the system default instead of picking a device.
                if (route == "clear") {
                    am.clearCommunicationDevice()
                    promise.resolve("cleared"); return
                }
                // Any route other than "speaker" uses the earpiece as its fallback, so only the
                // last entry of the priority list depends on the route.
                val fallbackType = if (route == "speaker") AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                val preferredTypes = listOf(
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                    AudioDeviceInfo.TYPE_BLE_HEADSET,
                    AudioDeviceInfo.TYPE_WIRED_HEADSET,
                    AudioDeviceInfo.TYPE_USB_HEADSET,
                    fallbackType,
                )
                val available = am.availableCommunicationDevices
                // The first type in priority order with a matching available device wins. For
                // example, with route "speaker" and an earpiece, a speaker and a wired headset
                // available, the wired headset is chosen.
                val candidate = preferredTypes.firstNotNullOfOrNull { wanted -> available.firstOrNull { it.type == wanted } }
                if (candidate == null) {
                    Log.w(TAG, "setAudioRoute($route): нет подходящего в ${available.map { it.type }}")
                    promise.resolve("no-device"); return
                }
                val applied = am.setCommunicationDevice(candidate)
                val real = am.communicationDevice?.type
                // The route name is returned even when a headset was chosen instead of the named
                // device. In the example above, the result is "speaker" if the headset became
                // active. A mismatch gives, for example, "diverged:2", or "diverged:null" when no
                // device is set.
                promise.resolve(if (applied && real == candidate.type) route else "diverged:$real")
            } else {
                // До API 31: для "speaker" включаем динамик, для всех прочих — выключаем.
                if (route == "clear") {
                    // Unlike the else branch below, this assignment carries no deprecation
                    // suppression, although it uses the same API.
                    am.isSpeakerphoneOn = false
                    promise.resolve("cleared"); return
                }
                // Without device enumeration, any route other than "speaker" turns the
                // speakerphone off and is echoed back as if applied.
                val wantSpeaker = route == "speaker"
                @Suppress("DEPRECATION")
                am.isSpeakerphoneOn = wantSpeaker
                promise.resolve(route)
            }
        } catch (e: Exception) {
            Log.w(TAG, "setAudioRoute($route) failed: ${e.message}")
            // The error text is cut to 80 characters to keep the string returned to JS short.
            promise.resolve("error:${e.message?.take(80)}")
        }
    }

    /** Текущий маршрут аудио связи (`speaker|earpiece|bluetooth|wired|usb|ble|none|other:<type>`).
     *  API 31+ — по типу `AudioManager.getCommunicationDevice()`; ниже — по
     *  [android.media.AudioManager.isSpeakerphoneOn]. */
    @ReactMethod
    fun getAudioRoute(promise: Promise) {
        try {
            val am = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Both wired headset and wired headphones map to "wired". Any unlisted type is
                // returned with its numeric value after "other:".
                val result = when (am.communicationDevice?.type) {
                    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
                    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth"
                    AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired"
                    AudioDeviceInfo.TYPE_USB_HEADSET -> "usb"
                    AudioDeviceInfo.TYPE_BLE_HEADSET -> "ble"
                    null -> "none"
                    else -> "other:${am.communicationDevice?.type}"
                }
                promise.resolve(result)
            } else {
                // Before API 31 only the speaker state is visible, so headsets are reported as
                // "earpiece".
                promise.resolve(if (am.isSpeakerphoneOn) "speaker" else "earpiece")
            }
        } catch (e: Exception) {
            promise.resolve("error")
        }
    }

    /**
     * Забрать и сбросить накопленную нативную телеметрию (строка из `NativeTelemetry.drain`).
     * При ошибке резолвит `"[]"`.
     */
    @ReactMethod
    fun getAndClearNativeTelemetry(promise: Promise) {
        try {
            // Whatever string drain returns goes to JS unchanged; per the method's name, the
            // stored telemetry is cleared.
            promise.resolve(NativeTelemetry.drain(reactApplicationContext))
        } catch (e: Exception) {
            Log.w(TAG, "getAndClearNativeTelemetry failed: ${e.message}")
            promise.resolve("[]")
        }
    }

    /**
     * Безлимитная ли активная сеть (NET_CAPABILITY_NOT_METERED).
     */
    @ReactMethod
    fun isUnmeteredNetwork(promise: Promise) {
        try {
            val cm = reactApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network the capabilities are null, and the elvis reports such a
            // network as metered.
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            promise.resolve(caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ?: false)
        } catch (e: Exception) {
            Log.w(TAG, "isUnmeteredNetwork failed: ${e.message}")
            promise.resolve(false)   // при ошибке считаем сеть платной
        }
    }

    /** Сохраняет картинку из файла в галерею через `GallerySaver`; при ошибке — promise.reject. */
    @ReactMethod
    fun saveImageToGallery(filePath: String, mimeType: String, displayName: String, promise: Promise) {
        saveToGallery(filePath, mimeType, displayName, isVideo = false, promise)
    }

    /**
     * Video variant of saveImageToGallery: same parameters, with isVideo set to true.
     */
    @ReactMethod
    fun saveVideoToGallery(filePath: String, mimeType: String, displayName: String, promise: Promise) {
        saveToGallery(filePath, mimeType, displayName, isVideo = true, promise)
    }

    /** Сохранение выполняется в отдельном потоке, не на UI-потоке. */
    private fun saveToGallery(filePath: String, mimeType: String, displayName: String, isVideo: Boolean, promise: Promise) {
        // Each call starts a new thread, so parallel saves run at the same time. The promise is
        // completed from that background thread.
        Thread {
            try {
                // The promise resolves with whatever GallerySaver.save returns. Any exception
                // rejects with gallery_save_failed.
                promise.resolve(GallerySaver.save(reactApplicationContext, filePath, mimeType, displayName, isVideo))
            } catch (e: Exception) {
                Log.w(TAG, "saveToGallery(isVideo=$isVideo) failed: ${e.message}")
                promise.reject("gallery_save_failed", e.message, e)
            }
        }.start()
    }

    /**
     * Сохраняет список userId, от которых разрешены приглашения (пустые строки отбрасываются).
     * Резолвит размер сохранённого набора.
     */
    @ReactMethod
    fun setInviteAllowlist(userIds: ReadableArray, promise: Promise) {
        try {
            // The HashSet drops duplicates. For example, ["@a", " ", "@a", "@b"] stores {"@a",
            // "@b"} and resolves 2.
            val set = HashSet<String>()
            for (i in 0 until userIds.size()) {
                val u = userIds.getString(i)
                // isNullOrBlank also drops whitespace-only entries and nulls returned for
                // non-string array items, not only empty strings.
                if (!u.isNullOrBlank()) set.add(u)
            }
            // The stored set is replaced on every call, never merged, so passing an empty array
            // clears the allowlist.
            reactApplicationContext.getSharedPreferences(INVITE_PREFS, Context.MODE_PRIVATE)
                .edit().putStringSet(INVITE_ALLOWLIST_KEY, set).apply()
            Log.i(TAG, "setInviteAllowlist: разрешено приглашений от ${set.size} чел.")
            promise.resolve(set.size)
        } catch (e: Exception) {
            Log.w(TAG, "setInviteAllowlist failed: ${e.message}")
            promise.reject("allowlist_failed", e)
        }
    }

    /**
     * Сохраняет список roomId, приглашения в которые разрешены (пустые строки отбрасываются).
     * Резолвит размер сохранённого набора.
     */
    @ReactMethod
    fun setInviteRoomAllowlist(roomIds: ReadableArray, promise: Promise) {
        try {
            // Same filtering and de-duplication as setInviteAllowlist, applied to room ids.
            val set = HashSet<String>()
            for (i in 0 until roomIds.size()) {
                val u = roomIds.getString(i)
                if (!u.isNullOrBlank()) set.add(u)
            }
            // This writes a different key in the same prefs file, so the user and room lists are
            // independent and each is replaced whole.
            reactApplicationContext.getSharedPreferences(INVITE_PREFS, Context.MODE_PRIVATE)
                .edit().putStringSet(INVITE_ROOM_ALLOWLIST_KEY, set).apply()
            Log.i(TAG, "setInviteRoomAllowlist: разрешено комнат площадок ${set.size}")
            promise.resolve(set.size)
        } catch (e: Exception) {
            Log.w(TAG, "setInviteRoomAllowlist failed: ${e.message}")
            promise.reject("room_allowlist_failed", e)
        }
    }

    companion object {
        private const val TAG = "ObvavikConfig"
        /** Длительность (мс) и громкость (%) звонковых тонов. */
        private const val ToneDurationMs = 400
        /**
         * The volume is a percentage passed to the ToneGenerator constructor. ToneDurationMs must
         * stay below the 550 ms release delay in playCallTone.
         */
        private const val ToneVolumePercent = 60
        /** Файл настроек со списками разрешённых приглашений. */
        const val INVITE_PREFS = "achat_invites"
        /**
         * These names are public so other classes can open the same file and keys. Changing any
         * value leaves previously stored sets unread.
         */
        const val INVITE_ALLOWLIST_KEY = "inviteAllowlist"
        /** Ключ списка разрешённых комнат; парный к `INVITE_ALLOWLIST_KEY`. */
        const val INVITE_ROOM_ALLOWLIST_KEY = "inviteRoomAllowlist"

        /** Ожидающий промис `recordCircleVideo` — один за раз. */
        @Volatile private var pendingCircle: Promise? = null

        /** Доставляет путь записанного кружка (или `null`) ожидающему промису. Вызывает `CircleRecorderActivity`. */
        fun deliverCircleResult(path: String?) {
            // The slot is cleared before resolving, so a repeated delivery, or one with no waiting
            // request, is a no-op.
            val p = pendingCircle ?: return
            pendingCircle = null
            try { p.resolve(path) } catch (_: Exception) {}
        }

        /** Ожидающий промис `scanQr` — один за раз. */
        @Volatile private var pendingQr: Promise? = null

        /** Доставляет результат сканирования (или `null`) ожидающему промису. Вызывает `QrScannerActivity`. */
        fun deliverQrResult(value: String?) {
            // Same one-shot hand-off as deliverCircleResult. Exceptions thrown by resolve are
            // swallowed.
            val p = pendingQr ?: return
            pendingQr = null
            try { p.resolve(value) } catch (_: Exception) {}
        }
    }
}
