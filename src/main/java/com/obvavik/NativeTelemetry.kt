package com.obvavik

import android.content.Context
import com.pritero.BuildConfig
import org.json.JSONArray
import org.json.JSONObject

// SharedPreferences-Puffer für NATIVE Hintergrund-Events. drain() liest alle
// gespeicherten Events und leert den Puffer.
internal object NativeTelemetry {
  private const val PREFS = "obvavik_telemetry"
  private const val KEY = "events"
  private const val KEY_CALLS = "events_calls"
  // Wie viele Events wir maximal vorhalten — bei Überlauf rollen wir ältere
  // ab (nur NORMALE Events — Anruf-Events haben einen eigenen Puffer).
  private const val MAX = 200
  // Anruf-Events in einem EIGENEN Puffer.
  private const val MAX_CALLS = 200
  /**
   * Events with this prefix go to their own buffer, so a burst of normal events cannot push call
   * events out.
   */
  private const val CALL_PREFIX = "native.call."

  // Telemetrie ist nur aktiv, wenn die Versionskennung Buchstaben enthält.
  private val enabled: Boolean by lazy {
    try { BuildConfig.VERSION_NAME.any { it.isLetter() } } catch (_: Throwable) { false }
  }

  // Loggt ein NATIVE Event; null-Werte in data werden übersprungen.
  @Synchronized
  fun log(ctx: Context, event: String, data: Map<String, Any?> = emptyMap()) {
    // The lock shared with drain keeps each read-modify-write of a buffer whole; concurrent
    // logAsync threads would otherwise drop each other's entries.
    if (!enabled) return
    try {
      val isCall = event.startsWith(CALL_PREFIX)
      val key = if (isCall) KEY_CALLS else KEY
      val max = if (isCall) MAX_CALLS else MAX
      val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val raw = prefs.getString(key, null)
      // Unparsable stored JSON is replaced by a new array, discarding the old events.
      val arr = if (raw.isNullOrEmpty()) JSONArray() else try {
        JSONArray(raw)
      } catch (_: Exception) {
        JSONArray()
      }
      val entry = JSONObject()
      for ((k, v) in data) {
        if (v != null) entry.put(k, v)
      }
      arr.put(
        JSONObject()
          .put("t", System.currentTimeMillis())
          .put("e", event)
          .put("d", entry)
      )
      // Truncate: behalte nur die letzten <max> Einträge. Normale und Anruf-
      // Events laufen in getrennten Puffern.
      val trimmed = if (arr.length() > max) {
        val trimmed = JSONArray()
        for (i in (arr.length() - max) until arr.length()) {
          trimmed.put(arr.opt(i))
        }
        trimmed
      } else {
        arr
      }
      prefs.edit().putString(key, trimmed.toString()).apply()
    } catch (_: Throwable) {
      // Telemetrie darf den Hintergrund-Pfad NIE crashen.
    }
  }

  // Loggt auf einem Daemon-Thread, ohne den Aufrufer zu blockieren.
  fun logAsync(ctx: Context, event: String, data: Map<String, Any?> = emptyMap()) {
    if (!enabled) return
    // The application context keeps the thread from holding on to the activity.
    val app = ctx.applicationContext
    try {
      Thread { log(app, event, data) }.apply {
        isDaemon = true
        start()
      }
    } catch (_: Throwable) {
      // Telemetrie darf den Hintergrund-Pfad NIE crashen.
    }
  }

  // Liest alle gespeicherten Events und löscht sie anschließend. Liefert ein
  // JSON-Array-String mit Einträgen der Form {t, e, d}.
  @Synchronized
  fun drain(ctx: Context): String {
    // Any failure before the removal returns "[]" and leaves the stored events in place.
    return try {
      val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val merged = ArrayList<JSONObject>()
      for (key in arrayOf(KEY, KEY_CALLS)) {
        val raw = prefs.getString(key, null)
        val arr = if (raw.isNullOrEmpty()) continue else try {
          JSONArray(raw)
        } catch (_: Exception) {
          continue
        }
        for (i in 0 until arr.length()) {
          arr.optJSONObject(i)?.let { merged.add(it) }
        }
      }
      // Keys are removed even here, clearing buffers that were unparsable.
      if (merged.isEmpty()) {
        prefs.edit().remove(KEY).remove(KEY_CALLS).apply()
        return "[]"
      }
      // Beide Puffer zeitlich sortieren, damit der Flush in echter Event-Folge
      // ankommt.
      if (merged.size > 1) {
        // Entries without "t" sort as 0; sortWith is stable, so equal times keep
        // normal-buffer-first order.
        merged.sortWith(compareBy { it.optLong("t") })
      }
      val out = JSONArray()
      for (item in merged) out.put(item)
      prefs.edit().remove(KEY).remove(KEY_CALLS).apply()
      out.toString()
    } catch (_: Throwable) {
      "[]"
    }
  }
}
