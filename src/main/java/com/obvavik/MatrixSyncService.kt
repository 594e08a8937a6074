package com.obvavik

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.core.content.ContextCompat
import com.pritero.BuildConfig
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Foreground-сервис синхронизации с Matrix-сервером: long-poll `/sync` на фоновом потоке,
 * рингтон, вибро и звонковое уведомление при входящем `m.call.invite`.
 */
class MatrixSyncService : Service() {

    /** The creds of the running sync loop; a loop ends as soon as they are no longer its own. */
    @Volatile private var syncCreds: List<String>? = null
    @Volatile private var connection: HttpURLConnection? = null
    private var ringingCallId: String? = null
    private var ringtone: Ringtone? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(SYNC_CHANNEL, "Синхронизация", NotificationManager.IMPORTANCE_MIN))
        nm.createNotificationChannel(NotificationChannel(CALL_CHANNEL, "Входящие звонки", NotificationManager.IMPORTANCE_HIGH))
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(SYNC_NOTIFICATION_ID, Notification.Builder(this, SYNC_CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(BuildConfig.APP_DISPLAY_NAME)
            .setContentText("Синхронизация сообщений")
            .setOngoing(true)
            .build())
        val creds = savedCreds(this)
        if (creds == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // The same creds keep the running loop and its position; new ones replace the loop.
        if (creds != syncCreds) {
            syncCreds = creds
            connection?.disconnect()
            Thread { syncLoop(creds) }.apply { isDaemon = true; start() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        syncCreds = null
        connection?.disconnect()
        stopRingingFor(null)
        instance = null
        super.onDestroy()
    }

    private fun syncLoop(creds: List<String>) {
        val (baseUrl, token, userId) = creds
        var since: String? = null
        while (syncCreds == creds) {
            try {
                val query = "timeout=$POLL_TIMEOUT_MS" + (since?.let { "&since=" + URLEncoder.encode(it, "UTF-8") } ?: "")
                val conn = URL("$baseUrl/_matrix/client/v3/sync?$query").openConnection() as HttpURLConnection
                connection = conn
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.connectTimeout = 15_000
                conn.readTimeout = POLL_TIMEOUT_MS + 15_000
                val body = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                if (syncCreds != creds) break
                // The first sync only takes the position: nothing from before it rings.
                if (since != null) handleSync(body, userId)
                since = body.getString("next_batch")
            } catch (e: Exception) {
                if (syncCreds != creds) break
                Log.w(TAG, "sync failed: ${e.message}")
                try { Thread.sleep(RETRY_DELAY_MS) } catch (_: InterruptedException) { }
            }
        }
    }

    private fun handleSync(body: JSONObject, userId: String) {
        val rooms = body.optJSONObject("rooms")?.optJSONObject("join") ?: return
        for (roomId in rooms.keys()) {
            val events = rooms.getJSONObject(roomId).optJSONObject("timeline")?.optJSONArray("events") ?: continue
            for (i in 0 until events.length()) {
                val event = events.getJSONObject(i)
                val callId = event.optJSONObject("content")?.optString("call_id").orEmpty()
                if (callId.isEmpty()) continue
                when (event.optString("type")) {
                    // Our own invite (from another device of ours) never rings here.
                    "m.call.invite" -> if (event.optString("sender") != userId) ring(roomId, callId, event.optString("sender"))
                    "m.call.answer", "m.call.hangup", "m.call.reject" -> stopRingingFor(callId)
                }
            }
        }
    }

    @Synchronized
    private fun ring(roomId: String, callId: String, caller: String) {
        stopRingingFor(null)
        ringingCallId = callId
        val open = callIntent(roomId, callId, caller, "notification")
        val notification = Notification.Builder(this, CALL_CHANNEL)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(caller)
            .setContentText("Входящий звонок")
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .addAction(Notification.Action.Builder(null, "Ответить", callIntent(roomId, callId, caller, "button")).build())
            .build()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(CALL_NOTIFICATION_ID, notification)
        ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))?.apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
            play()
        }
        getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 800), 0))
    }

    private fun callIntent(roomId: String, callId: String, caller: String, source: String): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("answerCallId", callId)
            .putExtra("callRoomId", roomId)
            .putExtra("callerName", caller)
            .putExtra("callSource", source)
        // Separate request codes: PendingIntents that differ only in extras would be one and the same.
        val requestCode = if (source == "button") 1 else 2
        return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** Гасит звонок с этим callId; null — любой текущий. */
    @Synchronized
    fun stopRingingFor(callId: String?) {
        val ringing = ringingCallId ?: return
        if (callId != null && callId != ringing) return
        ringingCallId = null
        ringtone?.stop()
        ringtone = null
        getSystemService(Vibrator::class.java)?.cancel()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(CALL_NOTIFICATION_ID)
    }

    companion object {
        private const val TAG = "ObvavikSync"
        private const val PREFS = "obvavik_sync"
        private val CRED_KEYS = listOf("baseUrl", "token", "userId")
        private const val SYNC_CHANNEL = "sync"
        private const val CALL_CHANNEL = "calls"
        private const val SYNC_NOTIFICATION_ID = 1
        const val CALL_NOTIFICATION_ID = 2
        private const val POLL_TIMEOUT_MS = 30_000
        private const val RETRY_DELAY_MS = 3_000L

        /** Запущенный сервис или null. */
        @Volatile var instance: MatrixSyncService? = null
            private set

        /** Сохраняет креды и запускает сервис в foreground. */
        fun start(context: Context, baseUrl: String, token: String, userId: String) {
            val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            CRED_KEYS.zip(listOf(baseUrl, token, userId)).forEach { (key, value) -> editor.putString(key, value) }
            editor.apply()
            ContextCompat.startForegroundService(context, Intent(context, MatrixSyncService::class.java))
        }

        /** Запускает сервис, только если креды сохранены. */
        fun startFromPrefs(context: Context) {
            if (savedCreds(context) == null) return
            ContextCompat.startForegroundService(context, Intent(context, MatrixSyncService::class.java))
        }

        fun clearCreds(context: Context) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MatrixSyncService::class.java))
        }

        private fun savedCreds(context: Context): List<String>? {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            return CRED_KEYS.map { prefs.getString(it, null).orEmpty() }.takeIf { creds -> creds.none { it.isEmpty() } }
        }
    }
}
