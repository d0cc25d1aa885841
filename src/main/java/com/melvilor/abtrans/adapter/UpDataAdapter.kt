/*
 * Lists files for upload, each row showing the file name and either a start label or a donut
 * progress. The start text is reset on each bind. Started items with progress above 0 then show
 * the donut, and started items at 0 or below show the second label.
 */
package com.melvilor.abtrans.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.lzyzsd.circleprogress.DonutProgress
import com.melvilor.abtrans.R
import unnamed.FileSelection

class UpDataAdapter(list: List<FileSelection>) : BaseQuickAdapter<FileSelection, BaseViewHolder>(R.layout.item_ble_up, list) {

    override fun convert(helper: BaseViewHolder, item: FileSelection) {
        var mTvFileName = helper.getView<TextView>(R.id.mTvFileName)
        var mTvStart = helper.getView<TextView>(R.id.mTvStart)
        var mProgress = helper.getView<DonutProgress>(R.id.mProgress)


        var file = item.file
        // file is dereferenced with !!, so an entry without a file throws during bind.
        mTvFileName.text = file!!.name
        // Taps on the start label go to the adapter's child-click listener.
        helper.addOnClickListener(R.id.mTvStart)
        mTvStart.text = mContext.getString(R.string.str_up_adapter_1)
        if (item.started) {
            if (item.progress > 0) {
                mTvStart.visibility = View.GONE
                mProgress!!.visibility = View.VISIBLE
                mProgress!!.setDonut_progress(item.progress.toString())
            } else {
                mTvStart.visibility = View.VISIBLE
                mProgress!!.visibility = View.GONE
                mTvStart.text = mContext.getString(R.string.str_up_adapter_2)
            }
        } else {
            mProgress!!.visibility = View.GONE
            mTvStart.visibility = View.VISIBLE
        }
    }
}
