// Stands in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic), which generated
// these view properties from res/layout/act_set_up.xml; the plugin does not run here.
package kotlinx.android.synthetic.main.act_set_up

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.melvilor.abtrans.R

val Activity.mTvBleAdd: TextView get() = findViewById(R.id.mTvBleAdd)
val Activity.mTvFileEmpty: TextView get() = findViewById(R.id.mTvFileEmpty)
val Activity.mTvBleEmpty: TextView get() = findViewById(R.id.mTvBleEmpty)
val Activity.mRecyclerLeft: RecyclerView get() = findViewById(R.id.mRecyclerLeft)
val Activity.mRecyclerRight: RecyclerView get() = findViewById(R.id.mRecyclerRight)
val Activity.mRecyclerZip: RecyclerView get() = findViewById(R.id.mRecyclerZip)
