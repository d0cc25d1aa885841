package com.melvilor.abtrans.ui

import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.CheckBox
import com.melvilor.abtrans.R
import com.melvilor.abtrans.adapter.CommViewPagerAdapter
import com.melvilor.abtrans.ui.frag.MainListFrag
import com.melvilor.abtrans.ui.frag.MainSetFragment
import com.melvilor.abtrans.ui.frag.MainTranFrag
import com.melvilor.basemodel.ui.BaseAct
import org.greenrobot.eventbus.EventBus
import unnamed.LanguageRegistry
import unnamed.PacketMode

/**
 * Main screen: three pages (new conversation, history, settings) in a ViewPager with a tab for each,
 * and the start button mIvAdd.
 */
class MainActivity : BaseAct() {

    override fun getLayoutId(): Int = R.layout.act_main

    override fun initView() {
        // The conversation page reads the language list when its view is built.
        LanguageRegistry.initLanguages(this)

        val pages = arrayListOf<Fragment>(MainTranFrag(), MainListFrag(), MainSetFragment())
        val pager = findViewById<ViewPager>(R.id.mViewPager)
        pager.offscreenPageLimit = pages.size - 1
        pager.adapter = CommViewPagerAdapter(supportFragmentManager, pages)

        // The tab of the page shown is the checked one.
        val tabs = listOf<CheckBox>(findViewById(R.id.mBoxTran), findViewById(R.id.mBoxList), findViewById(R.id.mBoxSet))
        val mark = { page: Int -> tabs.forEachIndexed { i, tab -> tab.isChecked = i == page } }
        tabs.forEachIndexed { i, tab -> tab.setOnClickListener { pager.currentItem = i; mark(i) } }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = mark(position)
        })
        mark(pager.currentItem)

        // Same start event as the earpiece's button; MainTranFrag.startTran handles it.
        findViewById<View>(R.id.mIvAdd).setOnClickListener {
            pager.currentItem = 0
            EventBus.getDefault().post(PacketMode(PacketMode.primaryMode))
        }
    }

    /** The auto-pairing dialog of the conversation page, which also takes the scanned code. */
    fun showCodeDialog() {
        supportFragmentManager.fragments.filterIsInstance<MainTranFrag>().first().showSubDialog()
    }

    /** CodeAct is started from this activity (AutoSetDialog), so its result goes on to the pages. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        supportFragmentManager.fragments.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }
}
