// Stands in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic), which generated
// these view properties from res/layout/act_base_talk.xml; the plugin does not run here.
package kotlinx.android.synthetic.main.act_base_talk

import android.app.Activity
import android.support.v7.widget.RecyclerView
import com.melvilor.abtrans.R

val Activity.mRecycler: RecyclerView get() = findViewById(R.id.mRecycler)
