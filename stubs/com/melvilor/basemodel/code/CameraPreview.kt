// Stand-in for the camera preview of the pairing code screen (a device, not rebuilt here): it shows
// no picture and hands each frame its caller feeds it, while started, to the frame listener.
package com.melvilor.basemodel.code

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View

class CameraPreview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var frameListener: ((Bitmap) -> Unit)? = null

    var torchOn = false

    private var started = false

    fun startPreview() {
        started = true
    }

    fun stopPreview() {
        started = false
    }

    fun feed(frame: Bitmap) {
        if (started) frameListener?.invoke(frame)
    }
}
