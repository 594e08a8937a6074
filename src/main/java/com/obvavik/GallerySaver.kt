package com.obvavik

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.FileInputStream
import java.io.IOException

/**
 * Копирует файл в общую галерею через MediaStore (Pictures или Movies) и возвращает URI новой записи.
 */
object GallerySaver {

    fun save(context: Context, filePath: String, mimeType: String, displayName: String, isVideo: Boolean): String {
        val resolver = context.contentResolver
        // The file is opened first, so a missing or unreadable one throws before anything is inserted.
        FileInputStream(filePath).use { input ->
            val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH,
                        if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
                    // Pending items stay hidden from other apps until the copy is complete.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            }
            val uri = resolver.insert(collection, values) ?: throw IOException("MediaStore insert failed")
            try {
                val output = resolver.openOutputStream(uri) ?: throw IOException("no output stream for $uri")
                output.use { input.copyTo(it) }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                }
            } catch (e: Exception) {
                // A half-written item is removed before the error reaches the caller.
                resolver.delete(uri, null, null)
                throw e
            }
            return uri.toString()
        }
    }
}
