package com.melvilor.basemodel.ui

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.melvilor.abtrans.R

/**
 * Base of the main screen's pages: the view comes from getLayoutId(), then initView(view) runs. The
 * title-bar members work on the title bar the page's layout includes.
 */
abstract class BaseFrag : Fragment() {

    lateinit var mActivity: Activity

    abstract fun getLayoutId(): Int

    abstract fun initView(view: View)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as Activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
    }

    /** The page's view; throws before onCreateView or after onDestroyView. */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    fun getRes(resId: Int): String = getString(resId)

    fun getBaseAct(): BaseAct = activity as BaseAct

    fun setTitle(title: String) = requireView().titleBarText(R.id.mTvTitle, title)

    fun setRightText(text: String, l: View.OnClickListener) = requireView().titleBarText(R.id.mTvSubTitle2, text, l)

    fun setSubTitle(text: String, l: View.OnClickListener) = requireView().titleBarText(R.id.mTvSubTitle2, text, l)

    fun setStatusBarColor(colorRes: Int, act: Activity?) = (act ?: mActivity).paintStatusBar(colorRes)
}
