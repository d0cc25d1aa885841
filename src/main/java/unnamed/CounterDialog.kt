/*
 * A dialog with plus and minus buttons for a major and a minor value on a left and a right side.
 * setRange or setSingle first loads starting values from one or two BleConnectConfig objects and
 * shows the matching panels. After that, each button steps its own value within 0 to 19 and
 * reports that side's full pair to listener. The value -1 means not loaded, and buttons for such a
 * value do nothing. create() also records the dialog in the shared companion instance.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.melvilor.abtrans.R

class CounterDialog : Dialog {
    private var rootView: View
    private lateinit var addLeftMajorView:TextView
    private lateinit var addLeftMinorView:TextView
    private lateinit var reduceLeftMajorView:TextView
    private lateinit var reduceLeftMinorView:TextView
    lateinit var leftMajorText:TextView
    lateinit var leftMinorText:TextView

    private lateinit var addRightMajorView:TextView
    private lateinit var addRightMinorView:TextView
    private lateinit var reduceRightMajorView:TextView
    private lateinit var reduceRightMinorView:TextView
    lateinit var rightMajorText:TextView
    lateinit var rightMinorText:TextView

    private lateinit var rightLayout:LinearLayout
    private lateinit var leftLayout:LinearLayout

    private var locked=false

    /**
     * -1 marks a value that no config has set yet; each button checks for it before changing
     * anything.
     */
    var  leftMajor=-1
    var  leftMinor=-1
    var  rightMajor=-1
    var  rightMinor=-1


    companion object DialogFactory{
        /**
         * Each create() call replaces this with the newest dialog.
         */
        var instance:CounterDialog? = null
        fun create(context: Context): CounterDialog {
            CounterDialog(context).apply {
                instance = this
                return this
            }
        }
    }
    constructor(context: Context) : super(context, R.style.CommDialogStyle2) {
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_ble_video, null)

        // Content is set before the findViewById calls below, because they search the dialog's
        // content view.
        setContentView(rootView)
        addLeftMajorView=findViewById(R.id.mTvAddLM)
        addLeftMinorView=findViewById(R.id.mTvAddLS)
        reduceLeftMajorView=findViewById(R.id.mTvReduceLM)
        reduceLeftMinorView=findViewById(R.id.mTvReduceLS)
        leftMajorText=findViewById(R.id.mTvNumLM)
        leftMinorText=findViewById(R.id.mTvNumLS)

        addRightMajorView=findViewById(R.id.mTvAddRM)
        addRightMinorView=findViewById(R.id.mTvAddRS)
        reduceRightMajorView=findViewById(R.id.mTvReduceRM)
        reduceRightMinorView=findViewById(R.id.mTvReduceRS)
        rightMajorText=findViewById(R.id.mTvNumRM)
        rightMinorText=findViewById(R.id.mTvNumRS)
        rightLayout=findViewById(R.id.mLLRight)
        leftLayout=findViewById(R.id.mLLLeft)

        // Increments stop at 19, so 18 becomes 19 and a further click is ignored. The listener
        // gets isLeft true with both left values, so it always sees the whole pair.
        addLeftMajorView.setOnClickListener{
            if (leftMajor!=-1&&leftMajor<19){
                leftMajor+=1
                leftMajorText.text  =leftMajor.toString()
                listener?.onCountChanged(true,leftMajor,leftMinor)
            }
        }

        addLeftMinorView.setOnClickListener{
            if (leftMinor!=-1&&leftMinor<19){
                leftMinor+=1
                leftMinorText.text  =leftMinor.toString()
                listener?.onCountChanged(true,leftMajor,leftMinor)
            }
        }

        // The right-side handlers follow the same rules but report isLeft false with the right
        // pair.
        addRightMajorView.setOnClickListener{
            if (rightMajor!=-1&&rightMajor<19){
                rightMajor+=1
                rightMajorText.text  =rightMajor.toString()
                listener?.onCountChanged(false,rightMajor,rightMinor)
            }
        }

        addRightMinorView.setOnClickListener{
            if (rightMinor!=-1&&rightMinor<19){
                rightMinor+=1
                rightMinorText.text  =rightMinor.toString()
                listener?.onCountChanged(false,rightMajor,rightMinor)
            }
        }

        // Decrements stop at 0, so 1 becomes 0 and a further click is ignored. Clicks never bring
        // a value back to -1.
        reduceLeftMajorView.setOnClickListener{
            if (leftMajor!=-1&&leftMajor>0){
                leftMajor-=1
                leftMajorText.text  =leftMajor.toString()
                listener?.onCountChanged(true,leftMajor,leftMinor)
            }
        }

        reduceLeftMinorView.setOnClickListener{
            if (leftMinor!=-1&&leftMinor>0){
                leftMinor-=1
                leftMinorText.text  =leftMinor.toString()
                listener?.onCountChanged(true,leftMajor,leftMinor)
            }
        }

        reduceRightMajorView.setOnClickListener{
            if (rightMajor!=-1&&rightMajor>0){
                rightMajor-=1
                rightMajorText.text  =rightMajor.toString()
                listener?.onCountChanged(false,rightMajor,rightMinor)
            }
        }

        reduceRightMinorView.setOnClickListener{
            if (rightMinor!=-1&&rightMinor>0){
                rightMinor-=1
                rightMinorText.text  =rightMinor.toString()
                listener?.onCountChanged(false,rightMajor,rightMinor)
            }
       }


        // The size is fixed at 300 by 230 dp, converted to pixels.
        val params: WindowManager.LayoutParams = window!!.attributes
        params.width = DisplayUtil.dpToPx(300f)
        params.height = DisplayUtil.dpToPx(230f)
        window!!.attributes = params
    }

    /**
     * major and minor are the current pair for the side given by isLeft. One of them can still be
     * -1 if only the other was loaded.
     */
    interface OnCountChangeListener{
        fun onCountChanged(isLeft:Boolean,major:Int,minor:Int)
    }

    /**
     * Read at each click, so it may be set after construction; while null, clicks update only the
     * text.
     */
    var listener:OnCountChangeListener?=null


    /**
     * With neither config, it logs and dismisses. With both, qg1 fills the left panel and qg2 the
     * right, whatever their location fields say. With exactly one, setSingle chooses the side.
     */
    fun setRange(qg1:BleConnectConfig?=null,qg2:BleConnectConfig?=null){
        if (locked){
            return
        }
        if (qg1==null&&qg2==null){
            DebugLog.print("不可选")
            dismiss()
        }else if (qg1!=null&&qg2!=null){
            leftLayout.visibility=View.VISIBLE
            rightLayout.visibility=View.VISIBLE
            leftMajor=qg1.volumeMajor
            leftMinor=qg1.volumeMinor
            rightMajor=qg2.volumeMajor
            rightMinor=qg2.volumeMinor
            leftMajorText.text  =qg1.volumeMajor.toString()
            leftMinorText.text  =qg1.volumeMinor.toString()
            rightMajorText.text  =qg2.volumeMajor.toString()
            rightMinorText.text  =qg2.volumeMinor.toString()

        }else{
            // Passes whichever of the two is non-null.
            setSingle(qg1?:qg2)
        }
    }



    /**
     * Throws if given null, though setRange only passes a non-null config. Any location other than
     * LEFT goes to the right panel, and the hidden side keeps its old values.
     */
    fun setSingle(queueKey: BleConnectConfig?){
        if (queueKey!!.location==RouteTypes.ChannelSide.LEFT){
            leftLayout.visibility=View.VISIBLE
            rightLayout.visibility=View.GONE
            leftMajorText.text  =queueKey.volumeMajor.toString()
            leftMinorText.text  =queueKey.volumeMinor.toString()
            leftMajor=queueKey.volumeMajor
            leftMinor=queueKey.volumeMinor
        }else{
            rightLayout.visibility=View.VISIBLE
            leftLayout.visibility=View.GONE
            rightMajorText.text  =queueKey.volumeMajor.toString()
            rightMinorText.text  =queueKey.volumeMinor.toString()
            rightMajor=queueKey.volumeMajor
            rightMinor=queueKey.volumeMinor
        }

    }


}
