package com.jaltetix.app.entry.booking

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.jaltetix.app.entry.BaseFragment
import com.jaltetix.app.entry.databinding.FragmentScannerBinding
import com.jaltetix.app.entry.utils.BusStop
import com.jaltetix.app.entry.utils.FixrPref
import com.jaltetix.app.entry.utils.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The scanner page: the camera preview, and each camera frame decoded into a booking reference
 * that BookingActivity looks up, one at a time.
 */
class ScannerFragment : BaseFragment() {

    private var _binding: FragmentScannerBinding? = null
    private val binding get() = _binding!!

    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var cameraExecutor: ExecutorService? = null

    /**
     * Frames are skipped from a decoded reference until startAnalysis, so one code is handed over
     * once.
     */
    @Volatile
    private var isAnalysing = true

    /**
     * Decodes the Y plane of each frame; runs on the camera executor.
     */
    val analyzer = ImageAnalysis.Analyzer { image ->
        if (isAnalysing) {
            val plane = image.planes[0]
            // The bytes are copied out because the buffer can no longer be read once the image is
            // closed below.
            val bytes = ByteArray(plane.buffer.remaining())
            plane.buffer.get(bytes)
            // Rows may be padded past the image width, so the row stride is passed as the data
            // width.
            val reference = decode(bytes, image.width, image.height, plane.rowStride)
            if (reference != null) {
                // Cleared before the hand-over, so frames arriving meanwhile are skipped.
                isAnalysing = false
                onReferenceDecoded(reference)
            }
        }
        // Every frame is closed, skipped or not; CameraX delivers no further frames until it is.
        image.close()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentScannerBinding.inflate(inflater, container, false)
        // One thread, so frames are decoded one at a time.
        cameraExecutor = Executors.newSingleThreadExecutor()

        // The list button returns to the bookings page.
        binding.btnList.setOnClickListener {
            val bookingActivity = activity as BookingActivity
            bookingActivity.binding.viewPager.currentItem = 0
            bookingActivity.mainActivityInterface?.scanButton?.visibility = View.VISIBLE
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A new executor is made in onCreateView each time the view is built.
        cameraExecutor!!.shutdown()
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
        setQuickScan()
    }

    /**
     * Binds the preview and the frame analysis to this page's view; with no camera (or no camera
     * implementation) the failure is logged and the page stays without a preview.
     */
    fun startCam() {
        try {
            val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
            cameraProviderFuture.addListener({
                try {
                    cameraProvider = cameraProviderFuture.get()
                    val preview = Preview.Builder().build()
                    preview.setSurfaceProvider(binding.viewFinder.surfaceProvider)
                    // Frames that arrive while one is being decoded are dropped, keeping only the
                    // newest.
                    val imageAnalysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                    imageAnalysis.setAnalyzer(cameraExecutor!!, analyzer)
                    // Unbinding first lets startCam run again without binding the use cases twice.
                    cameraProvider!!.unbindAll()
                    // Tied to the view's lifecycle, so the camera is released when the view is
                    // destroyed.
                    camera = cameraProvider!!.bindToLifecycle(viewLifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis)
                    isAnalysing = true
                } catch (e: Exception) {
                    Logger.e("Camera", "Camera not started: " + e.message)
                }
            }, ContextCompat.getMainExecutor(requireContext()))
        } catch (e: Exception) {
            Logger.e("Camera", "Camera not started: " + e.message)
        }
    }

    fun stopCamera() {
        cameraProvider?.unbindAll()
        camera = null
    }

    fun setTorch(on: Boolean) {
        camera?.cameraControl?.enableTorch(on)
    }

    /**
     * Called through BookingActivity.restartScanning once a scanned booking is dealt with.
     */
    fun startAnalysis() {
        isAnalysing = true
    }

    /**
     * Reads a code from a frame's luminance bytes (rowStride bytes a row); null when the frame
     * holds none.
     */
    fun decode(bytes: ByteArray, width: Int, height: Int, rowStride: Int = width): String? {
        // The crop covers the whole frame from the top-left corner; false means no horizontal
        // flip.
        val source = PlanarYUVLuminanceSource(bytes, rowStride, height, 0, 0, width, height, false)
        return try {
            // A fresh reader per frame; a frame without a readable code throws a ReaderException.
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            null
        }
    }

    /**
     * Hands the reference to BookingActivity unless it is still processing the last one.
     */
    private fun onReferenceDecoded(reference: String) {
        // Posted to the main thread; once detached nothing is handed over and analysis stays off
        // until restarted.
        activity?.runOnUiThread {
            val bookingActivity = activity as BookingActivity
            if (bookingActivity.isScannerProcessing) {
                // The code is dropped rather than queued; a later frame showing it is decoded
                // again.
                isAnalysing = true
            } else {
                Logger.i("Scanner", "Scanned $reference")
                bookingActivity.setScannerProcessing(true)
                bookingActivity.getBookingReference(reference)
            }
        }
    }

    private fun setQuickScan() {
        binding.layoutQuickScanEnable.visibility = if (FixrPref.isRapidScanning) View.VISIBLE else View.GONE
    }

    /**
     * Posted when the settings screen returns, as rapid scanning may have changed.
     */
    @Subscribe(sticky = true)
    fun onEvent(refreshQuickScanEvent: BusStop.RefreshQuickScanEvent) {
        setQuickScan()
        EventBus.getDefault().removeStickyEvent(refreshQuickScanEvent)
    }
}
