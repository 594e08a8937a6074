package com.obvavik

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileNotFoundException

/** The host's part: Robolectric has no media provider, so this one keeps what it is given. */
class MediaStoreStandIn : ContentProvider() {
    val items = mutableMapOf<Uri, ContentValues>()
    val files = mutableMapOf<Uri, File>()
    var storageFull = false

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, items.size + 1L).also { items[it] = ContentValues(values) }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        items[uri]!!.putAll(values)
        return 1
    }
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (items.remove(uri) != null) 1 else 0
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        if (storageFull) throw FileNotFoundException("no space") else ParcelFileDescriptor.open(files.getOrPut(uri) { File.createTempFile("media", null) }, ParcelFileDescriptor.parseMode(mode))
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri) = null
}

@RunWith(RobolectricTestRunner::class)
class GalleryTest {

    @Test
    fun imagesAndVideosLandInTheGalleryAndFailuresRejectLeavingNoItem() {
        launch()
        val media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        val cache = RuntimeEnvironment.getApplication().cacheDir
        for ((isVideo, folder) in listOf(false to "Pictures", true to "Movies")) {
            val source = File(cache, "source").apply { writeBytes(byteArrayOf(1, 2, isVideo.hashCode().toByte())) }
            val promise = JsPromise()
            if (isVideo) module.saveVideoToGallery(source.path, "video/mp4", "clip.mp4", promise)
            else module.saveImageToGallery(source.path, "image/jpeg", "photo.jpg", promise)
            val uri = Uri.parse(promise.await() as String)
            assertTrue(uri.path!!.startsWith(if (isVideo) "/external/video/media/" else "/external/images/media/"))
            val item = media.items[uri]!!
            assertEquals(if (isVideo) "clip.mp4" else "photo.jpg", item.getAsString(MediaColumns.DISPLAY_NAME))
            assertEquals(if (isVideo) "video/mp4" else "image/jpeg", item.getAsString(MediaColumns.MIME_TYPE))
            assertEquals(folder, item.getAsString(MediaColumns.RELATIVE_PATH))
            assertEquals(0, item.getAsInteger(MediaColumns.IS_PENDING))
            assertArrayEquals(source.readBytes(), media.files[uri]!!.readBytes())
        }

        val missing = JsPromise()
        module.saveImageToGallery(File(cache, "missing").path, "image/jpeg", "x.jpg", missing)
        missing.await()
        media.storageFull = true
        val unwritten = JsPromise()
        module.saveImageToGallery(File(cache, "source").path, "image/jpeg", "x.jpg", unwritten)
        unwritten.await()
        assertEquals(listOf("gallery_save_failed", "gallery_save_failed"), listOf(missing.rejectCode, unwritten.rejectCode))
        assertEquals(2, media.items.size)
    }
}
