// Stands in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic), which generated
// these view properties from res/layout/act_splash.xml; the plugin does not run here.
package kotlinx.android.synthetic.main.act_splash

import android.app.Activity
import android.widget.ImageView
import com.melvilor.abtrans.R

val Activity.mIvLogo: ImageView get() = findViewById(R.id.mIvLogo)
