/*
 * CameraPreview hands each frame to decode through frameListener, and a hit goes to returnCode,
 * which stops the preview and finishes with the result. The album button goes through
 * ACTION_GET_CONTENT, and onActivityResult decodes the chosen image the same way, showing
 * code_none when nothing is found. The preview runs from onResume to onPause.
 */
package com.melvilor.basemodel.code

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.Toast
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.melvilor.abtrans.R
import com.melvilor.basemodel.ui.BaseAct

/**
 * 扫码：每一帧相机画面或相册选出的图片都用 ZXing 解码，识别到二维码即以 RESULT_OK 返回，
 * 内容放在 extra "codedContent" 里。
 */
class CodeAct : BaseAct() {

    private var preview: CameraPreview? = null

    override fun getLayoutId(): Int = R.layout.act_code

    override fun initView() {
        preview = findViewById(R.id.zxingview)
        // Frames without a code are ignored and the preview keeps running.
        preview!!.frameListener = { frame ->
            decode(frame)?.let { returnCode(it) }
        }
        //闪光灯
        findViewById<View>(R.id.flashLightIv).setOnClickListener { v ->
            v.isSelected = !v.isSelected
            // The torch follows the button's selected state, which each tap flips.
            preview!!.torchOn = v.isSelected
        }
        //相册
        findViewById<View>(R.id.albumIv).setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), albumRequestCode)
        }
    }

    override fun onResume() {
        super.onResume()
        preview?.startPreview()
    }

    override fun onPause() {
        preview?.stopPreview()
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other requests, a cancelled pick or a result without a URI are ignored.
        if (requestCode != albumRequestCode || resultCode != Activity.RESULT_OK || data?.data == null) return
        // A stream that cannot be opened or decoded gives a null bitmap, which is handled the same
        // way as an image without a code.
        val bitmap = contentResolver.openInputStream(data.data!!)?.use { BitmapFactory.decodeStream(it) }
        val code = if (bitmap == null) null else decode(bitmap)
        if (code == null) {
            Toast.makeText(this, R.string.code_none, Toast.LENGTH_SHORT).show()
        } else {
            returnCode(code)
        }
    }

    private fun returnCode(code: String) {
        preview?.stopPreview()
        setResult(Activity.RESULT_OK, Intent().putExtra("codedContent", code))
        finish()
    }

    companion object {
        const val albumRequestCode = 0x02

        /** The text of the QR code in the picture, or null when none is found. */
        fun decode(bitmap: Bitmap): String? {
            val w = bitmap.width
            val h = bitmap.height
            // One int per pixel. For example, a 1080 × 1920 image needs about 2.07 million ints.
            val pixels = IntArray(w * h)
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
            return try {
                // TRY_HARDER trades speed for accuracy. Not found, checksum and format errors are
                // all ReaderExceptions, so each of them ends as null.
                QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(w, h, pixels))),
                    mapOf(DecodeHintType.TRY_HARDER to true)).text
            } catch (e: ReaderException) {
                null
            }
        }
    }
}
