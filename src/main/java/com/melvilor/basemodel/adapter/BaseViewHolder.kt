/*
 * Holds a row view; getView finds a child by id and returns it as the type the caller asks for.
 */
package com.melvilor.basemodel.adapter

import android.support.v7.widget.RecyclerView
import android.view.View

class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun <T : View> getView(viewId: Int): T = itemView.findViewById(viewId)
}
