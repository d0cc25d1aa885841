package com.melvilor.abtrans

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.clj.fastble.BleManager
import com.clj.fastble.FakeEarpiece
import com.melvilor.abtrans.ui.SplashAct
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import unnamed.RecognitionServerStub
import unnamed.TranslationServerStub
import java.io.File
import java.time.Duration

/**
 * The start: runs the app on its host here, Robolectric, the way Android does -- the Application from the manifest,
 * then the launcher activity -- with the stand-ins the app needs (two earpieces in range, the recognition and
 * translation servers on this machine). The splash runs its course into the main screen, whose texts are printed
 * (those on screen) and whose screenshot is written to the file named by -Dscreenshot (default target/start-screen.png).
 * Kept out of the default test run: `mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        val recognition = RecognitionServerStub.startLocal()
        val translation = TranslationServerStub.startLocal()
        BleManager.getInstance().register(FakeEarpiece("AA:BB:CC:DD:EE:01", "Earpiece L", true, -55))
        BleManager.getInstance().register(FakeEarpiece("AA:BB:CC:DD:EE:02", "Earpiece R", false, -60))
        try {
            val splash = Robolectric.buildActivity(SplashAct::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
            val next = shadowOf(splash).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next)
                .setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            println("Screen shown: ${screen.javaClass.name}")
            printTexts(screen.window.decorView)
            val root = screen.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File(System.getProperty("screenshot", "target/start-screen.png")).absoluteFile
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $file")
        } finally {
            recognition.stop()
            translation.stop()
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank() && view.getGlobalVisibleRect(Rect())) println("  text: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
