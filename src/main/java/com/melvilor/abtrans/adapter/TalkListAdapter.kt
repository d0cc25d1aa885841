/*
 * Renders a chat-style conversation from a list of translation records, one item_talk row per
 * record. Each bind first decides whether to show a timestamp. It then shows either a status
 * banner for the two reserved record ids or a speech bubble with the recognized text and its
 * translation. Bubbles sit on the right for the user's own records and on the left otherwise. Test
 * mode is read from AppSettings on every bind and appends recognition and translation times to the
 * text.
 */
package com.melvilor.abtrans.adapter

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.melvilor.abtrans.R
import com.melvilor.basemodel.adapter.BaseViewHolder
import com.melvilor.basemodel.adapter.CommRecyclerAdapter
import java.text.DecimalFormat
import unnamed.AppSettings
import unnamed.DateUtils
import unnamed.DisplayUtil
import unnamed.TranslationRecord

class TalkListAdapter(private val data: ArrayList<TranslationRecord>) : CommRecyclerAdapter() {

    private val decimalFormat = DecimalFormat("0.0")

    override fun getItemCount(): Int {
        return data.size
    }

    override fun convert(helper: BaseViewHolder, position: Int) {
        val isTestMode = AppSettings.getInstance().getBoolean("test")
        val item = data[position]
        val itemView = helper.itemView
        itemView.visibility = View.VISIBLE

        val ivTrumpet = helper.getView<ImageView>(R.id.mIvTrumpet)
        val ivIcon = helper.getView<ImageView>(R.id.mIvIcon)
        val tvContent = helper.getView<TextView>(R.id.mTvContent)
        val tvDate = helper.getView<TextView>(R.id.mTvDate)
        val tvWrong = helper.getView<TextView>(R.id.mTvWrong)
        val rlContent = helper.getView<RelativeLayout>(R.id.mRlContent)
        val llWrong = helper.getView<LinearLayout>(R.id.mLLWrong)
        //显示时间
        if (helper.adapterPosition == 0 || helper.adapterPosition % 3 == 0) {  //每3条显示时间
            tvDate.visibility = View.VISIBLE
            val date = item.date
            tvDate.text = DateUtils.format(date)
        } else {
            // Position 0 took the first branch, so the index minus one is at least 0 here.
            val time = data[helper.adapterPosition].date - data[helper.adapterPosition - 1].date
            if (time > 1000 * 60) { //超过1分钟出现时间
                tvDate.visibility = View.VISIBLE
                val date = item.date
                tvDate.text = DateUtils.format(date)
            } else {
                tvDate.visibility = View.GONE
            }

        }

        // Fresh params on each bind, so LEFT_OF/RIGHT_OF and alignment rules from a recycled row
        // of the other side do not pile up.
        val paramsTrumpet = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val paramsIcon = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val paramsContent = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Reserved ids from the companion turn the row into a banner. Empty content falls back to
        // a fixed message, notices use main_color and errors use red.
        if (item.recordId == errorRecordId || item.recordId == noticeRecordId) {
            if (TextUtils.isEmpty(item.content)) {
                tvWrong.text = "something wrong"
            } else {
                tvWrong.text = item.content
            }
            if (item.recordId == noticeRecordId) {
                tvWrong.setTextColor(tvWrong.resources.getColor(R.color.main_color))
            } else {
                tvWrong.setTextColor(tvWrong.resources.getColor(R.color.text_color_red))
            }
            llWrong.visibility = View.VISIBLE
            rlContent.visibility = View.GONE
        } else {
            llWrong.visibility = View.GONE
            rlContent.visibility = View.VISIBLE
            if (TextUtils.isEmpty(item.content)) {
                // A record with no recognized text yet gets a dotted placeholder and no play icon.
                tvContent.text = "\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7"
                ivTrumpet.visibility = View.GONE
            } else {
                if (TextUtils.isEmpty(item.trans)) {//翻译为空
                    ivTrumpet.visibility = View.VISIBLE
                    // Without a translation, the recognition time is shown only above 1000.
                    // DecimalFormat "0.0" turns 1500 into 1500.0, followed by an apostrophe.
                    if (item.recogTime > 1000 && isTestMode) {
                        tvContent.text = item.content + " " + decimalFormat.format(item.recogTime.toFloat()) + "'"
                    } else {
                        tvContent.text = item.content
                    }
                } else {
                    ivTrumpet.visibility = View.VISIBLE
                    if (isTestMode) {
                        // With a translation, test mode shows both times whatever their size, each
                        // after its own text line.
                        tvContent.text = item.content + " " + decimalFormat.format(item.recogTime.toFloat()) + "'\n" + item.trans + " " + decimalFormat.format(item.transTime.toFloat()) + "'"
                    } else {
                        tvContent.text = item.content + "\n" + item.trans
                    }
                }
            }
            // Own records: icon pinned to the parent's right, bubble left of the icon and play
            // icon left of the bubble. The else branch mirrors this for the other party.
            if (item.mySelf) {
                ivTrumpet.setImageResource(R.drawable.icon_item_talk_play_mine)
                ivIcon.setImageResource(R.drawable.icon_item_talk_mine)
                tvContent.setTextColor(tvContent.resources.getColor(R.color.white))
                tvContent.setBackgroundResource(R.drawable.icon_conversation_mine)
                paramsTrumpet.addRule(RelativeLayout.LEFT_OF, R.id.mTvContent)
                paramsTrumpet.addRule(RelativeLayout.CENTER_VERTICAL)
                paramsTrumpet.setMargins(DisplayUtil.dpToPx(8f), 0, 0, 0)
                ivTrumpet.layoutParams = paramsTrumpet

                paramsIcon.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                paramsIcon.setMargins(0, 0, DisplayUtil.dpToPx(8f), 0)
                ivIcon.layoutParams = paramsIcon

                paramsContent.addRule(RelativeLayout.LEFT_OF, R.id.mIvIcon)
                tvContent.layoutParams = paramsContent
            } else {
                ivTrumpet.setImageResource(R.drawable.icon_item_talk_play_opposite)
                ivIcon.setImageResource(R.drawable.icon_item_talk_opposite_ble)
                tvContent.setTextColor(tvContent.resources.getColor(R.color.text_color_black))
                tvContent.setBackgroundResource(R.drawable.icon_conversation_opposite)
                paramsTrumpet.addRule(RelativeLayout.RIGHT_OF, R.id.mTvContent)
                paramsTrumpet.addRule(RelativeLayout.CENTER_VERTICAL)
                paramsTrumpet.setMargins(0, 0, DisplayUtil.dpToPx(8f), 0)
                ivTrumpet.layoutParams = paramsTrumpet

                paramsIcon.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                paramsIcon.setMargins(DisplayUtil.dpToPx(8f), 0, 0, 0)
                ivIcon.layoutParams = paramsIcon

                paramsContent.addRule(RelativeLayout.RIGHT_OF, R.id.mIvIcon)
                tvContent.layoutParams = paramsContent
            }
        }
    }


    /**
     * Every row uses the same layout regardless of position.
     */
    override fun getLayoutId(position: Int): Int {
        return R.layout.item_talk
    }

    companion object {
        /**
         * Negative ids mark synthetic rows: -99 is an error banner and -98 a notice banner, as
         * checked in convert.
         */
        val errorRecordId = (-99).toLong()
        val noticeRecordId = (-98).toLong()
    }


}
