/*
 * Tests the pairing-code screen CodeAct with real QR codes made by ZXing for a "MAC/MAC" string.
 * One test feeds rendered bitmaps into the camera preview: a blank frame leaves the screen open,
 * and a coded frame finishes it with RESULT_OK and the text in "codedContent". The other serves
 * pictures through Robolectric's content resolver to the album pick. A picture without a code
 * gives a toast, and one with the code returns it the same way.
 */
package com.melvilor.basemodel.code

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.melvilor.abtrans.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class CodeActTest {

    /**
     * The same left/right MAC form the main screen expects from a pairing code.
     */
    private val pair = "AA:BB:CC:DD:EE:01/AA:BB:CC:DD:EE:02"

    /**
     * A 240 by 240 matrix in which m[x, y] is true for a dark module.
     */
    private fun qr(text: String): BitMatrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)

    /**
     * With a null matrix the frame is all white and holds no code.
     */
    private fun frame(m: BitMatrix?): Bitmap {
        val bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
        for (y in 0 until 240) for (x in 0 until 240) {
            bitmap.setPixel(x, y, if (m != null && m[x, y]) Color.BLACK else Color.WHITE)
        }
        return bitmap
    }

    @Test
    fun aPairingCodeInTheCameraFeedComesBackAsCodedContent() {
        val act = Robolectric.buildActivity(CodeAct::class.java).setup().get()
        val camera = act.findViewById<CameraPreview>(R.id.zxingview)

        camera.feed(frame(null))
        // A frame without a code must not end the screen.
        assertFalse(act.isFinishing)

        camera.feed(frame(qr(pair)))
        assertTrue(act.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        assertEquals(pair, shadowOf(act).resultIntent.getStringExtra("codedContent"))
    }

    @Test
    fun aPickedPictureIsDecodedAndOneWithoutACodeIsRefused() {
        val act = Robolectric.buildActivity(CodeAct::class.java).setup().get()
        val png = ByteArrayOutputStream().also { out ->
            val m = qr(pair)
            val image = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
            // RGB 0 is black and 0xFFFFFF is white, matching the dark modules of the matrix. The
            // image is then written out as PNG bytes.
            for (y in 0 until 240) for (x in 0 until 240) image.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
            ImageIO.write(image, "png", out)
        }.toByteArray()
        val blank = Uri.parse("content://media/blank.png")
        val code = Uri.parse("content://media/code.png")
        // The blank URI serves bytes that hold no readable code, so decoding must fail and the
        // "code_none" toast must show.
        shadowOf(act.contentResolver).registerInputStream(blank, ByteArrayInputStream(ByteArray(16)))
        shadowOf(act.contentResolver).registerInputStream(code, ByteArrayInputStream(png))

        // The album button starts an ACTION_GET_CONTENT pick for a result.
        act.findViewById<View>(R.id.albumIv).performClick()
        val pick = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)

        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(blank))
        assertEquals(act.getString(R.string.code_none), ShadowToast.getTextOfLatestToast())
        // A refused picture leaves the screen open so another one can be picked.
        assertFalse(act.isFinishing)

        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(code))
        // The second pick, through the same recorded intent, returns the pair as codedContent.
        assertEquals(pair, shadowOf(act).resultIntent.getStringExtra("codedContent"))
    }
}
