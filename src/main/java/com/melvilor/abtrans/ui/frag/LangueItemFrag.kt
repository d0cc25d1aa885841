/*
 * Shows one language row: its name plus its description in brackets, both coloured main_color when
 * the name equals currentName and gray otherwise. The values come in through the secondary
 * constructor's argument Bundle, and initView reads them back, registers the fragment on the
 * default EventBus and paints the first colours. After that, each BleStatus event whose connected
 * flag equals filterType repaints the row: main_color when its count equals selectedId, gray
 * otherwise. onDestroyView ends the registration.
 */
package com.melvilor.abtrans.ui.frag

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.melvilor.abtrans.R
import com.melvilor.basemodel.ui.BaseFrag

import unnamed.BleStatus
import unnamed.LanguageItem
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Lint's ValidFragment check is silenced because a second constructor exists; the no-arg primary
 * constructor is still there for the system, and the second one only fills the arguments.
 */
@SuppressLint("ValidFragment")
class LangueItemFrag() : BaseFrag() {
    private var langueItem: LanguageItem? = null
    /**
     * The BleStatus.connected value this row reacts to; events with the other value leave the
     * colours alone.
     */
    private var filterType: Boolean = false
    /**
     * Compared with BleStatus.count to decide whether this row is highlighted.
     */
    private var selectedId: Int = 0
    private var currentName=""

    /** The values go into the arguments, so a row the system re-creates shows them too. */
    constructor(langueItem: LanguageItem, filterType: Boolean, selectedId: Int, currentName: String) : this() {
        arguments = Bundle().apply {
            putSerializable("langueItem", langueItem)
            putBoolean("filterType", filterType)
            putInt("selectedId", selectedId)
            putString("currentName", currentName)
        }
    }

    override fun initView(view: View) {
        EventBus.getDefault().register(this)
        // arguments is null when only the no-arg constructor ran, and then all four fields keep
        // their defaults.
        arguments?.run {
            langueItem = getSerializable("langueItem") as LanguageItem?
            filterType = getBoolean("filterType")
            selectedId = getInt("selectedId")
            // The "" default keeps currentName non-null when the key is missing.
            currentName = getString("currentName", "")
        }

        // langueItem comes from the constructor's arguments; without them the !! throws.
        requireView().findViewById<TextView>(R.id.mTvLangues).text = langueItem!!.name
        requireView().findViewById<TextView>(R.id.mTvLangues2).text = "(" + langueItem!!.description + ")"

        // Only the starting colour; any later matching BleStatus event repaints both texts.
        val isCurrent = TextUtils.equals(currentName, langueItem!!.name)
        requireView().findViewById<TextView>(R.id.mTvLangues).setTextColor(resources.getColor(if (isCurrent) R.color.main_color else R.color.text_color_gray))
        requireView().findViewById<TextView>(R.id.mTvLangues2).setTextColor(resources.getColor(if (isCurrent) R.color.main_color else R.color.text_color_gray))
    }

    override fun getLayoutId(): Int {
        return R.layout.frag_langues_item
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register call in initView. EventBus throws when a subscriber that is
        // still registered registers again, so a rebuilt view needs this.
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onItemEvent(event: BleStatus) {
        // Example: filterType true and selectedId 3. An event with connected=true and count=3
        // turns the row main_color, connected=true with count=2 turns it gray, and connected=false
        // changes nothing.
        if (event.connected == filterType) {
            if (selectedId == event.count) {
                requireView().findViewById<TextView>(R.id.mTvLangues).setTextColor(resources.getColor(R.color.main_color))
                requireView().findViewById<TextView>(R.id.mTvLangues2).setTextColor(resources.getColor(R.color.main_color))
            } else {
                requireView().findViewById<TextView>(R.id.mTvLangues).setTextColor(resources.getColor(R.color.text_color_gray))
                requireView().findViewById<TextView>(R.id.mTvLangues2).setTextColor(resources.getColor(R.color.text_color_gray))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
