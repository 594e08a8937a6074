/*
 * Shows a camera preview with a centred aiming frame, passes camera frames to an ML Kit barcode
 * scanner, and hands a single result to ObvavikConfigModule.deliverQrResult. The result is the
 * first non-empty decoded value, or null on cancel, missing permission, camera failure or
 * destruction. onCreate builds the views, and startCamera then binds preview and analysis to a
 * private lifecycle owner whose state the activity callbacks step through. The delivered flag
 * stops delivery after the first result and makes the analyzer drop later frames.
 */
package com.obvavik

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import java.util.concurrent.Executors

/**
 * Лёгкий сканер QR на нативном CameraX + ML Kit (com.google.mlkit:barcode-scanning).
 * Возвращает результат через ObvavikConfigModule.deliverQrResult и закрывается через finish().
 */
class QrScannerActivity : Activity() {

    /**
     * Set once by finishWith; blocks a second delivery and makes the analyzer close further frames
     * unprocessed.
     */
    private var delivered = false
    private var provider: ProcessCameraProvider? = null
    private var scanner: BarcodeScanner? = null
    /**
     * Single thread, so analyzer calls run one at a time off the main thread; shut down in
     * onDestroy.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    // Простой владелец жизненного цикла для привязки CameraX без AndroidX Activity
    // (Activity у нас — чистый android.app.Activity, а не ComponentActivity).
    private val lifecycleShim = LifecycleShim()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // CameraX runs the camera only while this owner is STARTED or RESUMED; onStart and onStop
        // move it into and out of that range.
        lifecycleShim.registry.currentState = Lifecycle.State.CREATED

        val dp = resources.displayMetrics.density
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }

        val previewView = PreviewView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            // COMPATIBLE — режим отрисовки превью через TextureView.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
        root.addView(previewView)

        // Рамка-прицел для наведения на QR.
        val frameSize = (resources.displayMetrics.widthPixels * 0.68f).toInt()
        val frame = View(this).apply {
            layoutParams = FrameLayout.LayoutParams(frameSize, frameSize, Gravity.CENTER)
            setBackgroundColor(Color.TRANSPARENT)
            background = GradientDrawable().apply {
                // Stroke of 2 dp in pixels: at density 2.75 that is 5.5, truncated to 5 px.
                setStroke((2 * dp).toInt(), Color.parseColor("#8B6DE0"))
                cornerRadius = 18 * dp
            }
        }
        root.addView(frame)

        root.addView(TextView(this).apply {
            text = "Наведите на QR-код группы"
            setTextColor(Color.WHITE)
            textSize = 16f
            gravity = Gravity.CENTER_HORIZONTAL
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP,
            ).apply { topMargin = (72 * dp).toInt() }
        })

        val cancel = TextView(this).apply {
            text = "Отмена"
            setTextColor(Color.WHITE)
            textSize = 17f
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            ).apply { bottomMargin = (48 * dp).toInt() }
            setOnClickListener { finishWith(null) }
        }
        root.addView(cancel)

        setContentView(root)

        // Permission is only checked, never requested here; without it the screen closes at once
        // with null.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "нет разрешения на камеру — закрываемся")
            finishWith(null)
            return
        }

        startCamera(previewView)
    }

    private fun startCamera(previewView: PreviewView) {
        // The provider arrives asynchronously; the listener runs on the main thread once it is
        // ready.
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            try {
                val cameraProvider = providerFuture.get()
                provider = cameraProvider

                val preview = Preview.Builder().build().apply {
                    setSurfaceProvider(previewView.surfaceProvider)
                }

                // Kept in the field so onDestroy can close it.
                val scanner = BarcodeScanning.getClient().also { this.scanner = it }
                // KEEP_ONLY_LATEST discards frames arriving while one is still open, so the
                // analyzer gets the newest frame.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(analysisExecutor) { proxy ->
                    val media = proxy.image
                    // Every ImageProxy must be closed or CameraX stops sending frames; empty
                    // frames and frames after delivery are closed at once.
                    if (media == null || delivered) {
                        proxy.close()
                        return@setAnalyzer
                    }
                    val input = InputImage.fromMediaImage(media, proxy.imageInfo.rotationDegrees)
                    // The proxy stays open until the task completes, on success or failure, so
                    // only one frame is being scanned at a time.
                    scanner.process(input)
                        .addOnSuccessListener { codes ->
                            val text = codes.firstOrNull {
                                // Picks the first barcode of known type or with a raw value;
                                // rawValue can still be null, and null or empty text keeps
                                // scanning.
                                it.valueType != Barcode.TYPE_UNKNOWN || it.rawValue != null
                            }?.rawValue
                            if (!text.isNullOrEmpty()) finishWith(text)
                        }
                        .addOnCompleteListener { proxy.close() }
                }

                // Drops use cases bound earlier to the shared provider before binding these two.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(
                    lifecycleShim,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    analysis,
                )
            } catch (e: Exception) {
                // Any failure getting the provider or binding ends the screen with null.
                Log.w(TAG, "камера не поднялась: ${e.message}")
                finishWith(null)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    override fun onStart() {
        super.onStart()
        lifecycleShim.registry.currentState = Lifecycle.State.STARTED
    }

    override fun onResume() {
        super.onResume()
        lifecycleShim.registry.currentState = Lifecycle.State.RESUMED
    }

    override fun onPause() {
        // On the way down the state is lowered before super, mirroring the raise after super on
        // the way up.
        lifecycleShim.registry.currentState = Lifecycle.State.STARTED
        super.onPause()
    }

    override fun onStop() {
        // CREATED makes CameraX stop the camera while the activity is not visible.
        lifecycleShim.registry.currentState = Lifecycle.State.CREATED
        super.onStop()
    }

    private fun finishWith(value: String?) {
        // Only the first call delivers and finishes; later calls return here.
        if (delivered) return
        delivered = true
        ObvavikConfigModule.deliverQrResult(value)
        finish()
    }

    override fun onDestroy() {
        // Delivers null if the screen closes any other way, e.g. the back button; does nothing
        // after an earlier delivery.
        finishWith(null)
        lifecycleShim.registry.currentState = Lifecycle.State.DESTROYED
        try {
            // Errors here are ignored so the executor and scanner are still released.
            provider?.unbindAll()
        } catch (_: Exception) {
            // игнорируем
        }
        analysisExecutor.shutdown()
        scanner?.close()
        super.onDestroy()
    }

    /**
     * LifecycleOwner whose state is set by hand from the callbacks above, because this activity
     * supplies no Lifecycle of its own.
     */
    private class LifecycleShim : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override val lifecycle: Lifecycle get() = registry
    }

    companion object {
        private const val TAG = "QrScanner"
    }
}
