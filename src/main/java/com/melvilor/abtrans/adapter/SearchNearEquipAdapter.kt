/*
 * Binds one nearby Bluetooth device entry per row: a signal icon from RSSI, name and MAC, an
 * enable switch, a left/right side icon and a coloured connection-status line. Entries without a
 * device show only a weak-signal icon and the link_3 status. Taps on the switch are passed to the
 * adapter's child-click listener; the adapter itself changes no item.
 */
package com.melvilor.abtrans.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.melvilor.abtrans.R
import com.melvilor.abtrans.weigth.SwitchCusView
import unnamed.DeviceState
import unnamed.WrappedItem

class SearchNearEquipAdapter(list: List<WrappedItem>) : BaseQuickAdapter<WrappedItem, BaseViewHolder>(R.layout.item_near_equiep, list) {

    override fun convert(helper: BaseViewHolder, item: WrappedItem) {
        var iv = helper.getView<ImageView>(R.id.mIvWift)
        var iv2 = helper.getView<ImageView>(R.id.mIvSide)
        var tvMsg = helper.getView<TextView>(R.id.mTvMsg)
        var tvMsg2 = helper.getView<TextView>(R.id.mTvMsg2)
        var tvMsg3 = helper.getView<TextView>(R.id.mTvMsg3)
        var swithcView = helper.getView<SwitchCusView>(R.id.mSwithcView)
        // Early return: name, MAC, switch, side icon and the switch click listener are not set for
        // entries without a device.
        if (item.delegate.device == null) {
            iv.setImageResource(R.drawable.icon_wift1)
            tvMsg3!!.setTextColor(mContext.resources.getColor(R.color.text_color_red))
            tvMsg3!!.text = mContext.getText(R.string.link_3)
            return
        }

        //看信号强弱显示ICON
        if (item.delegate.device!!.rssi > -70) {
            iv.setImageResource(R.drawable.icon_wift3)
        } else if (item.delegate.device!!.rssi > -85) {
            iv.setImageResource(R.drawable.icon_wift2)
        } else {
            iv.setImageResource(R.drawable.icon_wift1)
        }
        //名字和MAC
        tvMsg.setText(item.delegate.device!!.name)
        tvMsg2.setText(item.delegate.device!!.mac)
        swithcView.setOpened(item.enabled)
        // Chosen here and applied after the status block; the _x variants mark a disabled entry.
        var sideIcon = if (item.enabled) {
            if (item.delegate.isLeft) {
                R.drawable.icon_phone_left
            } else {
                R.drawable.icon_phone_right
            }
        } else {
            if (item.delegate.isLeft) {
                R.drawable.icon_phone_left_x
            } else {
                R.drawable.icon_phone_right_x
            }
        }
        //判断当前状态
        swithcView.switchable = true
        if (item.delegate.state == DeviceState.CONNECTED) {
            tvMsg3!!.setTextColor(mContext.resources.getColor(R.color.main_color))
            tvMsg3!!.text = mContext.getText(R.string.link_1)

        } else if (item.delegate.state == DeviceState.CONNECTING) {
            tvMsg3!!.setTextColor(mContext.resources.getColor(R.color.text_color_red))
            tvMsg3!!.text = mContext.getText(R.string.link_2)
            swithcView.switchable = false

        } else if (item.delegate.state == DeviceState.DISCONNECTED) {

            tvMsg3!!.setTextColor(mContext.resources.getColor(R.color.text_color_red))
            tvMsg3!!.text = mContext.getText(R.string.link_3)

        } else if (item.delegate.state == DeviceState.CONNECT_FAILED) {
            tvMsg3!!.setTextColor(mContext.resources.getColor(R.color.text_color_red))
            tvMsg3!!.text = mContext.getText(R.string.link_4)

        } else {
            // Any state not listed above lands here, and the text then depends only on whether the
            // entry is enabled.
            if (item.enabled) {
                tvMsg3!!.setTextColor(mContext.resources.getColor(R.color.text_color_gray))
                tvMsg3!!.text = mContext.getText(R.string.link_5)
            } else {
                tvMsg3!!.setTextColor(mContext.resources.getColor(R.color.text_color_gray))
                tvMsg3!!.text = mContext.getText(R.string.link_6)
            }
        }
        iv2.setImageResource(sideIcon)

        helper.addOnClickListener(R.id.mSwithcView)
    }
}
