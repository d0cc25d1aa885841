/*
 * Fades the logo in, then opens MainActivity after a fixed delay and finishes itself.
 */
package com.melvilor.abtrans.ui

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Handler
import com.melvilor.abtrans.R
import com.melvilor.basemodel.ui.BaseAct
import kotlinx.android.synthetic.main.act_splash.*

class SplashAct : BaseAct() {

    private val handler = Handler()

    override fun getLayoutId(): Int {
        return R.layout.act_splash
    }

    override fun initView() {
        //第一步如正常显示logo；第二步直接进主页
        val loadAnim = ObjectAnimator.ofFloat(mIvLogo, "alpha", 0.0f, 1.0f)
        // The fade takes 1200 ms, and the switch is posted at 1500 ms, so the logo is fully shown
        // before the main screen opens.
        loadAnim.duration = 1200
        loadAnim.start()
        handler.postDelayed(object : Runnable {
            override fun run() {
                startActivity(Intent(this@SplashAct, MainActivity::class.java))
                // Finishing removes the splash from the back stack, so back from the main screen
                // does not return here.
                finish()
            }
        }, 1500)
    }

    // A splash left before the delay ends opens no main screen.
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
