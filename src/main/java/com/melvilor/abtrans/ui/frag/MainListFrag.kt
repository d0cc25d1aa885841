/*
 * Lists the translation history with the last record from the database at the top, and opens a
 * record's detail when one of its child views is clicked. initView sets the title, adds a
 * right-hand text action that deletes every stored record, and builds the RecyclerView, whose
 * adapter shares the historyItems list. reloadData refills that list and hides the RecyclerView
 * when the list is empty. It runs on every onResume, after the delete action, and on each
 * ClearEvent from the EventBus.
 */
package com.melvilor.abtrans.ui.frag

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.melvilor.abtrans.R
import com.melvilor.abtrans.adapter.MainListAdapter
import com.melvilor.abtrans.ui.HistoryListAct
import com.melvilor.basemodel.ui.BaseFrag

import unnamed.ClearEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import unnamed.TalkDbManager
import unnamed.TranslationRecord

class MainListFrag : BaseFrag() {

    /**
     * Stays null until setupRecycler runs, so reloadData's !! needs initView to have run first.
     */
    private var adapter: MainListAdapter? = null
    /**
     * The adapter holds this same list object, so reloadData clears and refills it in place
     * instead of assigning a new list.
     */
    val historyItems: ArrayList<TranslationRecord> = ArrayList()

    override fun getLayoutId(): Int {
        return R.layout.frag_main_list
    }

    override fun initView(view: View) {
        setTitle(getRes(R.string.str_his_title))
        EventBus.getDefault().register(this)

        // Starts visible; the first reloadData in onResume hides it if there is no history.
        requireView().findViewById<RecyclerView>(R.id.mRecycler).visibility = View.VISIBLE
        setRightText(getRes(R.string.str_his_sub), object : View.OnClickListener {
            override fun onClick(v: View?) {
                TalkDbManager.deleteAll(getBaseAct())
                // The reload empties the list, and updateEmptyView then hides the RecyclerView.
                reloadData()
            }
        })
        setupRecycler()
    }

    override fun onResume() {
        super.onResume()
        reloadData()
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // initView registers again when the view is built again.
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    @Subscribe
    fun onClear(event: ClearEvent) {
        reloadData()
    }

    fun reloadData() {
        historyItems.clear()
        val temp = TalkDbManager.getSelected(getBaseAct())
        // Reverses the records in place. If getSelected returns a, b, c, the screen shows c, b, a.
        temp.reverse()
        historyItems.addAll(temp)
        // The whole list has changed, so the adapter is told to rebind every row.
        adapter!!.notifyDataSetChanged()
        updateEmptyView()
    }

    fun updateEmptyView() {
        requireView().findViewById<RecyclerView>(R.id.mRecycler).visibility = if (historyItems.size == 0) View.GONE else View.VISIBLE
    }

    private fun setupRecycler() {
        requireView().findViewById<RecyclerView>(R.id.mRecycler).setHasFixedSize(true)
        adapter = MainListAdapter(historyItems)
        requireView().findViewById<RecyclerView>(R.id.mRecycler).layoutManager = LinearLayoutManager(getBaseAct())
        requireView().findViewById<RecyclerView>(R.id.mRecycler).adapter = adapter
        // position indexes historyItems because the adapter displays that same list; the record's
        // recordId is passed on to HistoryListAct.
        adapter!!.setOnItemChildClickListener { adapter, view, position ->
            val result = historyItems.get(position)
            HistoryListAct.start(getBaseAct(), result.recordId)
        }
    }
}
