/*
 * Restarts MatrixSyncService from stored preferences whenever this receiver gets a broadcast.
 * Start failures are logged rather than thrown.
 */
package com.obvavik

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * По полученному широковещательному событию заново поднимает MatrixSyncService
 * с настройками из prefs.
 */
class SyncRestartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        Log.i("ObvavikSync", "SyncRestartReceiver → рестарт sync")
        try {
            // The intent is ignored, so every broadcast triggers the same restart.
            MatrixSyncService.startFromPrefs(context)
        } catch (e: Exception) {
            Log.w("ObvavikSync", "SyncRestartReceiver start failed: ${e.message}")
        }
    }
}
