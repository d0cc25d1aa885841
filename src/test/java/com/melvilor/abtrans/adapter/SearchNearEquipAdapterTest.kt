/*
 * Binds five earpiece rows through SearchNearEquipAdapter in a RecyclerView that has been laid
 * out. For each row it checks the state text, the signal icon and the side icon, the main colour
 * on a connected row, and which switches pass taps on to the child-click listener.
 */
package com.melvilor.abtrans.adapter

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.clj.fastble.data.BleDevice
import com.melvilor.abtrans.R
import com.melvilor.abtrans.weigth.SwitchCusView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.DeviceInfo
import unnamed.DeviceState
import unnamed.WrappedItem

@RunWith(RobolectricTestRunner::class)
class SearchNearEquipAdapterTest {

    /**
     * Builds one row item: a DeviceInfo for the given MAC and side, whose BleDevice carries the
     * rssi, with its state set, then wrapped with the enabled flag.
     */
    private fun item(mac: String, left: Boolean, rssi: Int, state: Int, enabled: Boolean) =
        WrappedItem(DeviceInfo(mac, left, BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), "E", rssi, null))
            .apply { this.state = state }).apply { this.enabled = enabled }

    @Test
    fun rowsShowSignalStateAndSideAndLockTheSwitchWhileConnecting() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val items = listOf(
            item("AA:00:00:00:00:01", true, -60, DeviceState.CONNECTED, true),
            item("AA:00:00:00:00:02", false, -80, DeviceState.CONNECTING, true),
            item("AA:00:00:00:00:03", true, -90, DeviceState.CONNECT_FAILED, false),
            item("AA:00:00:00:00:04", false, -70, DeviceState.DISCONNECTED, false),
            item("AA:00:00:00:00:05", true, -70, DeviceState.UNSET, false))
        // Measured and laid out by hand at 1000 by 3000 px so that all five rows are bound and
        // findViewHolderForAdapterPosition finds each one.
        val recycler = RecyclerView(act).apply {
            layoutManager = LinearLayoutManager(act)
            adapter = SearchNearEquipAdapter(items)
            measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1000, 3000)
        }
        val rows = (0 until items.size).map { recycler.findViewHolderForAdapterPosition(it)!!.itemView }
        fun state(i: Int) = rows[i].findViewById<TextView>(R.id.mTvMsg3).text.toString()
        fun icon(i: Int, id: Int) = shadowOf(rows[i].findViewById<ImageView>(id).drawable).createdFromResId

        // The states CONNECTED, CONNECTING, CONNECT_FAILED, DISCONNECTED and UNSET are expected to
        // read as link_1, link_2, link_4, link_3 and link_6, in that order.
        assertEquals(listOf(R.string.link_1, R.string.link_2, R.string.link_4, R.string.link_3, R.string.link_6).map { act.getString(it) },
            (0 until items.size).map { state(it) })
        // An rssi of -60, -80 and -90 is expected to give wift3, wift2 and wift1: the weaker the
        // signal, the lower the icon.
        assertEquals(listOf(R.drawable.icon_wift3, R.drawable.icon_wift2, R.drawable.icon_wift1), (0..2).map { icon(it, R.id.mIvWift) })
        // Rows 0 and 1 (enabled) expect the plain left and right icons; rows 2 and 3 (not enabled)
        // expect the _x icons.
        assertEquals(listOf(R.drawable.icon_phone_left, R.drawable.icon_phone_right, R.drawable.icon_phone_left_x, R.drawable.icon_phone_right_x),
            (0..3).map { icon(it, R.id.mIvSide) })
        assertEquals(act.resources.getColor(R.color.main_color), rows[0].findViewById<TextView>(R.id.mTvMsg3).currentTextColor)

        // Only the connecting row's switch is locked: a tap there flips nothing and reaches no listener.
        var taps = 0
        (recycler.adapter as SearchNearEquipAdapter).setOnItemChildClickListener { _, _, _ -> taps++ }
        assertTrue(rows[0].findViewById<SwitchCusView>(R.id.mSwithcView).switchable)
        // Row 1 is enabled yet locked, while row 2 below is not enabled yet passes its tap. The
        // lock follows the CONNECTING state, not the enabled flag.
        assertFalse(rows[1].findViewById<SwitchCusView>(R.id.mSwithcView).switchable)
        rows[1].findViewById<View>(R.id.mSwithcView).performClick()
        assertEquals(0, taps)
        rows[2].findViewById<View>(R.id.mSwithcView).performClick()
        assertEquals(1, taps)
    }
}
