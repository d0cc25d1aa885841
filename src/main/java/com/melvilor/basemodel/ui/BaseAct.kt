package com.melvilor.basemodel.ui

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.melvilor.abtrans.R

/**
 * Base of the app's screens: the content comes from getLayoutId(), then initView() and initData() run.
 * The title-bar members work on the shared title bar (layout_title_bar) the screen's layout includes;
 * on a screen without one they do nothing.
 */
abstract class BaseAct : FragmentActivity() {

    abstract fun getLayoutId(): Int

    open fun initView() {}

    open fun initData() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initView()
        initData()
    }

    fun setTitleText(title: String) = window.decorView.titleBarText(R.id.mTvTitle, title)

    /** The time line under the title. */
    fun setCurrentTime(time: String) = window.decorView.titleBarText(R.id.mTvSubTitle, time)

    fun setBackButton(l: View.OnClickListener) = window.decorView.titleBarText(R.id.mTvTitleBack, null, l)

    fun setLeftListener(l: View.OnClickListener) = setBackButton(l)

    /** Shows the back button; it runs v, or closes the screen when v is null. */
    fun initTitle(v: View.OnClickListener? = null) = setBackButton(v ?: View.OnClickListener { finish() })

    fun setRightButton(text: String, l: View.OnClickListener, iconRes: Int) =
        window.decorView.titleBarText(R.id.mTvSubTitle2, text, l, null, iconRes)

    fun setRightText(text: String, l: View.OnClickListener) = window.decorView.titleBarText(R.id.mTvSubTitle2, text, l)

    /** Changes the text of the sub-title and keeps its listeners. */
    fun setSubTitle(text: String) = window.decorView.titleBarText(R.id.mTvSubTitle2, text)

    /** A second clickable sub-title beside the one the other forms set (TalkConvsAct shows both). */
    fun setSubTitle(text: String, l: View.OnClickListener) = window.decorView.titleBarText(R.id.mTvTitleRight, text, l)

    fun setSubTitle(text: String, l: View.OnClickListener, longL: View.OnLongClickListener) =
        window.decorView.titleBarText(R.id.mTvSubTitle2, text, l, longL)

    fun setStatusBarColor(colorRes: Int, act: Activity?) = (act ?: this).paintStatusBar(colorRes)

    fun setStatusBarColorRes(colorRes: Int, act: Activity?) = setStatusBarColor(colorRes, act)
}

/** Shows the title-bar text view id under this view with text (if given), listeners (if given) and icon. */
internal fun View.titleBarText(id: Int, text: String?, l: View.OnClickListener? = null,
                               longL: View.OnLongClickListener? = null, iconRes: Int = 0) {
    val view = findViewById<TextView>(id) ?: return
    if (text != null) view.text = text
    if (l != null) view.setOnClickListener(l)
    if (longL != null) view.setOnLongClickListener(longL)
    if (iconRes != 0) view.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0)
    view.visibility = View.VISIBLE
}

internal fun Activity.paintStatusBar(colorRes: Int) {
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.statusBarColor = ContextCompat.getColor(this, colorRes)
}
