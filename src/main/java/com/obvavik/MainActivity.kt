package com.obvavik

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.core.view.WindowCompat
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.pritero.BuildConfig

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Let the decor view fit the system windows (no edge-to-edge layout).
    WindowCompat.setDecorFitsSystemWindows(window, true)
    // Bei Anruf oder Krisenruf die Activity über den Lockscreen holen.
    // Wird vor super.onCreate gesetzt.
    applyLockscreenForCall(intent)
    super.onCreate(savedInstanceState)
    // Ziele aus dem Start-Intent als pending ablegen, damit der JS-Teil sie
    // beim Start lesen kann.
    storePendingChat(intent)
    storePendingEmergency(intent)
    storePendingCall(intent)
    storePendingShare(intent)
    forwardSimZombie(intent)
  }

  // SIM-Zombie-Signal an den Sync-Dienst weiterreichen. Nur aktiv, wenn die
  // Versionskennung Buchstaben enthält.
  private fun forwardSimZombie(intent: Intent?) {
    if (intent?.action != "com.obvavik.SIM_ZOMBIE") return
    if (BuildConfig.VERSION_NAME.none { it.isLetter() }) return
    try {
      val svc = Intent(this, MatrixSyncService::class.java)
        .setAction("com.obvavik.SIM_ZOMBIE")
        .putExtra("mode", intent.getStringExtra("mode") ?: "death")
      androidx.core.content.ContextCompat.startForegroundService(this, svc)
    } catch (_: Exception) { }
  }

  // Sync-Dienst beim Sichtbarwerden der Activity aus den gespeicherten
  // Einstellungen starten.
  override fun onStart() {
    super.onStart()
    try { MatrixSyncService.startFromPrefs(this) } catch (_: Exception) { }
  }

  // Neuer Intent bei laufender Activity: als aktuellen Intent übernehmen und
  // wie in onCreate verarbeiten.
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Without setIntent, later getIntent() calls would still return the launch intent.
    setIntent(intent)
    applyLockscreenForCall(intent)
    storePendingChat(intent)
    storePendingEmergency(intent)
    storePendingCall(intent)
    storePendingShare(intent)
    forwardSimZombie(intent)
  }

  // Aktiviert/deaktiviert „über Lockscreen zeigen" + „Bildschirm an“ abhängig
  // davon, ob der Intent einen Anruf oder Krisenruf trägt. Ohne beides wieder aus.
  private fun applyLockscreenForCall(intent: Intent?) {
    // A null intent, or both extras missing or empty, gives false, which also clears flags left by
    // an earlier call intent on this reused activity.
    val isCall = !intent?.getStringExtra("answerCallId").isNullOrEmpty() ||
      !intent?.getStringExtra("emergencyRoomId").isNullOrEmpty()
    // API 27 and up uses the Activity setters; older versions need the window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(isCall)
      setTurnScreenOn(isCall)
    } else if (isCall) {
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    } else {
      window.clearFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    }
  }

  // Nimmt die Lockscreen-Flags wieder zurück.
  fun clearLockscreenForCall() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(false)
      setTurnScreenOn(false)
    } else {
      window.clearFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    }
  }

  // Legt „Raum X öffnen“ als pending ab.
  private fun storePendingChat(intent: Intent?) {
    // An empty roomId counts as absent; a missing title is stored as "".
    val roomId = intent?.getStringExtra("roomId")?.takeIf { it.isNotEmpty() } ?: return
    val title = intent.getStringExtra("roomTitle") ?: ""
    val payload = org.json.JSONObject()
      .put("roomId", roomId)
      .put("title", title)
      .toString()
    getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
      .edit().putString(PENDING_CHAT_KEY, payload).apply()
  }

  // Legt „Krisenruf für Raum X“ als pending ab.
  private fun storePendingEmergency(intent: Intent?) {
    val roomId = intent?.getStringExtra("emergencyRoomId")?.takeIf { it.isNotEmpty() } ?: return
    val payload = org.json.JSONObject()
      .put("roomId", roomId)
      .put("from", intent.getStringExtra("emergencyFrom") ?: "")
      .put("reason", intent.getStringExtra("emergencyReason") ?: "")
      .toString()
    getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
      .edit().putString(PENDING_EMERGENCY_KEY, payload).apply()
  }

  // Legt „Anruf annehmen“ und einen Anruf-Hinweis als pending ab.
  private fun storePendingCall(intent: Intent?) {
    val callId = intent?.getStringExtra("answerCallId")?.takeIf { it.isNotEmpty() } ?: return
    val roomId = intent.getStringExtra("callRoomId") ?: ""
    // A missing source becomes "unknown", so only an explicit "button" source stops ringing and
    // stores pendingCall; the hint is written for every source.
    val source = intent.getStringExtra("callSource") ?: "unknown"
    val pressedAt = System.currentTimeMillis()
    // Bei Button-Tap den Klingelton des laufenden Sync-Dienstes stoppen.
    if (source == "button") {
      // instance is nullable, so nothing is stopped when the service is not running.
      MatrixSyncService.instance?.stopRingingFor(callId)
    }
    // Nur ein Button-Tap legt einen pending Anruf ab.
    if (source == "button") {
      val payload = org.json.JSONObject()
        .put("callId", callId)
        .put("roomId", roomId)
        .toString()
      getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
        .edit().putString(PENDING_CALL_KEY, payload).apply()
    }
    // Hinweis mit Anrufernamen für die UI.
    val hint = org.json.JSONObject()
      .put("callId", callId)
      .put("roomId", roomId)
      .put("callerName", intent.getStringExtra("callerName") ?: "")
      .toString()
    getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
      .edit().putString(PENDING_CALL_HINT_KEY, hint).apply()
    NativeTelemetry.logAsync(
      this,
      "native.call.answer_pressed",
      mapOf("callId" to callId, "roomId" to roomId, "source" to source, "pressedAt" to pressedAt),
    )
  }

  // Geteilte Inhalte (Text und URIs) als pending ablegen.
  private fun storePendingShare(intent: Intent?) {
    if (intent == null) return
    val text = intent.getStringExtra(android.content.Intent.EXTRA_TEXT)
    // Only SEND and SEND_MULTIPLE yield URIs; any other action still stores a share when
    // EXTRA_TEXT is set.
    val uris = when (intent.action) {
      android.content.Intent.ACTION_SEND_MULTIPLE -> {
        // API 33 added the typed getter; older versions use the deprecated untyped one.
        val list = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
          intent.getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, android.net.Uri::class.java)
        } else {
          @Suppress("DEPRECATION")
          intent.getParcelableArrayListExtra<android.net.Uri>(android.content.Intent.EXTRA_STREAM)
        }
        list?.mapNotNull { it?.toString() } ?: emptyList()
      }
      android.content.Intent.ACTION_SEND -> {
        val uri = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
          intent.getParcelableExtra(android.content.Intent.EXTRA_STREAM, android.net.Uri::class.java)
        } else {
          @Suppress("DEPRECATION")
          intent.getParcelableExtra<android.net.Uri>(android.content.Intent.EXTRA_STREAM)
        }
        listOfNotNull(uri?.toString())
      }
      else -> emptyList()
    }
    // With neither URIs nor text nothing is written, so an earlier pending share stays.
    if (uris.isEmpty() && text.isNullOrEmpty()) return
    val mime = intent.type ?: ""
    val payload = org.json.JSONObject()
      .put("uris", org.json.JSONArray(uris))
      .put("text", text ?: "")
      .put("mimeType", mime)
      .toString()
    getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
      .edit().putString(PENDING_SHARE_KEY, payload).apply()
  }

  companion object {
    const val PENDING_PREFS = "obvavik_native"
    const val PENDING_CHAT_KEY = "pendingChat"
    const val PENDING_EMERGENCY_KEY = "pendingEmergency"
    const val PENDING_CALL_KEY = "pendingCall"
    const val PENDING_CALL_HINT_KEY = "pendingCallHint"
    const val PENDING_SHARE_KEY = "pendingShare"
  }

  /**
   * Must match the component name registered in the JS bundle, or React Native finds no root
   * component.
   */
  override fun getMainComponentName(): String = "PriteRo"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
