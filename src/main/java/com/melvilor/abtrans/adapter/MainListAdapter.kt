/*
 * Shows each translation record as a row with its formatted date and content; taps on the row
 * container arrive through the adapter's child-click listener rather than as item clicks.
 */
package com.melvilor.abtrans.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.melvilor.abtrans.R
import unnamed.DateUtils
import unnamed.TranslationRecord

class MainListAdapter(list: List<TranslationRecord>) : BaseQuickAdapter<TranslationRecord, BaseViewHolder>(R.layout.item_main_list, list) {

    override fun convert(helper: BaseViewHolder, item: TranslationRecord) {
        helper.addOnClickListener(R.id.mRlItem)
        //日期
        var date = item.date
        helper.setText(R.id.mTvDate, DateUtils.format(date))
        helper.setText(R.id.mTvContent, item.content)

    }
}
