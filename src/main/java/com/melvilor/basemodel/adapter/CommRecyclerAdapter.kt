/*
 * Each row's layout id is also its view type, so onCreateViewHolder inflates viewType directly and
 * rows of different layouts are recycled separately. The click listeners are attached once per
 * holder and look up the listener fields at click time, so a listener set after rows exist still
 * takes effect.
 */
package com.melvilor.basemodel.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

/**
 * RecyclerView adapter whose rows are the layouts getLayoutId(position) names, filled by convert. Item
 * click and long-click listeners get the row's position.
 */
abstract class CommRecyclerAdapter : RecyclerView.Adapter<BaseViewHolder>() {

    private var itemClick: ((Int) -> Unit)? = null
    private var itemLongClick: ((Int) -> Unit)? = null

    abstract fun convert(helper: BaseViewHolder, position: Int)

    abstract fun getLayoutId(position: Int): Int

    override fun getItemViewType(position: Int): Int = getLayoutId(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val holder = BaseViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
        // The position is read at click time, so it follows moves; RecyclerView gives NO_POSITION
        // for a row being removed.
        holder.itemView.setOnClickListener { itemClick?.invoke(holder.adapterPosition) }
        holder.itemView.setOnLongClickListener {
            itemLongClick?.invoke(holder.adapterPosition)
            // A long click counts as handled only when a listener is set.
            itemLongClick != null
        }
        return holder
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) = convert(holder, position)

    fun setOnItemClickListener(l: (Int) -> Unit) {
        itemClick = l
    }

    fun setOnItemLongClickListener(l: (Int) -> Unit) {
        itemLongClick = l
    }
}
